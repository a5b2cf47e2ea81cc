/*
 * Builds a Spring Mobile LiteDeviceDelegatingViewResolver around a given resolver. It copies the
 * fallback flag and the per-device prefix and suffix settings from the bound properties, and
 * places the resolver at the requested order.
 */
package cc.zenmero.boot.autoconfigure.mobile;

import org.springframework.mobile.device.view.LiteDeviceDelegatingViewResolver;
import org.springframework.web.servlet.ViewResolver;

/**
 * 按 {@link DeviceDelegatingViewResolverProperties} 创建设备委托视图解析器
 */
public class DeviceDelegatingViewResolverFactory {

    private final DeviceDelegatingViewResolverProperties properties;

    public DeviceDelegatingViewResolverFactory(DeviceDelegatingViewResolverProperties properties) {
        this.properties = properties;
    }

    /**
     * Reads the properties on each call, so a resolver that is already built keeps the values it
     * was given. With the defaults, a mobile request for view home resolves mobile/home through
     * the delegate.
     */
    public LiteDeviceDelegatingViewResolver createViewResolver(ViewResolver delegate, int order) {
        LiteDeviceDelegatingViewResolver resolver = new LiteDeviceDelegatingViewResolver(delegate);
        resolver.setEnableFallback(properties.isEnableFallback());
        resolver.setNormalPrefix(properties.getNormalPrefix());
        resolver.setNormalSuffix(properties.getNormalSuffix());
        resolver.setMobilePrefix(properties.getMobilePrefix());
        resolver.setMobileSuffix(properties.getMobileSuffix());
        resolver.setTabletPrefix(properties.getTabletPrefix());
        resolver.setTabletSuffix(properties.getTabletSuffix());
        resolver.setOrder(order);
        return resolver;
    }
}
