/*
 * Auto-configuration that, unless zenmero.application.enabled is set to false, binds
 * ApplicationProperties and imports the JSON request and response advices, GlobalExceptionHandler
 * and ExceptionInternalRestController. It then defines default beans for response writing, error
 * attributes, exception logging, error bodies, security error output and the logging filter. Each
 * default backs off when the application defines its own bean of the checked type. The security
 * writer uses whichever ResponseErrorBodyBuilder ends up registered. As a WebMvcConfigurer, it
 * also adds one interceptor to Spring MVC.
 */
package cc.zenmero.boot.autoconfigure;

import cc.zenmero.boot.filter.LoggingFilter;
import cc.zenmero.boot.springmvc.ResponseBodyWriteStrategy;
import cc.zenmero.boot.springmvc.VelocityResponseBodyWriteStrategy;
import cc.zenmero.boot.springmvc.advice.JsonRequestBodyAdvice;
import cc.zenmero.boot.springmvc.advice.JsonResponseBodyAdvice;
import cc.zenmero.boot.springmvc.controller.ExceptionInternalRestController;
import cc.zenmero.boot.springmvc.exception.CustomErrorAttributes;
import cc.zenmero.boot.springmvc.exception.ExceptionHandler;
import cc.zenmero.boot.springmvc.exception.GlobalExceptionHandler;
import cc.zenmero.boot.springmvc.exception.LoggerExceptionHandler;
import cc.zenmero.boot.springmvc.exception.ResponseErrorBodyBuilder;
import cc.zenmero.boot.springmvc.exception.ZenmeroSecurityErrorWriter;
import cc.zenmero.boot.springmvc.interceptor.ResponseHandlerHelperInterceptor;
import cc.zenmero.common.web.SecurityErrorWriter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 注册统一响应、异常处理、错误属性、访问日志等组件（zenmero.application.enabled=false 时关闭）
 */
@Configuration
@ConditionalOnProperty(value = "zenmero.application.enabled", matchIfMissing = true)
@AutoConfigureBefore(ErrorMvcAutoConfiguration.class)//先于官方 ErrorAttributes 注册
@EnableConfigurationProperties(ApplicationProperties.class)
@Import({JsonResponseBodyAdvice.class, JsonRequestBodyAdvice.class, GlobalExceptionHandler.class,
        ExceptionInternalRestController.class})
public class ZenmeroBootAutoConfiguration implements WebMvcConfigurer {

    // @ConditionalOnMissingBean without arguments checks the method's return type, so any
    // ResponseBodyWriteStrategy bean replaces this default.
    @Bean
    @ConditionalOnMissingBean
    public ResponseBodyWriteStrategy responseBodyWriteStrategy() {
        return new VelocityResponseBodyWriteStrategy();
    }

    // Checks for any ErrorAttributes, not only CustomErrorAttributes, so an application's own
    // instance suppresses it; include-exception is false when the property is unset.
    @Bean
    @ConditionalOnMissingBean(ErrorAttributes.class)
    public CustomErrorAttributes errorAttributes(@Value("${server.error.include-exception:false}") boolean includeException,
                                                 ApplicationProperties applicationProperties, MessageSource messageSource) {
        return new CustomErrorAttributes(includeException, applicationProperties, messageSource);
    }

    @Bean
    @ConditionalOnMissingBean
    public ExceptionHandler exceptionHandler() {
        return new LoggerExceptionHandler();
    }

    @Bean
    @ConditionalOnMissingBean
    public ResponseErrorBodyBuilder responseErrorBodyBuilder() {
        return new ResponseErrorBodyBuilder();
    }

    // Conditioned on the SecurityErrorWriter interface, so any writer implementation replaces it;
    // it receives only the response part of ApplicationProperties.
    @Bean
    @ConditionalOnMissingBean(SecurityErrorWriter.class)
    public ZenmeroSecurityErrorWriter securityErrorWriter(ApplicationProperties applicationProperties,
                                                          ResponseErrorBodyBuilder responseErrorBodyBuilder) {
        return new ZenmeroSecurityErrorWriter(applicationProperties.getResponse(), responseErrorBodyBuilder);
    }

    @Bean
    @ConditionalOnMissingBean
    public LoggingFilter loggingFilter() {
        return new LoggingFilter();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // A new instance is made here rather than injected, so it is not a Spring bean and gets no
        // dependencies. No path patterns are given, so it applies to every mapped request.
        registry.addInterceptor(new ResponseHandlerHelperInterceptor());
    }
}
