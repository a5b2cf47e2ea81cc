/*
 * Registers Velocity view support for servlet web applications, provided the Velocity engine and
 * Spring's Velocity configurer are on the classpath. The configurer loads templates from
 * classpath:/templates/. The engine bean is taken from whichever VelocityConfig is present, and
 * the view resolver appends .vm to view names. Each of the three beans steps aside when the host
 * already defines one of that type.
 */
package cc.zenmero.boot.autoconfigure.velocity;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.view.velocity.VelocityConfig;
import org.springframework.web.servlet.view.velocity.VelocityConfigurer;
import org.springframework.web.servlet.view.velocity.VelocityViewResolver;

/**
 * Velocity 视图：模板位于 classpath:/templates/，后缀 .vm；宿主已有对应 bean 时不再创建
 */
@Configuration
@ConditionalOnClass({VelocityEngine.class, VelocityConfigurer.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class ZenmeroVelocityAutoConfiguration {

    // The guard is on the VelocityConfig interface rather than the concrete class, so any host
    // bean implementing it suppresses this configurer.
    @Bean
    @ConditionalOnMissingBean(VelocityConfig.class)
    public VelocityConfigurer velocityConfigurer() {
        VelocityConfigurer velocityConfigurer = new VelocityConfigurer();
        velocityConfigurer.setResourceLoaderPath("classpath:/templates/");
        return velocityConfigurer;
    }

    @Bean
    @ConditionalOnMissingBean
    public VelocityEngine velocityEngine(VelocityConfig velocityConfig) {
        // Exposes the engine held by the VelocityConfig bean, this configurer or the host's, so
        // that other beans can inject a VelocityEngine directly.
        return velocityConfig.getVelocityEngine();
    }

    @Bean
    @ConditionalOnMissingBean
    public VelocityViewResolver velocityViewResolver() {
        VelocityViewResolver velocityViewResolver = new VelocityViewResolver();
        // No prefix is set, so a view named page resolves to page.vm under the loader path.
        velocityViewResolver.setSuffix(".vm");
        return velocityViewResolver;
    }
}
