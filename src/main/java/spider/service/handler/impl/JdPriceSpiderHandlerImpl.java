/*
 * Fetches JD sales prices over HTTP and stores each returned price as a SpiderLogs record. The
 * single-code and two-argument methods all funnel into the four-argument batch method. That method
 * reads a URL template from system config and fills in SKU and area placeholders. It then issues
 * one GET, parses a JSON array and saves one log per entry. It returns the saved logs mapped to
 * DTOs, or an error response carrying a code.
 */
package spider.service.handler.impl;

import com.alibaba.fastjson.JSON;
import com.weibo.api.motan.config.springsupport.annotation.MotanReferer;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ma.glasnost.orika.MapperFacade;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import spider.dto.SpiderLogsDto;
import spider.model.SpiderLogs;
import spider.service.handler.PriceSpiderHandler;
import spider.service.service.SpiderLogsService;

import store.api.StoreApi;
import store.api.dto.modeldto.core.StoreDto;

import dorvalio.api.SystemConfigApi;

import utils.Lang;
import utils.log.Log;
import utils.log.Logs;
import utils.rpc.motan.ApiResponseVo;

@Component
public class JdPriceSpiderHandlerImpl implements PriceSpiderHandler {
    Log logs = Logs.getLog(JdPriceSpiderHandlerImpl.class.getName());

    /**
     * Static, so the JD store is shared by every instance and looked up at most once while
     * non-null.
     */
    private static StoreDto store;

    /**
     * Timeouts are in milliseconds and go into the RequestConfig built per request.
     */
    @Value("${spider.httpclient.request.connectTimeout:3000}")
    private Integer connectTimeout;
    @Value("${spider.httpclient.request.connectionRequestTimeout:3000}")
    private Integer connectionRequestTimeout;
    @Value("${spider.httpclient.request.socketTimeout:5000}")
    private Integer socketTimeout;


    @Autowired
    MapperFacade mapperFacade;

    @MotanReferer
    SystemConfigApi systemConfigApi;

    @Autowired
    SpiderLogsService spiderLogsService;

    @MotanReferer
    StoreApi storeApi;

    @Override
    public ApiResponseVo<SpiderLogsDto> getSalesPrice(String productCode) throws IOException {
        // A null area map leaves the "{area}" placeholder blank, and MANUAL is recorded as the
        // trigger.
        return getSalesPrice(productCode, null, "MANUAL");
    }

    @Override
    public ApiResponseVo<Map<String, SpiderLogsDto>> getBatchSalesPrice(List<String> productCodes) throws IOException {
        return getBatchSalesPrice(productCodes, null, "MANUAL");
    }

    /**
     * 调用接口获取到价格, 并写入到SpiderLog
     */
    @Override
    public ApiResponseVo<SpiderLogsDto> getSalesPrice(String productCode, Map<Integer, String> areaCodeMap, String triggerType) throws IOException {
        List<String> productCodes = new ArrayList<>();
        productCodes.add(productCode);
        // Wraps the single code in a one-element list so fetching, parsing and saving follow one
        // path.
        ApiResponseVo<Map<String, SpiderLogsDto>> batchRes = getBatchSalesPrice(productCodes, areaCodeMap, triggerType);
        if (batchRes.getStatus().equals("success")) {
            // The map is keyed by the upper-cased, prefix-stripped id, so data is found only when
            // productCode already has that form.
            return ApiResponseVo.createSucResp(batchRes.getData().get(productCode), "suc", "0");
        } else {
            return ApiResponseVo.createErrorResp(batchRes.getMessage(), batchRes.getCode(), null);
        }
    }


    @Override
    public ApiResponseVo<Map<String, SpiderLogsDto>> getBatchSalesPrice(List<String> productCodes, Map<Integer, String> areaCodeMap, String triggerType) throws IOException {
        ApiResponseVo responseVo = null;
        String priceUrl = systemConfigApi.getConfigValue("COMMON", "JD_SPIDERCONFIGS", "JD_PRICE_URL", true, true);


        // An empty or missing URL skips the request and yields error code 1.
        if (!Lang.isEmpty(priceUrl)) {

            StringBuilder skuIdSb = new StringBuilder();
            for (String pc : productCodes) {
                skuIdSb.append(",").append("J_").append(pc);
            }

            // productCodes must be non-empty, because an empty list makes substring(1) throw. For
            // ["100","200"] the builder holds ",J_100,J_200" and substring(1) drops the leading
            // comma, giving "J_100,J_200".
            priceUrl = priceUrl.replace("{sku}", skuIdSb.substring(1));


            // 地区编码按 1~4 级以 "_" 拼接，缺失的级别填 "0"
            StringBuilder addressStr = new StringBuilder();
            if (areaCodeMap != null) {
                // For example, {1:"19",2:"1601"} gives "19_1601_0_0".
                for (int lv = 1; lv <= 4; lv++) {
                    if (areaCodeMap.get(lv) != null) {
                        addressStr.append(areaCodeMap.get(lv));
                    } else {
                        addressStr.append("0");
                    }

                    if (lv != 4) {
                        addressStr.append("_");
                    }
                }

            }

            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout)
                    .setConnectionRequestTimeout(connectionRequestTimeout)
                    .setSocketTimeout(socketTimeout).build();

            priceUrl = priceUrl.replace("{area}", addressStr.toString());


            // A new client is created per call and closed in the finally block together with the
            // response.
            CloseableHttpClient httpclient = HttpClients.createDefault();
            HttpGet httpGet = new HttpGet(priceUrl);
            httpGet.setConfig(requestConfig);


            CloseableHttpResponse response = null;
            Map<String, SpiderLogsDto> returnData = new HashMap<>();
            // The start time feeds the duration log written after the request, whatever its
            // outcome.
            Long time = System.currentTimeMillis();
            try {
                response = httpclient.execute(httpGet);
                System.out.println(response.getStatusLine());
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    String contentJson = EntityUtils.toString(entity);
                    System.out.println("JD Spider HTTP Response: " + contentJson);

                    boolean sucFlag = false;
                    try {
                        // The body must be a JSON array of objects with "id" and "p". Any parse or
                        // save failure is caught below and turns into error code 2.
                        List<Map> jsonArray = JSON.parseArray(contentJson, Map.class);
                        for (Map m : jsonArray) {
                            SpiderLogs spLog = new SpiderLogs();
                            spLog.setTriggerType(Lang.isEmpty(triggerType) ? "MANUAL" : triggerType);
                            // The id is upper-cased before "J_" is removed, so "j_100" becomes
                            // "J_100" and then "100".
                            spLog.setProductCode(((String) m.get("id")).toUpperCase().replace("J_", ""));
                            // A missing or empty "p" is stored as zero, not treated as an error.
                            spLog.setSalesPrice(Lang.isEmpty(m.get("p")) ? BigDecimal.ZERO : new BigDecimal(m.get("p").toString()));
                            // The store is looked up by code "jd" and cached.
                            spLog.setStoreId(getStore().getId());
                            // Each record keeps the whole response body, not only its own entry.
                            spLog.setContent(contentJson);

                            //保存到数据库
                            spiderLogsService.saveLog(spLog);
                            // If the response repeats an id, each entry is saved but the last one
                            // wins in the map.
                            returnData.put(spLog.getProductCode(), mapperFacade.map(spLog, SpiderLogsDto.class));

                        }
                        sucFlag = true;
                        responseVo = ApiResponseVo.createSucResp(returnData, "suc", "0");
                    } catch (
                            Exception e)

                    {
                        e.printStackTrace();
                        sucFlag = false;
                    }

                    // The raw body is returned as the error data so the unparsable content can be
                    // inspected.
                    if (!sucFlag)

                    {
                        responseVo = ApiResponseVo.createErrorResp("抓取京东数据失败，该sku无法抓取到京东数据", "2", "" + contentJson);
                    }

                } else {
                    responseVo = ApiResponseVo.createErrorResp("抓取京东数据失败：" + response.getStatusLine(), "3", null);
                }
            } catch (
                    ClientProtocolException e)

            {
                e.printStackTrace();
                // Error codes: 1 means no URL is configured, 2 means the body could not be parsed
                // or saved, and 3 means a transport failure or a status other than 200.
                responseVo = ApiResponseVo.createErrorResp("抓取京东数据失败：" + e.getLocalizedMessage(), "3", Lang.toString(e));
            } catch (
                    IOException e)

            {
                e.printStackTrace();
                responseVo = ApiResponseVo.createErrorResp("抓取京东数据失败：" + e.getLocalizedMessage(), "3", Lang.toString(e));
            } finally

            {
                // The response is null when execute threw before returning.
                if (response != null)

                {
                    response.close();
                }
                httpclient.close();

            }
            logs.

                    info("销售价格接口（京东）时长：{}ms", System.currentTimeMillis() - time);

        } else

        {
            responseVo = ApiResponseVo.createErrorResp("JD_PRICE_URL未配置", "1", null);
        }

        return responseVo;

    }

    /**
     * 获取京东店铺信息，首次查询后缓存
     */
    private StoreDto getStore() {
        // A null result from the lookup is not cached, so the next call queries the store again.
        if (store == null) {
            store = storeApi.findByCode("jd");
        }
        return store;
    }
}
