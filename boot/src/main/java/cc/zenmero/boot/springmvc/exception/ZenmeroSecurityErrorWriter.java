/*
 * Writes JSON error responses for SecurityErrorWriter callers, reusing ResponseErrorBodyBuilder so
 * the body follows the same attribute names and Result shape. It builds its own attribute map from
 * the status, message, request path and current time. It adds the request id as trace id to Result
 * bodies, and it applies the alwaysReturnOk strategy to the HTTP status only.
 */
package cc.zenmero.boot.springmvc.exception;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;
import cc.zenmero.common.json.JacksonUtils;
import cc.zenmero.common.model.Result;
import cc.zenmero.common.util.web.RequestIdUtils;
import cc.zenmero.common.web.SecurityErrorWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

public class ZenmeroSecurityErrorWriter implements SecurityErrorWriter {

    private final ApplicationProperties.Response config;

    private final ResponseErrorBodyBuilder bodyBuilder;

    public ZenmeroSecurityErrorWriter(ApplicationProperties.Response config, ResponseErrorBodyBuilder bodyBuilder) {
        this.config = config;
        this.bodyBuilder = bodyBuilder;
    }

    /**
     * Only the HTTP status changes; the body still carries the original status, so under
     * alwaysReturnOk a 401 is sent as HTTP 200 with code 401.
     */
    public int resolveStatus(int defaultStatus) {
        if (ApplicationProperties.Response.ExceptionHandlingStrategy.alwaysReturnOk.equals(config.getExceptionHandlingStrategy())) {
            return HttpStatus.OK.value();
        }
        return defaultStatus;
    }

    public Object body(int status, String message, String path) {
        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put(config.getCodeAttr(), status);
        // A null or blank message falls back to the reason phrase, so status 403 with "  " yields
        // "Forbidden".
        attributes.put(config.getMessageAttr(), message != null && !message.trim().isEmpty() ? message : reasonPhrase(status));
        attributes.put(config.getStatusAttr(), status);
        attributes.put(config.getErrorAttr(), reasonPhrase(status));
        if (StringUtils.hasText(path)) {
            attributes.put(config.getPathAttr(), path);
        }
        attributes.put(config.getTimestampAttr(), System.currentTimeMillis());
        return bodyBuilder.build(config, attributes);
    }

    public void write(HttpServletRequest request, HttpServletResponse response, int status, String message) throws IOException {
        // A committed response can no longer take a new status or body, so the call returns
        // without writing.
        if (response.isCommitted()) {
            return;
        }
        String path = request != null ? request.getRequestURI() : null;
        String requestId = RequestIdUtils.getRequestId();
        Object body = body(status, message, path);
        if (body instanceof Result) {
            Result<?> result = (Result<?>) body;
            if (StringUtils.hasText(requestId)) {
                result.setTraceId(requestId);
            }
        }
        // Clears any buffered body content but keeps the headers; the status is set right after.
        response.resetBuffer();
        response.setStatus(resolveStatus(status));
        response.setContentType("application/json;charset=UTF-8");
        try {
            response.getWriter().write(JacksonUtils.toJsonString(body));
        } catch (Exception e) {
            response.getWriter().write("{\"code\":" + status + ",\"msg\":\"服务器内部错误\"}");
        }
    }

    /**
     * Statuses that HttpStatus does not define get the generic phrase "Error".
     */
    private String reasonPhrase(int status) {
        HttpStatus httpStatus = HttpStatus.resolve(status);
        return httpStatus != null ? httpStatus.getReasonPhrase() : "Error";
    }
}
