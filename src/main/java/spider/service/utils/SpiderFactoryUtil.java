/*
 * Hands out price-spider handler factories by class name, reading the default name from the Spring
 * environment. A class is loaded reflectively once and one instance is created per name. Both are
 * kept in static tables shared by every instance of this bean. Each new factory receives the store
 * API and, if it is context-aware, the application context captured when Spring calls
 * setApplicationContext.
 */
package spider.service.utils;

import com.weibo.api.motan.config.springsupport.annotation.MotanReferer;

import java.util.Hashtable;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import spider.service.factory.PriceSpiderHandlerFactory;

import store.api.StoreApi;
import store.api.dto.modeldto.core.StoreDto;

@Component
public class SpiderFactoryUtil implements ApplicationContextAware {

    private static final String FACTORY_NAME_CONFIG_KEY = "outside.common.spiderhandler.factor";
    /**
     * Caching the class separately lets a name whose class loaded, but whose instantiation failed,
     * skip Class.forName on the next attempt.
     */
    private static Hashtable<String, Class<PriceSpiderHandlerFactory>> factoryClassCache = new Hashtable<String, Class<PriceSpiderHandlerFactory>>();
    private static Hashtable<String, PriceSpiderHandlerFactory> factoryCache = new Hashtable<String, PriceSpiderHandlerFactory>();

    private ApplicationContext applicationContext;

    @Autowired
    private Environment env;

    @MotanReferer
    StoreApi storeApi;

    /**
     * The configured property must be present: a null name passed to Hashtable.get throws
     * NullPointerException.
     */
    public PriceSpiderHandlerFactory getFactory() {
        return getFactory(readProp(FACTORY_NAME_CONFIG_KEY));
    }

    public PriceSpiderHandlerFactory getFactory(String factoryName) {
        PriceSpiderHandlerFactory factory = factoryCache.get(factoryName);
        if (factory == null) {
            Class<PriceSpiderHandlerFactory> clz = factoryClassCache.get(factoryName);
            if (clz == null) {
                try {
                    // Unchecked cast; the class is only tested against the interface when the
                    // instance is assigned in the next try block.
                    clz = (Class<PriceSpiderHandlerFactory>) Class.forName(factoryName);
                    factoryClassCache.put(factoryName, clz);
                } catch (ClassNotFoundException e) {
                    // An unknown class name returns null and is not cached, so every call with
                    // that name retries the lookup.
                    return null;
                }
            }
            try {
                // This needs an accessible no-argument constructor; otherwise the caller gets
                // null.
                factory = clz.newInstance();
                factory.setStoreApi(storeApi);
                if (factory instanceof ApplicationContextAware) {
                    factory.setApplicationContext(applicationContext);
                }
                // Only a fully initialized factory is cached, so later calls with this name get
                // the same instance.
                factoryCache.put(factoryName, factory);
            } catch (InstantiationException e) {
                return null;
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return factory;
    }

    public String readProp(String key) {
        return env.getProperty(key);
    }

    public StoreDto findStoreById(String id) {
        return storeApi.getStoreInfo(id);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
