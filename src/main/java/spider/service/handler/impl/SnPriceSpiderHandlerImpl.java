/*
 * Scrapes a product's sale price in two HTTP steps and records it. getSalesPrice reads a page URL
 * template and a price URL prefix from the configuration API and fetches the product page. It
 * pulls the inline sn script object out of that page and combines its fields with an area code to
 * build the price-service URL. The second response is unwrapped from pcData(...), and its first
 * saleInfo promotionPrice is saved as a SpiderLogs row under the cached store. Failures at either
 * step go to the system log API and come back with status "error"; the batch methods call the
 * single-SKU method once per SKU.
 */
package spider.service.handler.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.weibo.api.motan.config.springsupport.annotation.MotanReferer;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import dorvalio.api.SystemLogApi;
import dorvalio.dto.SystemLogDto;

import utils.Lang;
import utils.log.Log;
import utils.log.Logs;
import utils.rpc.motan.ApiResponseVo;

@Component
public class SnPriceSpiderHandlerImpl implements PriceSpiderHandler {
	
	Log logger = Logs.getLog(SnPriceSpiderHandlerImpl.class.getName());

	/**
	 * Store record shared by every instance of this class, filled lazily by getStore the first
	 * time a price is saved.
	 */
	private static StoreDto store;
	
	/**
	 * Timeouts used by both requests; unset properties default to 3000, 3000 and 5000 ms.
	 */
	@Value("${spider.httpclient.request.connectTimeout:3000}")
	private Integer connectTimeout;//ms
	
	@Value("${spider.httpclient.request.connectionRequestTimeout:3000}")
	private Integer connectionRequestTimeout;//ms
	
	@Value("${spider.httpclient.request.socketTimeout:5000}")
	private Integer socketTimeout;//ms
	
	@Autowired
	MapperFacade mapperFacade;

	@MotanReferer
	SystemConfigApi systemConfigApi;
	
	@Autowired
	SpiderLogsService spiderLogsService;
	
	@MotanReferer
	StoreApi storeApi;
	
	@MotanReferer
	SystemLogApi systemLogApi;
	
	@Override
	public ApiResponseVo<SpiderLogsDto> getSalesPrice(String sku) throws IOException {
		// Passing no area map makes the full method use its built-in area codes; the trigger type
		// is recorded as MANUAL.
		return getSalesPrice(sku, null, "MANUAL");
	}
	
	@Override
	public ApiResponseVo<Map<String, SpiderLogsDto>> getBatchSalesPrice(List<String> skus) throws IOException {
		return getBatchSalesPrice(skus, null, "MANUAL");
	}

	@Override
	public ApiResponseVo<SpiderLogsDto> getSalesPrice(String sku, Map<Integer, String> areaCodeMap, String triggerType) throws IOException {
		ApiResponseVo responseVo = new ApiResponseVo();

		// Both values come from the COMMON / SN_SPIDERCONFIGS group: the page URL must contain a
		// {sku} placeholder, and the price URL is used as a prefix that segments are appended to.
		String pdUrl = systemConfigApi.getConfigValue("COMMON", 
				"SN_SPIDERCONFIGS", 
				"SN_PD_URL", true, true);
		
		systemConfigApi.getConfigValue("COMMON", 
				"SN_SPIDERCONFIGS", 
				"SN_AREA_SELECT_URL", true, true);
		
		String priceUrl = systemConfigApi.getConfigValue("COMMON", 
				"SN_SPIDERCONFIGS", 
				"SN_PRICE_URL", true, true);
		
		// A missing or empty template becomes an empty string instead of being substituted.
		pdUrl = (!Lang.isEmpty(pdUrl))?pdUrl.replaceAll("\\{sku\\}", sku):"";
		
		logger.info("get suning PD page url: ----->\r\n" + pdUrl);
		
		// A new client is created on every call; it is closed and replaced before the second
		// request, and the current one is closed in the finally block.
		CloseableHttpClient httpclient = HttpClients.createDefault();
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(this.connectTimeout)
				.setConnectionRequestTimeout(this.connectionRequestTimeout)
				.setSocketTimeout(this.socketTimeout).build();
		
		HttpGet httpGet = new HttpGet(pdUrl);
		
		httpGet.setConfig(requestConfig);
		CloseableHttpResponse response = null;
		
		Map<String, String> snMap = new HashMap<String, String>();
		
		//保存log数据
		Boolean spiderError = false;
		// These values carry the failure of either request to the single reporting block after
		// both steps; spiderRequestUrl ends up as the URL of the step that was reached.
		String spiderErrorMsg = "";
		String spiderErrorContent = "";
		String spiderRequestUrl = "";
		
		StringBuilder snPriceUrlSb = new StringBuilder();
		try {
		    response = httpclient.execute(httpGet);
		    System.out.println(response.getStatusLine());
		    if (response.getStatusLine().getStatusCode() == 200) {
		    	
		        HttpEntity entity = response.getEntity();
		        String html = EntityUtils.toString(entity);
		        logger.info("get suning PD page: ----->\r\n" + html);
		        
		        // Captures the body of a one-line `var sn = sn || {...};` statement, stopping at
		        // the first } followed by a semicolon; without DOTALL the match cannot span line
		        // breaks.
		        String snConfigStrRegxStr = "var\\s*sn\\s*=\\s*sn\\s*\\|\\|\\s*\\{(.*?)\\}\\s*;";
				Pattern patternSn = Pattern.compile(snConfigStrRegxStr);
				Matcher matcherSn = patternSn.matcher(html);
				String snStr = "";
				// The pattern has exactly one group, so the check always passes; when the page
				// holds several matches, the last one wins.
				while (matcherSn.find()) {
					if (matcherSn.groupCount() >= 1) {
						snStr = matcherSn.group(1);
					}
				}
				//去除多余的注释，干扰json解析
				snStr = snStr.replaceAll("\"cuxiaoSeq\":\\{.*?\\},", "");
				// Each pattern deletes text only up to the first comma or closing brace it meets,
				// and none of them crosses a line break.
				snStr = snStr.replaceAll("\"itemDomain\":.*?,", "");
				snStr = snStr.replaceAll("/\\*.*?\\*/", "");
				// If nothing matched, this yields "{}", so every lookup below returns null and
				// contributes an empty segment.
				snStr = "{" + snStr + "}";
				
				snMap = JSON.parseObject(snStr, HashMap.class);
				
				// Keys 1, 2 and 3 hold province, city and district codes. A caller's map that
				// lacks key 1 or 2 puts the text "null" into lesCodeStr. With the defaults,
				// lesCodeStr is "20" + "021" + "01" = "2002101".
				if(areaCodeMap ==null){
					//默认取上证地区，地址采编代码为 20021
					areaCodeMap = new HashMap<Integer, String>();
					areaCodeMap.put(1, "20");
					areaCodeMap.put(2, "021");
					areaCodeMap.put(3, "13");
				}
				// Area values overwrite any keys of the same name parsed from the page.
				snMap.put("provinceCode", areaCodeMap.get(1));
				snMap.put("lesCityId", areaCodeMap.get(2));
				snMap.put("lesDistrictId", areaCodeMap.get(3));
				snMap.put("lesCodeStr", areaCodeMap.get(1) + areaCodeMap.get(2) + "01");

				if(!priceUrl.startsWith("http")){
					priceUrl = "https:" + (priceUrl.startsWith("//") ? "" : "//") + priceUrl;
				}
				// The price URL is the prefix followed by 30 positional segments joined by 29
				// underscores, starting with a literal "0", with blank 7th and 14th segments, and
				// ending in ".html". A missing key leaves its segment empty, so inserting or
				// reordering one append shifts every later field.
				snPriceUrlSb.append(priceUrl)
						.append("0").append("_")
						.append(snMap.get("passPartNumber") ==null?"":snMap.get("passPartNumber")).append("_")
						.append(snMap.get("partNumber")==null?"":snMap.get("partNumber")).append("_")
						.append(snMap.get("vendorCode")==null?"":snMap.get("vendorCode")).append("_")
						.append(snMap.get("provinceCode")==null?"":snMap.get("provinceCode")).append("_")
						.append(snMap.get("lesCityId")==null?"":snMap.get("lesCityId")).append("_")
						.append("").append("_")
						.append(snMap.get("category1")==null?"":snMap.get("category1")).append("_")
						.append(snMap.get("mdmCityId")==null?"":snMap.get("mdmCityId")).append("_")
						.append(snMap.get("cityId")==null?"":snMap.get("cityId")).append("_")
						.append(snMap.get("districtId")==null?"":snMap.get("districtId")).append("_")
						.append(snMap.get("cmmdtyType")==null?"":snMap.get("cmmdtyType")).append("_")
						.append(snMap.get("custLevel")==null?"":snMap.get("custLevel")).append("_")
						.append("").append("_")
						.append(snMap.get("manageInvFlag")==null?"":snMap.get("manageInvFlag")).append("_")
						.append(snMap.get("factorySendFlag")==null?"":snMap.get("factorySendFlag")).append("_")
						.append(snMap.get("ownerPlace")==null?"":snMap.get("ownerPlace")).append("_")
						.append(snMap.get("accountPlace")==null?"":snMap.get("accountPlace")).append("_")
						.append(snMap.get("deptNo")==null?"":snMap.get("deptNo")).append("_")
						.append(snMap.get("vendor")==null?"":snMap.get("vendor")).append("_")
						.append(snMap.get("sendAvalidTime")==null?"":snMap.get("sendAvalidTime")).append("_")
						.append(snMap.get("purChaseType")==null?"":snMap.get("purChaseType")).append("_")
						.append(snMap.get("bookActionID")==null?"":snMap.get("bookActionID")).append("_")
						.append(snMap.get("priceType")==null?"":snMap.get("priceType")).append("_")
						.append(snMap.get("vendorType")==null?"":snMap.get("vendorType")).append("_")
						.append(snMap.get("juId")==null?"":snMap.get("juId")).append("_")
						.append(snMap.get("promotionPrice")==null?"":snMap.get("promotionPrice")).append("_")
						.append(snMap.get("bookGoodID")==null?"":snMap.get("bookGoodID")).append("_")
						.append(snMap.get("invStatus")==null?"":snMap.get("invStatus")).append("_")
						.append(snMap.get("vendor")==null?"":snMap.get("vendor"))
						.append(".html");
				logger.info("查询苏宁价格接口URL-> " + snPriceUrlSb.toString());
				// The page response is closed and nulled before the second request, so that if the
				// second execute throws, the finally block does not close it again.
				response.close();
				response = null;
				httpGet = new HttpGet(snPriceUrlSb.toString());
				httpGet.setConfig(requestConfig);
				httpclient.close();
				httpclient = HttpClients.createDefault();
				response = httpclient.execute(httpGet);
			    System.out.println(response.getStatusLine());
			    if (response.getStatusLine().getStatusCode() == 200) {
					entity = response.getEntity();
					String snPriceJson = EntityUtils.toString(entity);
					if(!Lang.isEmpty(snPriceJson)){
						// The body is JSONP; the text between the first "pcData(" and the last ")"
						// is parsed. For example, pcData({"code":"1","data":{...}}) yields the
						// inner object.
						Map jsonData = JSON.parseObject(snPriceJson.substring(snPriceJson.indexOf("pcData(")+"pcData(".length(), snPriceJson.lastIndexOf(")")), HashMap.class);
						// Success needs code "1", a non-empty data map, a data.price map and a
						// non-empty price.saleInfo array. A failure at any of these levels records
						// the response's message, or a fixed fallback text when there is no
						// message.
						if(!Lang.isEmpty(jsonData.get("code")) && jsonData.get("code").toString().equals("1")){
							if(!Lang.isEmpty(jsonData.get("data"))){
								Map data = (Map) jsonData.get("data");
								if(!Lang.isEmpty(data)){
									Map price = (Map) data.get("price");
									if(!Lang.isEmpty(price)){
										JSONArray saleInfo = (JSONArray) price.get("saleInfo");
										
										if(saleInfo != null && saleInfo.size() > 0){
											// Only the first saleInfo entry is read, and its
											// promotionPrice becomes the recorded sale price.
											JSONObject si = (JSONObject) saleInfo.get(0);

											BigDecimal snPrice = si.getBigDecimal("promotionPrice");
											
											//保存价值快照
											SpiderLogs spiderLogs = new SpiderLogs();
											spiderLogs.setStoreId(this.getStore().getId());
											spiderLogs.setSalesPrice(snPrice);
											spiderLogs.setContent(snPriceJson);
											spiderLogs.setProductCode(sku);
											spiderLogs.setTriggerType(triggerType);

											// The stored snapshot keeps the raw JSONP body as its
											// content, and its mapped DTO is what callers receive.
											spiderLogsService.saveLog(spiderLogs);
											responseVo.setData(mapperFacade.map(spiderLogs, SpiderLogsDto.class));//返回LOG给前台
											responseVo.setStatus("success");
											spiderError = false;
										}else{
											spiderError = true;
											spiderErrorMsg = jsonData.get("message")==null?"苏宁价格获取AJAX返回数据有误":jsonData.get("message").toString();
										}
									}else{
										spiderError = true;
										spiderErrorMsg = jsonData.get("message")==null?"苏宁价格获取AJAX返回数据有误":jsonData.get("message").toString();
									}
								}else{
									spiderError = true;
									spiderErrorMsg = jsonData.get("message")==null?"苏宁价格获取AJAX返回数据有误":jsonData.get("message").toString();
								}
							}else{
								spiderError = true;
								spiderErrorMsg = jsonData.get("message")==null?"苏宁价格获取AJAX返回数据有误":jsonData.get("message").toString();
							}
						}else{
							spiderError = true;
							spiderErrorMsg = jsonData.get("message")==null?"苏宁价格获取AJAX返回数据有误":jsonData.get("message").toString();
						}
					}else{
						spiderError = true;
						spiderErrorMsg = "苏宁价格AJAX接口返回为空";
					}
					
					logger.info("get suning price json: ----->\r\n" + snPriceJson);
					
					// The raw body is kept for every outcome of this step, but it is only written
					// to the system log when spiderError is set.
					spiderErrorContent = snPriceJson;
				}else{
					spiderError = true;
					spiderErrorContent = response.getStatusLine().toString();
					spiderErrorMsg = spiderErrorContent;
				}
			    spiderRequestUrl = snPriceUrlSb.toString();
		    }else{
		    	spiderError = true;
		    	spiderErrorContent = response.getStatusLine().toString();
		    	spiderErrorMsg = spiderErrorContent;
		    	spiderRequestUrl = pdUrl;
		    }
			
			// Each failed call writes one system log entry holding the URL it reached and the
			// error content; appending "" turns a null value into the text "null".
			if(spiderError){
				systemLogApi.saveBean(new SystemLogDto(spiderRequestUrl+"", "SN_PRICE_SPIDER", 
						"ERROR", spiderErrorContent+""));
				responseVo.setStatus("error");
				responseVo.setMessage(spiderErrorMsg);
			}
		} catch (ClientProtocolException e) {
			logger.error("抓取苏宁爬虫数据失败！", e);
			// Transport errors replace the whole response with an error carrying code "3" and the
			// exception text. These errors are logged locally but not sent to the system log API.
			responseVo = ApiResponseVo.createErrorResp("抓取京东数据失败："+e.getLocalizedMessage(),"3",Lang.toString(e));
		} catch (IOException e) {
			logger.error("抓取苏宁爬虫数据失败！", e);
			responseVo = ApiResponseVo.createErrorResp("抓取京东数据失败："+e.getLocalizedMessage(),"3",Lang.toString(e));
		} finally {
			// Closes whichever response and client are current at that moment, which after the
			// second request are the replacements.
			if(response !=null){
				response.close();
			}
			httpclient.close();
		} 
		
		return responseVo;
	}

	@Override
	public ApiResponseVo<Map<String, SpiderLogsDto>> getBatchSalesPrice(List<String> skus, Map<Integer, String> areaCodeMap, String triggerType) throws IOException {
		// SKUs are fetched one after another, each with its own two requests. SKUs that fail are
		// simply left out of the map, and the overall status is "success" even when no price was
		// found. An empty list returns an empty map.
		ApiResponseVo<Map<String, SpiderLogsDto>> responseVo = new ApiResponseVo<Map<String, SpiderLogsDto>>();
		Map<String, SpiderLogsDto> rtnData = new HashMap<String, SpiderLogsDto>();
		for (String sku : skus) {
			ApiResponseVo<SpiderLogsDto> r = this.getSalesPrice(sku, areaCodeMap, triggerType);
			if("success".equals(r.getStatus()))
				rtnData.put(sku, r.getData());
		}
		responseVo.setStatus("success");
		responseVo.setData(rtnData);
		
		return responseVo;
	}
	
	private StoreDto getStore(){
		// The store is looked up by code only while the cache is null, so a null result leaves it
		// unset and the lookup is repeated on the next save.
		if(store == null){
			store = this.storeApi.findByCode("suning");
		}
		return store;
	}
}
