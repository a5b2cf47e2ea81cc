/*
 * Replaces the Feign encoder and decoder with trace-aware ones built on Spring's HTTP message
 * converters, and adds a request interceptor fed from ApplicationProperties.Request. Decoding
 * passes through three layers: Optional handling, then ResponseEntity handling, then TraceDecoder
 * for the body.
 */
package cc.zenmero.boot.autoconfigure.feign;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;
import cc.zenmero.boot.feign.adapters.coder.TraceDecoder;
import cc.zenmero.boot.feign.adapters.coder.TraceEncoder;
import cc.zenmero.boot.feign.adapters.interceptor.FeignRequestInterceptor;

import feign.Feign;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.optionals.OptionalDecoder;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.FeignAutoConfiguration;
import org.springframework.cloud.openfeign.support.ResponseEntityDecoder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Loads only when the Feign class is present and the property equals "true". An unset property
 * leaves out the whole class and all three of its beans.
 */
@Configuration
@ConditionalOnClass(Feign.class)
@AutoConfigureBefore(FeignAutoConfiguration.class)//这里声明在官方 FeignAutoConfiguration 加载之前加载
@ConditionalOnProperty(value = "zenmero.application.request.enable", havingValue = "true")
public class FeignAdapterAutoConfiguration {

    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * Stays null when no VelocityEngine bean exists, and is passed to the interceptor as it is.
     */
    @Autowired(required = false)
    private VelocityEngine velocityEngine;

    @Bean
    public Encoder feignEncoder(ObjectFactory<HttpMessageConverters> messageConverters) {
        // The converters arrive as an ObjectFactory, so looking them up waits until getObject is
        // called instead of happening at bean creation.
        return new TraceEncoder (messageConverters);
    }

    @Bean
    public Decoder feignDecoder(ObjectFactory<HttpMessageConverters> messageConverters) {
        // The order matters here. OptionalDecoder handles Optional return types and delegates
        // everything else to ResponseEntityDecoder. That decoder wraps the body in a
        // ResponseEntity when the method returns one, and otherwise delegates straight to
        // TraceDecoder.
        ResponseEntityDecoder responseEntityDecoder = new ResponseEntityDecoder (new TraceDecoder (messageConverters));
        return new OptionalDecoder (responseEntityDecoder);
    }


    @Bean
    public FeignRequestInterceptor feignRequestInterceptor() {
        // getRequest() is non-null because of the field initializer, but headers and the template
        // may still be null when they are not configured.
        return new FeignRequestInterceptor(this.applicationProperties.getRequest().getHeaders(), this.velocityEngine, this.applicationProperties.getRequest().getRequestBodyTemplate());
    }





}
