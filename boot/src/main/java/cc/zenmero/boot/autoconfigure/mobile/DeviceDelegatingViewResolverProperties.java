/*
 * Bound through the JavaBean setters. For example, zenmero.application.mvc.device.mobile-prefix=m/
 * sets mobilePrefix, and each value is copied into the resolver when
 * DeviceDelegatingViewResolverFactory creates it.
 */
package cc.zenmero.boot.autoconfigure.mobile;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 按设备（普通、手机、平板）委托视图解析的配置：视图名前后缀及找不到设备视图时是否回退到普通视图
 */
@ConfigurationProperties(prefix = "zenmero.application.mvc.device")
public class DeviceDelegatingViewResolverProperties {

    /**
     * A primitive, so it is false unless configured; the factory passes it to setEnableFallback.
     */
    private boolean enableFallback;
    /**
     * Empty defaults leave view names for normal devices unchanged, so home stays home.
     */
    private String normalPrefix = "";
    private String normalSuffix = "";
    /**
     * Mobile and tablet views default to subfolders, so home becomes mobile/home or tablet/home.
     * The trailing slash matters because the prefix is joined directly to the view name.
     */
    private String mobilePrefix = "mobile/";
    private String mobileSuffix = "";
    private String tabletPrefix = "tablet/";
    private String tabletSuffix = "";

    public boolean isEnableFallback() {
        return enableFallback;
    }

    public void setEnableFallback(boolean enableFallback) {
        this.enableFallback = enableFallback;
    }

    public String getNormalPrefix() {
        return normalPrefix;
    }

    public void setNormalPrefix(String normalPrefix) {
        this.normalPrefix = normalPrefix;
    }

    public String getNormalSuffix() {
        return normalSuffix;
    }

    public void setNormalSuffix(String normalSuffix) {
        this.normalSuffix = normalSuffix;
    }

    public String getMobilePrefix() {
        return mobilePrefix;
    }

    public void setMobilePrefix(String mobilePrefix) {
        this.mobilePrefix = mobilePrefix;
    }

    public String getMobileSuffix() {
        return mobileSuffix;
    }

    public void setMobileSuffix(String mobileSuffix) {
        this.mobileSuffix = mobileSuffix;
    }

    public String getTabletPrefix() {
        return tabletPrefix;
    }

    public void setTabletPrefix(String tabletPrefix) {
        this.tabletPrefix = tabletPrefix;
    }

    public String getTabletSuffix() {
        return tabletSuffix;
    }

    public void setTabletSuffix(String tabletSuffix) {
        this.tabletSuffix = tabletSuffix;
    }
}
