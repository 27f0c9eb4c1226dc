package spider.service;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import spider.service.service.SpiderLogsService;
import spider.service.utils.SpiderFactoryUtil;

import stubs.StubServers;

/**
 * Boots the service's own context, with the stand-in Motan and HTTP servers started in this JVM.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = SpiderServiceApp.class)
public abstract class SpiderServiceTestBase {

    @Autowired
    protected SpiderFactoryUtil spiderFactoryUtil;

    @Autowired
    protected SpiderLogsService spiderLogsService;

    @BeforeClass
    public static void startStandIns() throws IOException {
        StubServers.start();
    }
}
