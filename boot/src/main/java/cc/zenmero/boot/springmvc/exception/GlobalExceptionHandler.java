/*
 * Catches any Throwable from controllers annotated with @RestController or @ResponseBody and turns
 * it into an error ResponseEntity. On each call it merges the response settings through
 * ResponseConfigHolder, resolves an HTTP status, and stores that status on the request before it
 * gathers the error attributes. It copies the request and session ids into response headers.
 * Exceptions other than CustomRuntimeException are logged with their stack and passed to the
 * injected ExceptionHandler. The body comes from ResponseErrorBodyBuilder, with the request id set
 * as trace id when that body is a Result.
 */
package cc.zenmero.boot.springmvc.exception;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;
import cc.zenmero.boot.springmvc.ResponseConfigHolder;
import cc.zenmero.common.exception.CustomRuntimeException;
import cc.zenmero.common.model.Result;
import cc.zenmero.common.util.web.RequestIdUtils;

import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;

@RestControllerAdvice(annotations = {RestController.class, ResponseBody.class})
public class GlobalExceptionHandler extends AbstractExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);
    private final ErrorAttributes errorAttributes;
    // Filled from the inherited createDefaultExceptionMappingDefinitions; keys must be fully
    // qualified class names, because lookupStatus matches them against Class.getName.
    private final Map<String, HttpStatus> DEFAULT_EXCEPTION_MAPPING_DEFINITIONS = createDefaultExceptionMappingDefinitions();
    private final ApplicationProperties.Response systemResponseConfig;
    private final ExceptionHandler exceptionHandler;
    private final ResponseErrorBodyBuilder bodyBuilder;

    public GlobalExceptionHandler(ApplicationProperties applicationProperties, ErrorAttributes errorAttributes, ExceptionHandler exceptionHandler, ResponseErrorBodyBuilder bodyBuilder) {
        this.systemResponseConfig = applicationProperties.getResponse();
        this.errorAttributes = errorAttributes;
        this.exceptionHandler = exceptionHandler;
        this.bodyBuilder = bodyBuilder;
    }

    @org.springframework.web.bind.annotation.ExceptionHandler
    public ResponseEntity<Object> exceptionHandler(Throwable e, HttpServletRequest request, HttpServletResponse response, Model model) {

        // Merged again on every call rather than cached, starting from the system settings
        // captured in the constructor.
        ApplicationProperties.Response responseConfig = ResponseConfigHolder.mergeResponseConfig(systemResponseConfig);
        HttpStatus status = resolveStatus(e, responseConfig);
        // Must run before the attributes are gathered, so that an ErrorAttributes that reads the
        // status from this request attribute, as Spring's default one does, reports the resolved
        // status and not a missing or stale one.
        request.setAttribute(RequestDispatcher.ERROR_STATUS_CODE, status.value());
        Map<String, Object> errorAttributes = this.getErrorAttributes(request, ErrorAttributeOptions.defaults());

        response.setHeader("X-Request-Id", RequestIdUtils.getRequestId());
        response.setHeader("X-Session-Id", RequestIdUtils.getSessionId());

        // Business exceptions skip the ExceptionHandler callback, so they get neither a stack
        // trace nor the extra log entry.
        if (e instanceof CustomRuntimeException) {
            // 业务异常仅记录 warn 日志，不输出堆栈
            log.warn("business error: code={}, message={}", ((CustomRuntimeException) e).getCode(), e.getMessage());
        } else {
            log.error("system error:", e);
            // The callback gets the same attribute map that is later turned into the body.
            exceptionHandler.handle(responseConfig, errorAttributes, request, response);
        }

        Object body = buildErrorBody(responseConfig, errorAttributes);
        return new ResponseEntity<>(body, status);
    }

    // The first matching rule wins. The alwaysReturnOk strategy beats every mapping, then come the
    // configured mappings and then the defaults. Example: a CustomRuntimeException subclass with
    // no configured mapping, whose superclass the defaults map to 500, gets 400 instead. With no
    // match at all, the result is 400 for business exceptions and 500 otherwise.
    private HttpStatus resolveStatus(Throwable e, ApplicationProperties.Response responseConfig) {
        if (ApplicationProperties.Response.ExceptionHandlingStrategy.alwaysReturnOk.equals(responseConfig.getExceptionHandlingStrategy())) {
            return HttpStatus.OK;
        }
        HttpStatus custom = lookupStatus(responseConfig.getExceptionMappingDefinitions(), e.getClass());
        if (custom != null) {
            return custom;
        }
        HttpStatus def = lookupStatus(DEFAULT_EXCEPTION_MAPPING_DEFINITIONS, e.getClass());
        if (def != null) {
            if (HttpStatus.INTERNAL_SERVER_ERROR.equals(def) && e instanceof CustomRuntimeException) {
                return HttpStatus.BAD_REQUEST;
            }
            return def;
        }
        return e instanceof CustomRuntimeException ? HttpStatus.BAD_REQUEST : HttpStatus.INTERNAL_SERVER_ERROR;
    }

    // Returns the status of the nearest class in the hierarchy, checking the thrown class first.
    // For an IllegalArgumentException with only java.lang.RuntimeException mapped, the second step
    // finds the entry. Interfaces are never consulted, and Object is excluded, so it cannot act as
    // a catch-all key. Returns null for a null or empty map.
    private HttpStatus lookupStatus(Map<String, HttpStatus> definitions, Class<?> clazz) {
        if (definitions == null || definitions.isEmpty()) {
            return null;
        }
        Class<?> current = clazz;
        while (current != null && current != Object.class) {
            HttpStatus status = definitions.get(current.getName());
            if (status != null) {
                return status;
            }
            current = current.getSuperclass();
        }
        return null;
    }

    // The trace id is added only to Result bodies; when the builder returns the raw attribute map,
    // it is passed through untouched.
    private Object buildErrorBody(ApplicationProperties.Response responseConfig, Map<String, Object> errorAttributes) {
        Object body = bodyBuilder.build(responseConfig, errorAttributes);
        if (body instanceof Result) {
            String requestId = RequestIdUtils.getRequestId();
            if (StringUtils.hasText(requestId)) {
                ((Result) body).setTraceId(requestId);
            }
        }
        return body;
    }

    // ErrorAttributes works on a WebRequest, so the servlet request is wrapped first.
    private Map<String, Object> getErrorAttributes(HttpServletRequest request, ErrorAttributeOptions options) {
        WebRequest requestAttributes = new ServletWebRequest(request);
        return this.errorAttributes.getErrorAttributes(requestAttributes, options);
    }
}
