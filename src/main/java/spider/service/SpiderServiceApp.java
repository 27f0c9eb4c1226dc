/*
 * Starts the Spring Boot application, then, once the context is running, sets the Motan switcher
 * named "feature.configserver.heartbeat" to true.
 */
package spider.service;

import com.weibo.api.motan.util.MotanSwitcherUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SpiderServiceApp {
    public static void main(String[] args) {
        SpringApplication.run(SpiderServiceApp.class, args);
        MotanSwitcherUtil.setSwitcherValue("feature.configserver.heartbeat", true);

    }


}
