/*
 * Response-body strategy that, when a template string is configured and a VelocityEngine bean
 * exists, renders the envelope through that template and parses the text back into a Map. Without
 * a template it follows the same null, error and success rules as the base class helpers, and it
 * also passes Result bodies through and unwraps ResponseWrapper bodies. The order of checks
 * decides which rule wins: Result, then null, then the error map, then the wrapper, then the data
 * strategy.
 */
package cc.zenmero.boot.springmvc;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;
import cc.zenmero.boot.model.ErrorResponseAttributeMap;
import cc.zenmero.boot.model.ResponseWrapper;
import cc.zenmero.common.json.JacksonUtils;
import cc.zenmero.common.model.Result;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.util.StringUtils;

/**
 * Velocity模板输出
 */
public class VelocityResponseBodyWriteStrategy extends AbstractResponseBodyWriteStrategy {

    /**
     * The engine is optional; without it, useTemplate stays false and a configured template is
     * ignored.
     */
    @Autowired(required = false)
    private VelocityEngine velocityEngine;

    @Override
    public Object buildWriteBody(ApplicationProperties.Response responseConfig, Object body, MethodParameter returnType, MediaType selectedContentType, Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {
        String responseTemplate = responseConfig.getResponseTemplate();
        boolean useTemplate = StringUtils.hasText(responseTemplate) && velocityEngine != null;
        Object responseData = null;
        // A Result is returned as it is, even when a template or an allow-list is configured.
        if (body instanceof Result) {
            return body;
        }
        if (body == null) {
            // The template path comes before DataOnlyOnSuccess and the default-success settings,
            // so a configured template overrides them.
            if (useTemplate) {
                responseData = buildResponseResult(responseConfig, true, null);
                StringWriter result = new StringWriter();
                // The envelope's attributes become template variables; with custom names such as
                // successAttr "ok", the template `{"ok":$ok}` renders `{"ok":true}`.
                velocityEngine.evaluate(new VelocityContext(toAttributeMap(responseData)), result, "responseTemplate", responseTemplate);
                // The template must render JSON object text, since the output is parsed as a Map.
                return JacksonUtils.parse(result.toString(), Map.class);
            } else if (ApplicationProperties.Response.ResponseDataStrategy.DataOnlyOnSuccess.equals(
                    responseConfig.getResponseDataStrategy())) {
                // 配置DataOnlyOnSuccess，并且业务未返回自定义值的情况，则返回null
                return body;
            } else if (StringUtils.hasText(responseConfig.getDefaultSuccessResponseJson())) {
                return JacksonUtils.parse(responseConfig.getDefaultSuccessResponseJson(), Map.class);
            } else if (responseConfig.getDefaultSuccess() != null) {
                return responseConfig.getDefaultSuccess();
            } else {
                responseData = buildResponseResult(responseConfig, true, null);

                List<String> successResponseAttributeAllowed = responseConfig.getSuccessResponseAttributeAllowed();
                if (successResponseAttributeAllowed != null && successResponseAttributeAllowed.size() > 0) {
                    return filterAllowedAttributes(toAttributeMap(responseData), successResponseAttributeAllowed);
                }
                return responseData;
            }
        }

        if (body instanceof ErrorResponseAttributeMap) {
            if (useTemplate) {
                // The error map is filled in place before rendering, and no allow-list is applied
                // on this path.
                responseData = buildResponseResult(responseConfig, false, body);
                StringWriter result = new StringWriter();
                velocityEngine.evaluate(new VelocityContext(toAttributeMap(responseData)), result, "responseTemplate", responseTemplate);
                return JacksonUtils.parse(result.toString(), Map.class);
            }

            responseData = buildResponseResult(responseConfig, false, body);

            List<String> errorResponseAttributeAllowed = responseConfig.getErrorResponseAttributeAllowed();
            if (errorResponseAttributeAllowed != null && errorResponseAttributeAllowed.size() > 0) {
                return filterAllowedAttributes(toAttributeMap(responseData), errorResponseAttributeAllowed);
            }
            // The map returned here is the one buildResponseResult filled, so it carries the added
            // entries.
            return body;
        }

        if (body instanceof ResponseWrapper) {
            // The wrapper's inner response is sent without an envelope or filtering.
            return ((ResponseWrapper) body).getResponse();
        }

        // Non-null ordinary bodies never use the template; only the Normal strategy wraps them.
        ApplicationProperties.Response.ResponseDataStrategy responseDataStrategy = responseConfig.getResponseDataStrategy();
        if (ApplicationProperties.Response.ResponseDataStrategy.Normal.equals(responseDataStrategy)) {
            Object res = buildResponseResult(responseConfig, true, body);

            List<String> successResponseAttributeAllowed = responseConfig.getSuccessResponseAttributeAllowed();
            if (successResponseAttributeAllowed != null && successResponseAttributeAllowed.size() > 0) {
                return filterAllowedAttributes(toAttributeMap(res), successResponseAttributeAllowed);
            }
            return res;
        }
        return body;
    }

}
