/*
 * Exercises the suning handler against the local HTTP server, whose product page and price replies
 * come from the suning.SKU keys in prices.properties. It checks that a priced sku is returned and
 * saved with the given trigger type. It checks that a missing price, or a 404 from either
 * configured URL, yields an error reply plus an entry in StubServers.SYSTEM_LOGS. It checks that
 * the batch keeps only the skus that succeeded.
 */
package spider.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.springframework.data.domain.PageRequest;

import spider.dto.SpiderLogsDto;
import spider.service.handler.PriceSpiderHandler;

import stubs.StubServers;

import utils.rpc.motan.ApiResponseVo;

/**
 * The Suning price of one sku and its error path, and the price of a batch.
 */
public class SnPriceSpiderHandlerTest extends SpiderServiceTestBase {

    private PriceSpiderHandler handler() {
        return spiderFactoryUtil.getFactory().getPriceSpiderHandlerByStore("suning");
    }

    @Test
    public void readsThePromotionPriceAndSavesTheLog() throws IOException {
        // AUTO goes in as the third argument and must come back on the reply.
        ApiResponseVo<SpiderLogsDto> reply = handler().getSalesPrice("100", null, "AUTO");

        assertEquals("success", reply.getStatus());
        assertEquals(0, new BigDecimal("6099.00").compareTo(reply.getData().getSalesPrice()));
        // 1002 is the id the store service pairs with the code suning.
        assertEquals("1002", reply.getData().getStoreId());
        assertEquals("AUTO", reply.getData().getTriggerType());
        assertEquals(1, spiderLogsService.findSpiderLogs("1002", "100", null, null, PageRequest.of(0, 10)).getTotalElements());

        // The same socket check as the JD test, over five calls.
        long sockets = openSockets();
        for (int i = 0; i < 5; i++) {
            handler().getSalesPrice("100");
        }
        assertTrue(openSockets() - sockets < 5);
    }

    @Test
    public void replyWithoutPriceIsAnErrorAndASystemLog() throws IOException {
        // prices.properties has no suning.999, so the price server answers code 0 with the message
        // asserted below.
        ApiResponseVo<SpiderLogsDto> reply = handler().getSalesPrice("999");

        assertEquals("error", reply.getStatus());
        assertEquals("no price for 999", reply.getMessage());
        // The logged URL has 0, then passPartNumber, then partNumber; both are 999 because the
        // product page fills both from the sku. Each entry is type, level, url and content joined
        // by spaces.
        assertTrue(StubServers.SYSTEM_LOGS.toString().contains("SN_PRICE_SPIDER ERROR http://127.0.0.1:9999/sn/price/0_999_999_"));
    }

    @Test
    public void pageOrPriceStatusOtherThan200IsAnErrorAndASystemLog() throws IOException {
        // Points each configured URL in turn at a path that neither /sn/ context matches, so the
        // product page request fails in the first round and the price request in the second.
        for (String key : Arrays.asList("SN_PD_URL", "SN_PRICE_URL")) {
            String url = StubServers.CONFIG.getProperty("COMMON.SN_SPIDERCONFIGS." + key);
            try {
                StubServers.CONFIG.setProperty("COMMON.SN_SPIDERCONFIGS." + key, "http://127.0.0.1:9999/sn/missing/");
                ApiResponseVo<SpiderLogsDto> reply = handler().getSalesPrice("100");

                assertEquals("error", reply.getStatus());
                // The message is the HTTP status line, so it is the same whichever of the two
                // requests failed.
                assertEquals("HTTP/1.1 404 Not Found", reply.getMessage());
                // Reads the last entry, because SYSTEM_LOGS still holds logs from earlier tests.
                String systemLog = StubServers.SYSTEM_LOGS.get(StubServers.SYSTEM_LOGS.size() - 1);
                assertTrue(systemLog.startsWith("SN_PRICE_SPIDER ERROR http://127.0.0.1:9999/sn/missing/"));
            } finally {
                StubServers.CONFIG.setProperty("COMMON.SN_SPIDERCONFIGS." + key, url);
            }
        }
    }

    @Test
    public void batchLeavesOutTheSkusThatFailed() throws IOException {
        ApiResponseVo<Map<String, SpiderLogsDto>> reply = handler().getBatchSalesPrice(Arrays.asList("200", "999"));

        assertEquals("success", reply.getStatus());
        // 999 has no suning price, so it is left out of the map, whereas the JD batch keeps such a
        // code at zero.
        assertEquals("[200]", reply.getData().keySet().toString());
        assertEquals(0, new BigDecimal("135.00").compareTo(reply.getData().get("200").getSalesPrice()));
    }
}
