/*
 * Post-processes the bodies returned by @RestController and @ResponseBody controllers. For each
 * eligible return value it merges the per-request settings collected by JsonRequestBodyAdvice with
 * the application's response properties, then hands both to ResponseBodyWriteStrategy, which
 * builds the object actually written. The advice is enabled by the same property as the request
 * advice.
 */
package cc.zenmero.boot.springmvc.advice;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;
import cc.zenmero.boot.springmvc.ResponseBodyWriteStrategy;
import cc.zenmero.boot.springmvc.ResponseConfigHolder;
import cc.zenmero.common.model.Result;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@RestControllerAdvice(annotations = {RestController.class, ResponseBody.class})
@ConditionalOnProperty(value = "zenmero.application.response.enable",
        havingValue = "true", matchIfMissing = false)
public class JsonResponseBodyAdvice implements ResponseBodyAdvice<Object> {
    // Global response settings, read once from ApplicationProperties when the advice is
    // constructed.
    private final ApplicationProperties.Response systemResponseConfig;
    private final ResponseBodyWriteStrategy responseBodyWriteStrategy;

    public JsonResponseBodyAdvice(ResponseBodyWriteStrategy responseBodyWriteStrategy,
                                  ApplicationProperties applicationProperties) {
        this.systemResponseConfig = applicationProperties.getResponse();
        this.responseBodyWriteStrategy = responseBodyWriteStrategy;
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Handlers declared to return Result or a subtype are skipped, so their value is written
        // as is. Only the declared type is checked, so a method declared Object that returns a
        // Result is still processed.
        return responseBodyWriteStrategy.supports(returnType, converterType)
                && !Result.class.isAssignableFrom(returnType.getParameterType());
    }

    @Override
    public Object beforeBodyWrite(Object body,
                                  MethodParameter returnType,
                                  MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request,
                                  ServerHttpResponse response) {
        ApplicationProperties.Response responseConfig = ResponseConfigHolder.mergeResponseConfig(systemResponseConfig);
        // remove() runs after the merge and before the strategy call, so the strategy works only
        // from the merged copy.
        ResponseConfigHolder.remove();
        return responseBodyWriteStrategy.buildWriteBody(responseConfig, body, returnType, selectedContentType, selectedConverterType, request, response);
    }
}
