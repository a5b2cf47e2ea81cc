/*
 * Sets up device detection and site-preference handling for servlet web applications that have
 * Spring Mobile on the classpath. The default resolver and interceptor beans back off when the
 * application defines its own, while the view resolver factory is always built from
 * DeviceDelegatingViewResolverProperties. Both interceptors apply to every path, in the order they
 * are registered. Controller methods can then take Device and SitePreference arguments through the
 * two argument resolvers added at the end.
 */
package cc.zenmero.boot.autoconfigure.mobile;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mobile.device.DeviceHandlerMethodArgumentResolver;
import org.springframework.mobile.device.DeviceResolver;
import org.springframework.mobile.device.DeviceResolverHandlerInterceptor;
import org.springframework.mobile.device.LiteDeviceResolver;
import org.springframework.mobile.device.site.CookieSitePreferenceRepository;
import org.springframework.mobile.device.site.SitePreferenceHandlerInterceptor;
import org.springframework.mobile.device.site.SitePreferenceHandlerMethodArgumentResolver;
import org.springframework.mobile.device.site.StandardSitePreferenceHandler;
import org.springframework.mobile.device.view.LiteDeviceDelegatingViewResolver;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Spring auto-configure for mobile web devices.
 *
 */
@Configuration
@ConditionalOnClass({LiteDeviceDelegatingViewResolver.class, DeviceResolverHandlerInterceptor.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@EnableConfigurationProperties(DeviceDelegatingViewResolverProperties.class)
public class ZenmeroMobileAutoConfiguration implements WebMvcConfigurer {

    // Falls back to LiteDeviceResolver only when no other DeviceResolver bean exists.
    @Bean
    @ConditionalOnMissingBean
    public DeviceResolver deviceResolver() {

        return new LiteDeviceResolver ();
    }

    @Bean
    @ConditionalOnMissingBean
    public DeviceResolverHandlerInterceptor deviceResolverHandlerInterceptor(DeviceResolver deviceResolver) {

        return new DeviceResolverHandlerInterceptor (deviceResolver);
    }

    @Bean
    @ConditionalOnMissingBean
    public SitePreferenceHandlerInterceptor sitePreferenceHandlerInterceptor() {

        // CookieSitePreferenceRepository stores the chosen site preference in a cookie, so it
        // carries over between requests from the same client.
        return new SitePreferenceHandlerInterceptor (new StandardSitePreferenceHandler (new CookieSitePreferenceRepository ()));
    }

    // Carries no ConditionalOnMissingBean, so this factory is created whenever this configuration
    // loads, using the bound properties.
    @Bean
    public DeviceDelegatingViewResolverFactory deviceDelegatingViewResolverFactory(DeviceDelegatingViewResolverProperties properties) {
        return new DeviceDelegatingViewResolverFactory (properties);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor (deviceResolverHandlerInterceptor (deviceResolver ()))
                .addPathPatterns ("/**");
        registry.addInterceptor(sitePreferenceHandlerInterceptor())
                .addPathPatterns("/**");
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        // These are new instances, not beans. The Device resolver reads what the device
        // interceptor stored on the request, so it depends on that interceptor covering the
        // handler's path.
        resolvers.add(new DeviceHandlerMethodArgumentResolver());
        resolvers.add(new SitePreferenceHandlerMethodArgumentResolver());
    }
}
