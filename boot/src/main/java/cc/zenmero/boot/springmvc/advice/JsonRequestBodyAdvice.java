/*
 * Collects the response-format annotations that apply to a handler whose request body is about to
 * be read by a Jackson converter, and stores them in ResponseConfigHolder. JsonResponseBodyAdvice
 * later merges them with the global response properties when the response is written. For each of
 * the four annotation types, a method-level annotation wins over a class-level one. Only
 * annotations that are found are stored. The advice is registered only when
 * zenmero.application.response.enable is true.
 */
package cc.zenmero.boot.springmvc.advice;

import cc.zenmero.boot.springmvc.ResponseConfigHolder;
import cc.zenmero.boot.springmvc.annotations.ResponseAttributeAllowed;
import cc.zenmero.boot.springmvc.annotations.ResponseAttributes;
import cc.zenmero.boot.springmvc.annotations.ResponseConfig;
import cc.zenmero.boot.springmvc.annotations.ResponseTemplate;

import java.io.IOException;
import java.lang.reflect.Executable;
import java.lang.reflect.Type;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.AbstractJackson2HttpMessageConverter;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

@RestControllerAdvice
@ConditionalOnProperty(value = "zenmero.application.response.enable",
        havingValue = "true", matchIfMissing = false)
public class JsonRequestBodyAdvice extends RequestBodyAdviceAdapter {

    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType,
                            Class<? extends HttpMessageConverter<?>> converterType) {
        // Limits the advice to Jackson-based converters; a body read by any other converter stores
        // nothing.
        return AbstractJackson2HttpMessageConverter.class.isAssignableFrom(converterType);
    }

    @Override
    public HttpInputMessage beforeBodyRead(HttpInputMessage inputMessage, MethodParameter parameter,
                                           Type targetType, Class<? extends HttpMessageConverter<?>> converterType) throws IOException {
        // The first pass reads annotations from the handler method. The class lookups below
        // overwrite them, and the getMethodAnnotation lookups after that put method-level values
        // back on top. Example: class @ResponseConfig(statusAsCodeValue = true) with method
        // @ResponseConfig(enable = false) ends with the method's annotation.
        Executable annotatedElement = parameter.getExecutable();
        ResponseConfig responseConfig = annotatedElement.getAnnotation(ResponseConfig.class);
        ResponseAttributeAllowed responseAttributeAllowed = annotatedElement.getAnnotation(ResponseAttributeAllowed.class);
        ResponseAttributes responseAttributes = annotatedElement.getAnnotation(ResponseAttributes.class);
        ResponseTemplate responseTemplate = annotatedElement.getAnnotation(ResponseTemplate.class);
        // Class.getAnnotation sees a superclass's annotation only if its type is @Inherited, and
        // none of these four types is. Annotations placed on a parent controller class are
        // therefore not picked up.
        Class<?> typeClass = parameter.getContainingClass();
        ResponseConfig responseConfigType = typeClass.getAnnotation(ResponseConfig.class);
        if (responseConfigType != null) {
            responseConfig = responseConfigType;
        }
        ResponseAttributeAllowed responseAttributeAllowedType = typeClass.getAnnotation(ResponseAttributeAllowed.class);
        if (responseAttributeAllowedType != null) {
            responseAttributeAllowed = responseAttributeAllowedType;
        }
        ResponseAttributes responseAttributesType = typeClass.getAnnotation(ResponseAttributes.class);
        if (responseAttributesType != null) {
            responseAttributes = responseAttributesType;
        }
        ResponseTemplate responseTemplateType = typeClass.getAnnotation(ResponseTemplate.class);
        if (responseTemplateType != null) {
            responseTemplate = responseTemplateType;
        }
        ResponseConfig responseConfigMethod = parameter.getMethodAnnotation(ResponseConfig.class);
        if (responseConfigMethod != null) {
            responseConfig = responseConfigMethod;
        }
        ResponseAttributeAllowed responseAttributeAllowedMethod = parameter.getMethodAnnotation(ResponseAttributeAllowed.class);
        if (responseAttributeAllowedMethod != null) {
            responseAttributeAllowed = responseAttributeAllowedMethod;
        }
        ResponseAttributes responseAttributesMethod = parameter.getMethodAnnotation(ResponseAttributes.class);
        if (responseAttributesMethod != null) {
            responseAttributes = responseAttributesMethod;
        }
        ResponseTemplate responseTemplateMethod = parameter.getMethodAnnotation(ResponseTemplate.class);
        if (responseTemplateMethod != null) {
            responseTemplate = responseTemplateMethod;
        }
        // Each annotation is stored whole, so a method-level @ResponseAttributes replaces the
        // class-level one entirely rather than element by element. A null is skipped, so the
        // holder keeps whatever it already had for that type.
        if (responseConfig != null) {
            ResponseConfigHolder.setResponseConfig(responseConfig);
        }
        if (responseAttributeAllowed != null) {
            ResponseConfigHolder.setResponseAttributeAllowedConfig(responseAttributeAllowed);
        }
        if (responseAttributes != null) {
            ResponseConfigHolder.setResponseAttributesConfig(responseAttributes);
        }
        if (responseTemplate != null) {
            ResponseConfigHolder.setResponseTemplate(responseTemplate);
        }
        // The adapter returns the message unchanged; the body itself is not read here.
        return super.beforeBodyRead(inputMessage, parameter, targetType, converterType);
    }

}
