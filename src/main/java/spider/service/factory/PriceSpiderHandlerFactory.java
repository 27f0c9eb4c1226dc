/*
 * Declares a factory that returns a price spider handler for a store code, receives the Spring
 * context through ApplicationContextAware and accepts an injected StoreApi.
 */
package spider.service.factory;

import org.springframework.context.ApplicationContextAware;

import spider.service.handler.PriceSpiderHandler;

import store.api.StoreApi;

/**
 * 工厂用来获取处理器实例
 * */
public interface PriceSpiderHandlerFactory extends ApplicationContextAware {

    public PriceSpiderHandler getPriceSpiderHandlerByStore(String code);

    public void setStoreApi(StoreApi storeApi);
}
