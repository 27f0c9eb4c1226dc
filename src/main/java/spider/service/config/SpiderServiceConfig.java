package spider.service.config;

import com.weibo.api.motan.config.springsupport.AnnotationBean;
import com.weibo.api.motan.config.springsupport.BasicRefererConfigBean;
import com.weibo.api.motan.config.springsupport.ProtocolConfigBean;
import com.weibo.api.motan.config.springsupport.RegistryConfigBean;

import ma.glasnost.orika.MapperFacade;
import ma.glasnost.orika.impl.DefaultMapperFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The beans the service's components need: the JPA scans outside spider.service, the Orika mapper,
 * and Motan's config, which fills every @MotanReferer field under the package spider.
 */
@Configuration
@EntityScan("spider.model")
@EnableJpaRepositories("spider.model.repository")
public class SpiderServiceConfig {

    @Bean
    public MapperFacade mapperFacade() {
        return new DefaultMapperFactory.Builder().build().getMapperFacade();
    }

    @Bean
    public static AnnotationBean motanAnnotationBean() {
        AnnotationBean annotationBean = new AnnotationBean();
        annotationBean.setPackage("spider");
        return annotationBean;
    }

    @Bean(name = "motan")
    public ProtocolConfigBean motanProtocol() {
        ProtocolConfigBean protocol = new ProtocolConfigBean();
        protocol.setName("motan");
        return protocol;
    }

    /**
     * Direct registry: the referers call the providers at motan.registry.address (host:port).
     */
    @Bean(name = "registry")
    public RegistryConfigBean registry(@Value("${motan.registry.address}") String address) {
        RegistryConfigBean registry = new RegistryConfigBean();
        registry.setRegProtocol("direct");
        registry.setAddress(address);
        return registry;
    }

    /**
     * check=false lets the service start before the services it refers to.
     */
    @Bean
    public BasicRefererConfigBean basicReferer() {
        BasicRefererConfigBean basicReferer = new BasicRefererConfigBean();
        basicReferer.setProtocol("motan");
        basicReferer.setRegistry("registry");
        basicReferer.setCheck(false);
        return basicReferer;
    }
}
