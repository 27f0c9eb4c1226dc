package spider.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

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

    /**
     * The sockets this JVM holds open (Linux): an HTTP client left unclosed keeps its connection.
     */
    protected static long openSockets() {
        long sockets = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:")) {
                    sockets++;
                }
            } catch (IOException closedMeanwhile) {
                // not open any more
            }
        }
        return sockets;
    }
}
