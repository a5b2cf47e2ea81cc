/*
 * Per-thread store for the response annotations found for the current handler and for the settings
 * merged from them. Callers set any of the four annotations, then call mergeResponseConfig with
 * the application-wide settings to get a copy overridden by those annotations, and later read that
 * copy back with getMergedResponseConfig. remove must be called when the work ends; otherwise the
 * values stay on the thread and any later work on it sees them.
 */
package cc.zenmero.boot.springmvc;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;
import cc.zenmero.boot.springmvc.annotations.ResponseAttributeAllowed;
import cc.zenmero.boot.springmvc.annotations.ResponseAttributes;
import cc.zenmero.boot.springmvc.annotations.ResponseConfig;
import cc.zenmero.boot.springmvc.annotations.ResponseTemplate;

import java.util.Arrays;

import org.springframework.beans.BeanUtils;

public class ResponseConfigHolder {

    /**
     * Being inheritable, a thread created while a value is set starts with the same reference, so
     * child threads share the parent's annotations and merged settings rather than getting copies.
     */
    private final static ThreadLocal<ResponseConfig> responseConfigThreadLocal = new InheritableThreadLocal<>();
    private final static ThreadLocal<ResponseAttributeAllowed> responseAttributeAllowedThreadLocal = new InheritableThreadLocal<>();
    private final static ThreadLocal<ResponseAttributes> responseAttributesThreadLocal = new InheritableThreadLocal<>();
    private final static ThreadLocal<ResponseTemplate> responseTemplateThreadLocal = new InheritableThreadLocal<>();
    private final static ThreadLocal<ApplicationProperties.Response> mergedResponseConfigThreadLocal = new InheritableThreadLocal<>();

    private ResponseConfigHolder() {
    }

    public static void setResponseConfig(ResponseConfig responseConfig) {
        responseConfigThreadLocal.set(responseConfig);
    }

    public static void setResponseAttributeAllowedConfig(ResponseAttributeAllowed responseAttributeAllowed) {
        responseAttributeAllowedThreadLocal.set(responseAttributeAllowed);
    }

    public static void setResponseAttributesConfig(ResponseAttributes responseAttributes) {
        responseAttributesThreadLocal.set(responseAttributes);
    }

    public static void setResponseTemplate(ResponseTemplate responseTemplate) {
        responseTemplateThreadLocal.set(responseTemplate);
    }

    /**
     * 合并配置并缓存到线程变量：线程变量中的注解配置覆盖传入的基础配置
     */
    public static ApplicationProperties.Response mergeResponseConfig(ApplicationProperties.Response base) {
        // Working on a copy keeps the overrides from changing the shared base settings.
        ApplicationProperties.Response merged = copyOf(base);

        ResponseConfig annotation = responseConfigThreadLocal.get();
        ResponseAttributeAllowed attributeAllowed = responseAttributeAllowedThreadLocal.get();
        ResponseAttributes attributes = responseAttributesThreadLocal.get();
        ResponseTemplate template = responseTemplateThreadLocal.get();

        // The presence of the annotation replaces all six settings, including ones left at the
        // annotation's defaults, not just those written on it.
        if (annotation != null) {
            merged.setEnable(annotation.enable());
            merged.setExceptionHandlingStrategy(annotation.exceptionHandlingStrategy());
            merged.setDefaultSuccessResponseJson(annotation.defaultSuccessResponseJson());
            merged.setResponseDataStrategy(annotation.responseDataStrategy());
            merged.setStatusAsCodeValue(annotation.statusAsCodeValue());
            merged.setResponseTemplate(annotation.responseTemplate());
        }

        // An empty annotation array becomes an empty list, which the write strategies treat the
        // same as having no allow-list, since they check size > 0.
        if (attributeAllowed != null) {
            merged.setErrorResponseAttributeAllowed(Arrays.asList(attributeAllowed.errorResponseAttributeAllowed()));
            merged.setSuccessResponseAttributeAllowed(Arrays.asList(attributeAllowed.successResponseAttributeAllowed()));
        }

        // This runs after the ResponseConfig block, so a ResponseTemplate annotation wins over
        // ResponseConfig's template.
        if (template != null) {
            merged.setResponseTemplate(template.responseTemplate());
        }

        // All fourteen attribute names are replaced together, so a present ResponseAttributes
        // annotation also resets any name it leaves at its default.
        if (attributes != null) {
            merged.setCodeAttr(attributes.code());
            merged.setMessageAttr(attributes.message());
            merged.setDataAttr(attributes.data());
            merged.setErrorAttr(attributes.error());
            merged.setErrorNumberAttr(attributes.errorNumber());
            merged.setErrorsAttr(attributes.errors());
            merged.setStatusAttr(attributes.status());
            merged.setSuccessAttr(attributes.success());
            merged.setPathAttr(attributes.path());
            merged.setRequestIdAttr(attributes.requestId());
            merged.setTraceAttr(attributes.trace());
            merged.setExceptionAttr(attributes.exception());
            merged.setTimestampAttr(attributes.timestamp());
            merged.setElapsedAttr(attributes.elapsed());
        }

        mergedResponseConfigThreadLocal.set(merged);
        return merged;
    }

    /**
     * This returns null until mergeResponseConfig has run on this thread, or unless a value was
     * inherited from the thread that created this one.
     */
    public static ApplicationProperties.Response getMergedResponseConfig() {
        return mergedResponseConfigThreadLocal.get();
    }

    /**
     * All five slots are cleared, including the merged settings.
     */
    public static void remove() {
        responseConfigThreadLocal.remove();
        responseAttributeAllowedThreadLocal.remove();
        responseAttributesThreadLocal.remove();
        responseTemplateThreadLocal.remove();
        mergedResponseConfigThreadLocal.remove();
    }

    private static ApplicationProperties.Response copyOf(ApplicationProperties.Response source) {
        ApplicationProperties.Response target = new ApplicationProperties.Response();
        // Properties are copied through matching getters and setters without deep-copying values,
        // so list properties that are not replaced later can refer to the same objects as base.
        BeanUtils.copyProperties(source, target);
        return target;
    }
}
