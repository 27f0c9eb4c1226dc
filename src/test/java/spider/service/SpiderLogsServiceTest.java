/*
 * Tests SpiderLogsService against the application's database. It checks the paged query by store,
 * product and date range over logs saved here. It checks doUpdatePrices, which reads the goods of
 * jd stores, fetches their JD prices from the local price server and writes sku, cost and fetched
 * price to TEMP_PRICE_SYIC_LOG. The store, STORE_EXT and goods rows are inserted directly with
 * JdbcTemplate.
 */
package spider.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;

import spider.model.SpiderLogs;

/**
 * The query of saved logs, and the bulk sync of JD prices.
 */
public class SpiderLogsServiceTest extends SpiderServiceTestBase {

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    public void findsLogsByStoreProductAndHalfOpenTimeRange() {
        long t0 = 946684800000L; // 2000-01-01, before any log the other tests save
        // Three logs at t0, t0+1s and t0+2s, over two stores and two products.
        save("7001", "P7-1", t0);
        save("7002", "P7-1", t0 + 1000);
        save("7001", "P7-2", t0 + 2000);

        // Store 7001 alone gives both products, in the id order that page() asks for.
        assertEquals("[P7-1, P7-2]", values(spiderLogsService.findSpiderLogs("7001", null, null, null, page()), SpiderLogs::getProductCode));
        assertEquals("[7001, 7002]", values(spiderLogsService.findSpiderLogs(null, "P7-1", null, null, page()), SpiderLogs::getStoreId));
        // The range t0+1000 to t0+2000 matches only the row at t0+1000: the start is included and
        // the end excluded, so the 7001 row at t0+2000 is left out.
        assertEquals("[7002]", values(spiderLogsService.findSpiderLogs(null, null, new Date(t0 + 1000), new Date(t0 + 2000), page()), SpiderLogs::getStoreId));
    }

    @Test
    public void syncsThePricesOfJdGoodsOnly() {
        // S-JD is linked to the code jd and S-OTHER to tmall; only goods of the jd store are to be
        // synced.
        jdbcTemplate.update("INSERT INTO store(id) VALUES ('S-JD'), ('S-OTHER')");
        jdbcTemplate.update("INSERT INTO STORE_EXT(store_id, code) VALUES ('S-JD', 'jd'), ('S-OTHER', 'tmall')");
        jdbcTemplate.update("INSERT INTO goods(sku, cost_price, store_id) VALUES ('100', 5000.00, 'S-JD'), ('600', 1.00, 'S-OTHER'),"
                + " ('200', 100.00, 'S-JD'), ('300', 70.00, 'S-JD'), ('700', 2.00, 'S-OTHER'), ('400', 2000.00, 'S-JD'), ('500', 10.00, 'S-JD')");

        // pages of 2 rows, each in slices of 1: three pages and five requests
        long sockets = openSockets();
        spiderLogsService.doUpdatePrices(2, 1, 2, 2);
        // Fewer than 3 new sockets after five requests means connections are not held open per
        // request.
        assertTrue(openSockets() - sockets < 3);

        Map<String, String> synced = new HashMap<String, String>();
        // Builds sku to "cost/fetched price" text for one map comparison.
        for (Map<String, Object> row : jdbcTemplate.queryForList("SELECT sku, cost_price, trd_price FROM TEMP_PRICE_SYIC_LOG")) {
            synced.put((String) row.get("sku"), row.get("cost_price") + "/" + row.get("trd_price"));
        }
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("100", "5000.00/5999.00");
        expected.put("200", "100.00/129.50");
        expected.put("300", "70.00/88.00");
        expected.put("400", "2000.00/2499.00");
        expected.put("500", "10.00/19.90");
        // Skus 600 and 700 belong to the tmall store, so the map must hold exactly the five jd
        // skus, each with its cost and the JD price the server returned.
        assertEquals(expected, synced);
    }

    /**
     * Saves through the service with a price of one and a chosen creation time, which replaces the
     * entity's construction-time default.
     */
    private void save(String storeId, String productCode, long time) {
        SpiderLogs log = new SpiderLogs();
        log.setStoreId(storeId);
        log.setProductCode(productCode);
        log.setSalesPrice(BigDecimal.ONE);
        log.setDateCreated(new Date(time));
        spiderLogsService.saveLog(log);
    }

    /**
     * Sorting by id makes the asserted order follow insertion order, since the ids come from the
     * identity column.
     */
    private static PageRequest page() {
        return PageRequest.of(0, 10, Sort.by("id"));
    }

    /**
     * Lists one field of each log in iteration order as text such as [a, b], for comparing with a
     * string.
     */
    private static String values(Iterable<SpiderLogs> logs, Function<SpiderLogs, String> field) {
        List<String> values = new ArrayList<String>();
        for (SpiderLogs log : logs) {
            values.add(field.apply(log));
        }
        return values.toString();
    }
}
