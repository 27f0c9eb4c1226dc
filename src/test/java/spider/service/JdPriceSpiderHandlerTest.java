package spider.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.data.domain.PageRequest;

import spider.dto.SpiderLogsDto;
import spider.service.handler.PriceSpiderHandler;

import stubs.StubServers;

import utils.rpc.motan.ApiResponseVo;

/**
 * The JD price of one code and of a batch, and the batch's error codes.
 */
public class JdPriceSpiderHandlerTest extends SpiderServiceTestBase {

    /**
     * getConfigValue answers by joining module, group and key with dots, so this property is the
     * JD price URL that the handler reads.
     */
    private static final String PRICE_URL_KEY = "COMMON.JD_SPIDERCONFIGS.JD_PRICE_URL";

    /**
     * Looked up again each time, so every call goes through the factory that SpiderFactoryUtil
     * configured.
     */
    private PriceSpiderHandler handler() {
        return spiderFactoryUtil.getFactory().getPriceSpiderHandlerByStore("jd");
    }

    @Test
    public void batchGivesAPricePerCodeAndSavesTheLogs() throws IOException {
        Map<Integer, String> area = new HashMap<Integer, String>();
        area.put(1, "1");
        area.put(2, "72");
        ApiResponseVo<Map<String, SpiderLogsDto>> reply = handler().getBatchSalesPrice(Arrays.asList("100", "999"), area, null);

        assertEquals("success", reply.getStatus());
        SpiderLogsDto priced = reply.getData().get("100");
        // compareTo ignores scale; equals would reject 5999.0 against 5999.00.
        assertEquals(0, new BigDecimal("5999.00").compareTo(priced.getSalesPrice()));
        // 1001 is the id the store service pairs with the code jd, as SpiderServiceAppTest also
        // asserts.
        assertEquals("1001", priced.getStoreId());
        // A null trigger type was passed in, and the log comes back as MANUAL.
        assertEquals("MANUAL", priced.getTriggerType());
        // a code the API gives no price for is saved at zero
        assertEquals(0, BigDecimal.ZERO.compareTo(reply.getData().get("999").getSalesPrice()));
        // The zero-price read was still saved. The count is exactly one because no other test
        // saves a log for store 1001 and product 999.
        assertEquals(1, spiderLogsService.findSpiderLogs("1001", "999", null, null, PageRequest.of(0, 10)).getTotalElements());

        ApiResponseVo<SpiderLogsDto> one = handler().getSalesPrice("300");
        assertEquals("300", one.getData().getProductCode());
        assertEquals(0, new BigDecimal("88.00").compareTo(one.getData().getSalesPrice()));

        // Counts socket descriptors before and after ten calls. A rise under 5 tolerates unrelated
        // sockets but catches a client that keeps one connection per call.
        long sockets = openSockets();
        for (int i = 0; i < 10; i++) {
            handler().getSalesPrice("300");
        }
        assertTrue(openSockets() - sockets < 5);
    }

    @Test
    public void missingUrlGivesCode1AndFailedRequestCode3() throws IOException {
        String url = StubServers.CONFIG.getProperty(PRICE_URL_KEY);
        try {
            StubServers.CONFIG.setProperty(PRICE_URL_KEY, "");
            assertEquals("1", handler().getBatchSalesPrice(Arrays.asList("100")).getCode());

            int closedPort;
            // Binding port 0 takes a free port, and closing it at once leaves nothing listening
            // there, so the handler's request is refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            StubServers.CONFIG.setProperty(PRICE_URL_KEY, "http://127.0.0.1:" + closedPort + "/prices/mgets?skuIds={sku}");
            ApiResponseVo<SpiderLogsDto> reply = handler().getSalesPrice("100");
            assertEquals("error", reply.getStatus());
            assertEquals("3", reply.getCode());
            assertTrue(reply.getMessage().contains("refused"));

            // The HTTP server has no context matching /nothing, so it answers 404; the handler
            // reports that as code 3 with the status in the message.
            StubServers.CONFIG.setProperty(PRICE_URL_KEY, "http://127.0.0.1:9999/nothing?skuIds={sku}");
            reply = handler().getSalesPrice("100");
            assertEquals("3", reply.getCode());
            assertTrue(reply.getMessage().contains("404"));
        } finally {
            // CONFIG is static and shared by every test in the JVM, so the original URL must be
            // put back even when an assertion fails.
            StubServers.CONFIG.setProperty(PRICE_URL_KEY, url);
        }
    }
}
