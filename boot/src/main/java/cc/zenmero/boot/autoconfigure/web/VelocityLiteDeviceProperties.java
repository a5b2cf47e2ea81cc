/*
 * Binds the order of the device-aware Velocity view resolver from
 * zenmero.application.mvc.device.velocity.order.
 */
package cc.zenmero.boot.autoconfigure.web;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.Ordered;

/**
 * Velocity 设备视图解析配置
 */
@ConfigurationProperties(prefix = "zenmero.application.mvc.device.velocity")
public class VelocityLiteDeviceProperties {

    /**
     * 解析顺序，默认排在普通 Velocity 视图解析器之前
     */
    private int order = Ordered.LOWEST_PRECEDENCE - 20;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
