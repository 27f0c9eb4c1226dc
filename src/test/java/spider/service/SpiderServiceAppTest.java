/*
 * Boots the context through the base class and checks the wiring. It checks store lookups through
 * the Motan store service and a property read, and that the configured factory returns the same
 * handler beans Spring autowires here.
 */
package spider.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import spider.service.handler.impl.JdPriceSpiderHandlerImpl;
import spider.service.handler.impl.SnPriceSpiderHandlerImpl;

/**
 * The start, the handler of each store code, and the store lookup.
 */
public class SpiderServiceAppTest extends SpiderServiceTestBase {

    @Autowired
    JdPriceSpiderHandlerImpl jdHandler;

    @Autowired
    SnPriceSpiderHandlerImpl snHandler;

    @Test
    public void findsStoresThroughTheStoreService() {
        assertEquals("jd", spiderFactoryUtil.findStoreById("1001").getCode());
        assertEquals("suning", spiderFactoryUtil.findStoreById("1002").getCode());
        // An id that stores.properties lacks gives null, not an exception.
        assertNull(spiderFactoryUtil.findStoreById("9999"));
        assertEquals("spider-service", spiderFactoryUtil.readProp("spring.application.name"));
    }

    @Test
    public void configuredFactoryGivesTheHandlerOfEachStore() {
        assertSame(jdHandler, spiderFactoryUtil.getFactory().getPriceSpiderHandlerByStore("jd"));
        assertSame(snHandler, spiderFactoryUtil.getFactory().getPriceSpiderHandlerByStore("suning"));
        // A class name that cannot be found gives null instead of a factory.
        assertNull(spiderFactoryUtil.getFactory("spider.service.factory.impl.NoSuchFactory"));
    }
}
