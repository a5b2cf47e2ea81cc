package cc.zenmero.boot.springmvc.annotations;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 设置返回类型
 * <p>
 * 全局配置 zenmero.application.response
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ResponseConfig {

    /**
     * 是否可用
     * <p>
     * 当zenmero.application.response.enable等于true的时候才有效果
     */
    boolean enable() default true;

    /**
     * 异常处理策略
     */
    ApplicationProperties.Response.ExceptionHandlingStrategy exceptionHandlingStrategy() default ApplicationProperties.Response.ExceptionHandlingStrategy.alwaysReturnOk;

    /**
     * 返回值包装策略
     */
    ApplicationProperties.Response.ResponseDataStrategy responseDataStrategy() default ApplicationProperties.Response.ResponseDataStrategy.Normal;

    /**
     * 是否使用http状态码的值作为返回值的code值
     */
    boolean statusAsCodeValue() default false;

    /**
     * 返回值模板
     */
    String responseTemplate() default "";

    /**
     * 操作成功时 的默认返回Json
     */
    String defaultSuccessResponseJson() default "";

    /**
     * 配置返回属性集对内容格式自定义
     */
    ResponseAttributes attributes() default @ResponseAttributes;

    /**
     * 允许返回的属性配置
     */
    ResponseAttributeAllowed responseAttributeAllowed() default @ResponseAttributeAllowed;

}
