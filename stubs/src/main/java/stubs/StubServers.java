package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.weibo.api.motan.config.ProtocolConfig;
import com.weibo.api.motan.config.RegistryConfig;
import com.weibo.api.motan.config.ServiceConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import dorvalio.api.SystemConfigApi;
import dorvalio.api.SystemLogApi;
import dorvalio.dto.SystemLogDto;

import store.api.StoreApi;
import store.api.dto.modeldto.core.StoreDto;

/**
 * Stand-ins for the hosts spider-service reaches, in one process, each reading its data from
 * stubs/data:
 * - a Motan server on port 8002 (stubs.motan.port) exporting StoreApi (stores.properties: id=code),
 *   SystemConfigApi (config.properties: module.group.key=value) and SystemLogApi (each saved log
 *   is printed and kept in SYSTEM_LOGS), in place of the store, system-config and system-log
 *   services;
 * - an HTTP server on 127.0.0.1:9999 (stubs.http.port) in place of the JD price API and the Suning
 *   product and price pages, answering from prices.properties (jd.SKU and suning.SKU).
 */
public class StubServers {

    public static final Properties STORES = load("stores.properties");

    public static final Properties CONFIG = load("config.properties");

    public static final Properties PRICES = load("prices.properties");

    public static final List<String> SYSTEM_LOGS = new CopyOnWriteArrayList<String>();

    private static boolean started;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-ins are up; stop them with Ctrl-C.");
    }

    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        export(StoreApi.class, new StoreApi() {
            @Override
            public StoreDto findByCode(String code) {
                for (String id : STORES.stringPropertyNames()) {
                    if (STORES.getProperty(id).equals(code)) {
                        return new StoreDto(id, code);
                    }
                }
                return null;
            }

            @Override
            public StoreDto getStoreInfo(String id) {
                return STORES.containsKey(id) ? new StoreDto(id, STORES.getProperty(id)) : null;
            }
        });
        export(SystemConfigApi.class, new SystemConfigApi() {
            @Override
            public String getConfigValue(String module, String group, String key, boolean useCache, boolean enabledOnly) {
                return CONFIG.getProperty(module + "." + group + "." + key);
            }
        });
        export(SystemLogApi.class, new SystemLogApi() {
            @Override
            public void saveBean(SystemLogDto systemLog) {
                System.out.println("system log saved: " + systemLog);
                SYSTEM_LOGS.add(systemLog.toString());
            }
        });

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.http.port", 9999)), 0);
        http.createContext("/prices/mgets", StubServers::jdPrices);
        http.createContext("/sn/product/", StubServers::snProductPage);
        http.createContext("/sn/price/", StubServers::snPrice);
        http.start();
        started = true;
    }

    /**
     * ?skuIds=J_100,J_200: [{"id": "J_100", "p": "price"}, ...]; an id with no price gets no "p".
     */
    private static void jdPrices(HttpExchange exchange) throws IOException {
        JSONArray reply = new JSONArray();
        for (String param : exchange.getRequestURI().getQuery().split("&")) {
            if (param.startsWith("skuIds=")) {
                for (String id : param.substring("skuIds=".length()).split(",")) {
                    JSONObject item = new JSONObject(true);
                    item.put("id", id);
                    String price = PRICES.getProperty("jd." + id.replace("J_", ""));
                    if (price != null) {
                        item.put("p", price);
                    }
                    reply.add(item);
                }
            }
        }
        send(exchange, reply.toJSONString());
    }

    /**
     * /sn/product/SKU.html: a page holding the product's "var sn = sn || {...};".
     */
    private static void snProductPage(HttpExchange exchange) throws IOException {
        String sku = exchange.getRequestURI().getPath().substring("/sn/product/".length()).replace(".html", "");
        JSONObject sn = new JSONObject(true);
        sn.put("partNumber", sku);
        sn.put("passPartNumber", sku);
        sn.put("vendorCode", "0000000000");
        sn.put("category1", "10001");
        sn.put("cmmdtyType", "general");
        sn.put("custLevel", "161000000100");
        send(exchange, "<html><head><script type=\"text/javascript\">var sn = sn || " + sn.toJSONString() + ";</script></head></html>");
    }

    /**
     * /sn/price/0_passPartNumber_partNumber_..._vendor.html: pcData({...}) with code "1" and the
     * promotion price of partNumber, or code "0" and a message when it has none.
     */
    private static void snPrice(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/sn/price/".length()).replace(".html", "");
        String partNumber = name.split("_", -1)[2];
        String price = PRICES.getProperty("suning." + partNumber);
        JSONObject reply = new JSONObject(true);
        if (price == null) {
            reply.put("code", "0");
            reply.put("message", "no price for " + partNumber);
        } else {
            JSONObject saleInfo = new JSONObject(true);
            saleInfo.put("partNumber", partNumber);
            saleInfo.put("promotionPrice", price);
            JSONObject priceInfo = new JSONObject(true);
            priceInfo.put("saleInfo", new JSONArray().fluentAdd(saleInfo));
            reply.put("code", "1");
            reply.put("data", new JSONObject(true).fluentPut("price", priceInfo));
        }
        send(exchange, "pcData(" + reply.toJSONString() + ")");
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static <T> void export(Class<T> type, T ref) {
        ProtocolConfig protocol = new ProtocolConfig();
        protocol.setId("motan");
        protocol.setName("motan");
        RegistryConfig registry = new RegistryConfig();
        registry.setRegProtocol("local");
        ServiceConfig<T> service = new ServiceConfig<T>();
        service.setInterface(type);
        service.setRef(ref);
        service.setProtocol(protocol);
        service.setRegistry(registry);
        service.setShareChannel(true);
        service.setExport("motan:" + Integer.getInteger("stubs.motan.port", 8002));
        service.export();
    }

    private static Properties load(String name) {
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream("stubs/data/" + name), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stubs/data/" + name, e);
        }
        return properties;
    }
}
