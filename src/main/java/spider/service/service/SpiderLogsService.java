/*
 * Updates product prices and pages through stored spider log records. doUpdatePrices counts the
 * goods rows joined to stores with a fixed extension code, then splits them into database pages
 * and queries each page on a database pool. Each page is cut into slices, and each slice goes to a
 * second pool that makes one HTTP price request and inserts one TEMP_PRICE_SYIC_LOG row per
 * returned item. Counts flow back through nested futures: slice to page to total. findSpiderLogs
 * builds an optional-filter criteria query, and saveLog is the only method here that writes inside
 * a transaction.
 */
package spider.service.service;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import spider.model.SpiderLogs;
import spider.model.repository.SpiderLogsRepos;
import spider.service.utils.SpiderFactoryUtil;

import utils.Lang;
import utils.log.Log;
import utils.log.Logs;

@Component
@Transactional(readOnly = true)
public class SpiderLogsService {

    Log log = Logs.getLog("SpiderLogsService");

    @Autowired
    SpiderFactoryUtil spiderFactoryUtil;

    @Autowired
    SpiderLogsRepos spiderLogsRepos;

    @Autowired
    JdbcTemplate jdbcTemplate;


    /**
     * Each filter that is empty or null is left out; with no filters, cb.and of zero predicates
     * matches every row and only the paging applies. The date range is half-open, from
     * createTimeStart inclusive to createTimeEnd exclusive.
     */
    public Page<SpiderLogs> findSpiderLogs(final String storeId, final String productCode, final Date createTimeStart, final Date createTimeEnd, Pageable pageable) {
        return spiderLogsRepos.findAll(new Specification<SpiderLogs>() {
            @Override
            public Predicate toPredicate(Root<SpiderLogs> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
                List<Predicate> where = new ArrayList<Predicate>();
                if (!Lang.isEmpty(storeId)) {
                    where.add(cb.equal(root.get("storeId"), storeId));
                }
                if (!Lang.isEmpty(productCode)) {
                    where.add(cb.equal(root.get("productCode"), productCode));
                }
                if (createTimeStart != null) {
                    where.add(cb.greaterThanOrEqualTo(root.get("dateCreated"), createTimeStart));
                }
                if (createTimeEnd != null) {
                    where.add(cb.lessThan(root.get("dateCreated"), createTimeEnd));
                }
                return cb.and(where.toArray(new Predicate[0]));
            }
        }, pageable);

    }

    /**
     * Overrides the class-level read-only setting so the save and flush can commit.
     */
    @Transactional(readOnly = false)
    public void saveLog(SpiderLogs log) {
        spiderLogsRepos.saveAndFlush(log);
    }


    /**
     * Blocks until every page and slice task has finished. dbPoolSize and dbPageSize have no
     * default here, unlike poolSize.
     */
    public void doUpdatePrices(Integer poolSize,final Integer pageSize, Integer dbPoolSize, final Integer dbPageSize) {
        final Date startTime = new Date();

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        log.info("doUpdatePrices starts: "+sdf.format(new Date()));

        if (poolSize == null) {
            poolSize = 10;
        }
        // Database tasks submit work to reqThreadPool themselves, so both pools must stay open
        // until the result loop below has drained.
        ExecutorService dbQueryThreadPool = Executors.newFixedThreadPool(dbPoolSize);
        final ExecutorService reqThreadPool = Executors.newFixedThreadPool(poolSize);

        final Integer totalCount = jdbcTemplate.queryForObject("SELECT COUNT(0) FROM goods g JOIN store s ON s.ID = g.STORE_ID JOIN STORE_EXT se on se.STORE_ID = s.id WHERE se.CODE='jd'", Integer.class);
        // This is ceiling division, so a partial last page is still queried: 95 rows with
        // dbPageSize 10 give (95+9)/10 = 10 pages, and page 9 holds rows 91..95.
        final int totalPageNum = (totalCount+dbPageSize-1)/dbPageSize;

        // 查询数据库的每个任务的结果
        List<Future<Integer>> dbFutures = new ArrayList<Future<Integer>>();

        for (int pageNum = 0; pageNum < totalPageNum; pageNum++) {
            final int finalPageNum = pageNum;
            // 提交多线程查询数据库，每到达pageSize就提交一次
            Future<Integer> dbFuture = dbQueryThreadPool.submit(new Callable<Integer>(){

                public Integer call() throws Exception {
                    // The page task keeps a future for every slice it submits, then waits on them
                    // to sum the rows it handled.
                    final Vector<Future<Integer>> futures = new Vector<Future<Integer>>();
                    Pageable pageable = new PageRequest(finalPageNum, dbPageSize);
                    // PageRequest's offset is pageNum * size, and the row number starts at 1. So the
                    // window n > offset AND n <= offset + size selects page 2 of size 10 as rows
                    // 21..30. Rows are numbered by sku and store id, so every page sees one order.
                    final List<Map<String, Object>> dbList =
                            jdbcTemplate.queryForList("SELECT * FROM (SELECT g.sku, g.cost_price, ROW_NUMBER() OVER (ORDER BY g.sku, g.STORE_ID) n FROM goods g JOIN store s ON s.ID = g.STORE_ID JOIN STORE_EXT se on se.STORE_ID = s.id WHERE se.CODE='jd') t WHERE t.n > ? AND t.n <= ?", pageable.getOffset(), pageable.getOffset() + pageable.getPageSize());

                    log.info("已查询数据"+finalPageNum+"/"+totalPageNum);

                    int totalDbCounts = dbList.size();
                    // With the same ceiling rule, 25 rows with pageSize 10 give 3 slices. Slices
                    // are numbered from 1, which is why the offset below subtracts 1.
                    int totalSlices = (totalDbCounts+pageSize-1)/pageSize;
                    for (int sliceNum = 1; sliceNum <= totalSlices; sliceNum++) {
                        final int finalSliceNum = sliceNum;
                        // 提交拉取价格到多线程池处理
                        Future<Integer> future = reqThreadPool.submit(new Callable<Integer>(){
                            public Integer call() throws Exception {
                                int offset = (finalSliceNum - 1) * pageSize;
                                int max = offset + pageSize;
                                // The end index is clamped to the list size. Slice 3 of 25 rows
                                // has offset 20 and max 30, so it takes subList(20, 25).
                                final List<Map<String, Object>> datas = dbList.subList(offset, max > dbList.size() ? dbList.size() : max);
                                final List<String> skus = Lang.grepList(datas, "sku", "");
                                String priceUrl = "http://p.3.cn:9999/prices/mgets?skuIds={sku}";
                                StringBuilder skuIdSb = new StringBuilder();
                                for (String sku : skus) {
                                    // Each sku gets a J_ prefix and a leading comma. substring(1)
                                    // then drops the first comma, so skus a and b become J_a,J_b.
                                    skuIdSb.append(",").append("J_").append(sku);
                                }
                                priceUrl = priceUrl.replace("{sku}", skuIdSb.substring(1));

                                // Connect, pool-lease and read timeouts are each 500 ms. A slow
                                // request fails with an IOException, the slice inserts nothing,
                                // and it still counts as handled.
                                RequestConfig requestConfig = RequestConfig.custom()
                                        .setConnectTimeout(500).setConnectionRequestTimeout(500)
                                        .setSocketTimeout(500).build();

                                // Each slice creates its own client, and the finally block closes
                                // both the response and the client.
                                CloseableHttpClient httpclient = HttpClients.createDefault();
                                HttpGet httpGet = new HttpGet(priceUrl);
                                httpGet.setConfig(requestConfig);
                                CloseableHttpResponse response = null;
                                HashMap<String, BigDecimal> prices = new HashMap<String, BigDecimal>();
                                try {
                                    response =  httpclient.execute(httpGet);
                                    System.out.println(response.getStatusLine());
                                    // A non-200 response is skipped without inserting rows.
                                    if (response.getStatusLine().getStatusCode() == 200) {
                                        HttpEntity entity = response.getEntity();
                                        String contentJson = EntityUtils.toString(entity);
                                        // 解析返回数据并更新到库中
                                        boolean sucFlag = false;
                                        try {
                                            List<Map> jsonArray = JSON.parseArray(contentJson, Map.class);
                                            // This local shadows the method's startTime, so
                                            // used_time is the time in milliseconds since this
                                            // response began to be parsed, not since the whole run
                                            // started.
                                            Date startTime = new Date();
                                            for (Map m : jsonArray) {
                                                // Response ids are upper-cased and stripped of J_ to
                                                // recover the sku. That sku then finds its source
                                                // row in this slice for cost_price. An empty price p
                                                // is stored as zero.
                                                String sku = ((String) m.get("id")).toUpperCase().replace("J_", "");
                                                jdbcTemplate.update("INSERT INTO TEMP_PRICE_SYIC_LOG(SKU, cost_price, trd_price, used_time, sync_time) VALUES (?, ?, ?, ?, ?)", sku, ((Map)Lang.findInBeanList(datas, "sku", sku)).get("cost_price"), Lang.isEmpty(m.get("p")) ? BigDecimal.ZERO : new BigDecimal(m.get("p").toString()), new Date().getTime() - startTime.getTime(), new Date());
                                            }
                                            log.info("已处理"+finalSliceNum+"/"+totalSlices);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (ClientProtocolException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (response != null) {
                                        try {
                                            response.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    try {
                                        httpclient.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Returns the slice size whether or not the request or inserts
                                // succeeded, so the counts below measure rows attempted.
                                return datas.size();
                            }
                        });
                        futures.add(future);
                    }
                    int handledCounts = 0;
                    // Waiting on each future in turn makes the page task finish only after all its
                    // slices. A slice that threw adds nothing to the count.
                    for (Future<Integer> f : futures) {
                        try {
                            handledCounts += f.get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                    log.info("已完成处理"+finalPageNum+"/"+totalPageNum + ", 共处理" + handledCounts + "条数据");
                    return handledCounts;
                }
            });
            dbFutures.add(dbFuture);
        }

        int totalHandled = 0;
        // Blocks on every page task. A failed page adds nothing to totalHandled.
        for (Future<Integer> f : dbFutures) {
            try {
                totalHandled += f.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        log.info("所有京东商品价格获取完毕，总处理数据" + totalHandled + "，总耗时:" + ((new Date().getTime() - startTime.getTime()) / 1000)+"s");

        // Shutdown comes only after all futures are collected, because a page task still
        // submitting slices would be rejected by a pool already shut down.
        dbQueryThreadPool.shutdown();
        reqThreadPool.shutdown();
    }

}
