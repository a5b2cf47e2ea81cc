/*
 * Registers a view resolver that wraps the Velocity view resolver, so each view name gets a
 * device-specific prefix. It is active only when MVC support is enabled (a missing property counts
 * as enabled) and the mobile device library is on the classpath. It runs after the Velocity
 * auto-configuration, so the condition on the VelocityViewResolver bean can see that bean. The
 * bound properties supply only the resolver's order.
 */
package cc.zenmero.boot.autoconfigure.web;

import cc.zenmero.boot.autoconfigure.velocity.ZenmeroVelocityAutoConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mobile.device.view.LiteDeviceDelegatingViewResolver;
import org.springframework.web.servlet.view.velocity.VelocityViewResolver;

/**
 * {@link LiteDeviceDelegatingViewResolver} 实现了为 不同设备（比如手机、平板）返回不同页面的功能。
 */
@Configuration
@ConditionalOnProperty(value = "zenmero.application.mvc.enabled", matchIfMissing = true)
@AutoConfigureAfter({
        ZenmeroVelocityAutoConfiguration.class
})
@EnableConfigurationProperties(VelocityLiteDeviceProperties.class)
@ConditionalOnClass(LiteDeviceDelegatingViewResolver.class)
public class VelocityLiteDeviceDelegatingViewResolverAutoConfiguration {

    @Autowired
    VelocityLiteDeviceProperties properties;

    @Bean
    @ConditionalOnBean(VelocityViewResolver.class)
    @ConditionalOnProperty(value = "zenmero.application.mvc.device.velocity.enabled", matchIfMissing = true)
    LiteDeviceDelegatingViewResolver velocityViewResolverLiteDeviceDelegatingViewResolver(
            VelocityViewResolver velocityViewResolver
    ) {
        // The Velocity resolver becomes the delegate, so every name that this wrapper adjusts is
        // still resolved as a Velocity template.
        LiteDeviceDelegatingViewResolver liteDeviceDelegatingViewResolver = new LiteDeviceDelegatingViewResolver(velocityViewResolver);

        // For a view named "home", a mobile device is sent to "mobile/home" and a tablet to
        // "tablet/home", while a normal device keeps "home".
        liteDeviceDelegatingViewResolver.setMobilePrefix("mobile/");
        liteDeviceDelegatingViewResolver.setTabletPrefix("tablet/");
        // With fallback on, a device whose prefixed view can't be resolved gets the unprefixed
        // view instead of no view.
        liteDeviceDelegatingViewResolver.setEnableFallback(true);
        // The order sets this resolver's place among the other view resolvers; a lower value is
        // asked first.
        liteDeviceDelegatingViewResolver.setOrder(properties.getOrder());

        return liteDeviceDelegatingViewResolver;
    }
}
