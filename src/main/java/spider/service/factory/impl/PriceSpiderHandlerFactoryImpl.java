/*
 * Maps a store code to a handler bean, fetched from the Spring context on every call. The tests
 * assert that the result is the same instance Spring autowires. The context must be set before the
 * first lookup; otherwise getBean is called on a null field and throws.
 */
package spider.service.factory.impl;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

import spider.service.factory.PriceSpiderHandlerFactory;
import spider.service.handler.PriceSpiderHandler;
import spider.service.handler.impl.JdPriceSpiderHandlerImpl;
import spider.service.handler.impl.SnPriceSpiderHandlerImpl;

import store.api.StoreApi;

/**
 * Created by SpiderFactoryUtil from the property outside.common.spiderhandler.factor. Store code
 * "jd" gives the JD handler bean and "suning" the Suning one; any other code gives null.
 */
public class PriceSpiderHandlerFactoryImpl implements PriceSpiderHandlerFactory {

    private ApplicationContext applicationContext;

    private StoreApi storeApi;

    @Override
    public PriceSpiderHandler getPriceSpiderHandlerByStore(String code) {
        // Putting the constant first in equals means a null code reaches the null return instead
        // of throwing.
        if ("jd".equals(code)) {
            return applicationContext.getBean(JdPriceSpiderHandlerImpl.class);
        }
        if ("suning".equals(code)) {
            return applicationContext.getBean(SnPriceSpiderHandlerImpl.class);
        }
        return null;
    }

    @Override
    public void setStoreApi(StoreApi storeApi) {
        this.storeApi = storeApi;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
