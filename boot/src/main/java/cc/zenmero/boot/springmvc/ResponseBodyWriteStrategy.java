/*
 * Contract for a strategy that rewrites a controller's return value before an HTTP message
 * converter writes it. By default, supports limits the strategy to Jackson-based converters.
 * buildWriteBody receives the effective response settings plus the return type, the chosen media
 * type and converter, and the request and response, and returns the object to serialize.
 */
package cc.zenmero.boot.springmvc;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.AbstractJackson2HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;

/**
 * 返回值写入调整策略
 */
public interface ResponseBodyWriteStrategy {

    /**
     * 判断是否支持该converter
     */
    default boolean supports(MethodParameter returnType,
                             Class<? extends HttpMessageConverter<?>> converterType) {
        // This is true for the Jackson base class and any subclass of it; a converter such as
        // StringHttpMessageConverter gives false.
        return AbstractJackson2HttpMessageConverter.class.isAssignableFrom(converterType);
    }

    /**
     * 编写响应内容输出体
     */
    Object buildWriteBody(ApplicationProperties.Response responseConfig, Object body,
                          MethodParameter returnType,
                          MediaType selectedContentType,
                          Class<? extends HttpMessageConverter<?>> selectedConverterType,
                          ServerHttpRequest request,
                          ServerHttpResponse response);
}
