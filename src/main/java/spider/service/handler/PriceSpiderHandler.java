/*
 * Declares price lookups for one product code or a batch, each wrapped in an ApiResponseVo. Batch
 * results are keyed by product code. The overloads without an area map or trigger type leave both
 * to the implementation.
 */
package spider.service.handler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import spider.dto.SpiderLogsDto;

import utils.rpc.motan.ApiResponseVo;

/**
 *
注意，带 triggerType 参数的方法需传入当前的触发方案类型，
MANUAL 人工手动从界面触发
 *
 */


public interface PriceSpiderHandler {


    public ApiResponseVo<SpiderLogsDto> getSalesPrice(String productCode) throws IOException;


    public ApiResponseVo<Map<String, SpiderLogsDto>> getBatchSalesPrice(List<String> productCodes) throws IOException;

    /**
     * Keys of areaCodeMap are area levels and values are area codes.
     */
    public ApiResponseVo<SpiderLogsDto> getSalesPrice(String productCode, Map<Integer, String> areaCodeMap, String triggerType) throws IOException;


    public ApiResponseVo<Map<String, SpiderLogsDto>> getBatchSalesPrice(List<String> productCodes, Map<Integer, String> areaCodeMap, String triggerType) throws IOException;


}
