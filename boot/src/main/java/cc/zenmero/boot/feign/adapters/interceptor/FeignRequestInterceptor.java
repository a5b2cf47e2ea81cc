/*
 * Decorates every outgoing Feign request in three steps. First it adds the configured headers.
 * Then it copies the current request id into X-Request-Id. Last, when an engine, a non-blank
 * template and a body are all present, it replaces the body with the template rendered against the
 * old body as text. Each collaborator is optional, and a null one only skips its own step.
 */
package cc.zenmero.boot.feign.adapters.interceptor;

import cc.zenmero.common.util.web.RequestIdUtils;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.util.StringUtils;

import feign.RequestInterceptor;
import feign.RequestTemplate;

/**
 * Feign 请求拦截：为每次调用添加配置的请求头和调用方的 requestId（X-Request-Id）；配置了请求体模板时，用 Velocity 渲染新的请求体（模板中 $body 为原请求体）
 */
public class FeignRequestInterceptor implements RequestInterceptor {

    private final Map<String, Collection<String>> headers;
    private final VelocityEngine velocityEngine;
    private final String requestBodyTemplate;

    public FeignRequestInterceptor(Map<String, Collection<String>> headers, VelocityEngine velocityEngine, String requestBodyTemplate) {
        this.headers = headers;
        this.velocityEngine = velocityEngine;
        this.requestBodyTemplate = requestBodyTemplate;
    }

    @Override
    public void apply(RequestTemplate template) {
        if (headers != null) {
            headers.forEach(template::header);
        }
        // Runs after the configured headers. A null or blank id adds nothing.
        String requestId = RequestIdUtils.getRequestId();
        if (StringUtils.hasText(requestId)) {
            template.header("X-Request-Id", requestId);
        }
        // A GET without a body has a null body, so it is sent untouched even when a template is
        // configured.
        if (velocityEngine != null && StringUtils.hasText(requestBodyTemplate) && template.body() != null) {
            VelocityContext context = new VelocityContext();
            // Decodes the bytes with the request charset, or UTF-8 when none is set, and exposes
            // them as the string $body; for example, {"name":"n1"} becomes that text.
            context.put("body", new String(template.body(), template.requestCharset() != null ? template.requestCharset() : StandardCharsets.UTF_8));
            StringWriter body = new StringWriter();
            velocityEngine.evaluate(context, body, "requestBodyTemplate", requestBodyTemplate);
            // The rendered text is sent as it comes out of the template.
            template.body(body.toString());
        }
    }
}
