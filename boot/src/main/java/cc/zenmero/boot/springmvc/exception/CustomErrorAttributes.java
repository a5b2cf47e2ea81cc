/*
 * Builds the body of error responses and records which exception caused them. As the first
 * HandlerExceptionResolver, resolveException may rebuild a RuntimeException whose message names an
 * exception class, stores the result on the request and returns null so other handling continues.
 * getErrorAttributes later reads that exception through getError, falling back to the container's
 * one. It picks the merged per-request config or the global one and fills a map, keyed by that
 * config's attribute names, with timestamp, ids, status, details, path and success=false.
 */
package cc.zenmero.boot.springmvc.exception;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;
import cc.zenmero.boot.model.ErrorResponseAttributeMap;
import cc.zenmero.boot.springmvc.ResponseConfigHolder;
import cc.zenmero.boot.springmvc.ResponseConstants;
import cc.zenmero.common.exception.CustomRuntimeException;
import cc.zenmero.common.exception.ValidationRuntimeException;
import cc.zenmero.common.util.web.RequestIdUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.context.MessageSource;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

public class CustomErrorAttributes implements ErrorAttributes, HandlerExceptionResolver, Ordered {

    /**
     * Request-scoped key for the recorded exception; getError reads it before the container's own
     * exception attribute.
     */
    private static final String ERROR_ATTRIBUTE =
            CustomErrorAttributes.class.getName() + ".ERROR";

    /**
     * When true, the fully qualified class name of the error goes under the exception key.
     */
    private final boolean includeException;
    private final MessageSource messageSource;

    private final ApplicationProperties.Response systemResponseConfig;

    public CustomErrorAttributes(boolean includeException, ApplicationProperties applicationProperties,
                                 MessageSource messageSource) {
        this.includeException = includeException;
        this.systemResponseConfig = applicationProperties.getResponse();
        this.messageSource = messageSource;
    }

    @Override
    public int getOrder() {
        // Highest precedence puts this resolver ahead of Spring's own resolvers, so the exception
        // is recorded before any of them handles it.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    public ModelAndView resolveException(HttpServletRequest request,
                                         HttpServletResponse response, Object handler, Exception ex) {
        Exception resolvedException = ex;
        if (!(resolvedException instanceof CustomRuntimeException) && resolvedException instanceof RuntimeException) {
            String message = resolvedException.getMessage();
            if (message != null) {
                // A message whose first line reads className:text is turned back into the named
                // exception type. Example:
                // "cc.zenmero.common.exception.CustomRuntimeException:Order missing\n..." stores a
                // new CustomRuntimeException("Order missing"). With no newline, or one at index 0,
                // the exception is kept as is.
                int line = message.indexOf("\n");
                if (line > 0) {
                    String msgstr = message.substring(0, line);
                    // split cuts at every colon, so only the text between the first and second
                    // colon reaches the new exception; "A:b:c" gives "b".
                    String[] msgs = msgstr.split(":");
                    if (msgs.length > 1) {
                        String exception = msgs[0];
                        if (exception.equals(ValidationRuntimeException.class.getName())) {
                            resolvedException = new ValidationRuntimeException(msgs[1]);
                        } else if (exception.equals(CustomRuntimeException.class.getName())) {
                            resolvedException = new CustomRuntimeException(msgs[1]);
                        } else if (exception.startsWith("cc.zenmero.common.exception")) {
                            // Any other name starting with the cc.zenmero.common.exception prefix
                            // becomes a ValidationRuntimeException; names outside that prefix
                            // leave the original exception in place.
                            resolvedException = new ValidationRuntimeException(msgs[1]);
                        }
                    }
                }
            }
        }
        storeErrorAttributes(request, resolvedException);
        // Returning null leaves the exception unresolved, so later resolvers and the container's
        // error dispatch still run; this resolver only records the exception.
        return null;
    }

    private void storeErrorAttributes(HttpServletRequest request, Exception ex) {
        request.setAttribute(ERROR_ATTRIBUTE, ex);
    }


    /**
     * Add status from RequestAttributes if missing
     *
     * @param errorAttributes the error attributes.
     * @param requestAttributes the request attributes
     */
    private void addStatus(ApplicationProperties.Response responseConfig, Map<String, Object> errorAttributes,
                           RequestAttributes requestAttributes) {
        // The status is the code the container set for the error dispatch. Without it, status 999
        // and error "None" are written, and getErrorAttributes checks for that "None" later.
        Integer status = getAttribute(requestAttributes, RequestDispatcher.ERROR_STATUS_CODE);
        if (status == null) {
            errorAttributes.put(responseConfig.getStatusAttr(), 999);
            errorAttributes.put(responseConfig.getErrorAttr(), "None");
            return;
        }
        errorAttributes.put(responseConfig.getStatusAttr(), status);
        // HttpStatus.valueOf throws IllegalArgumentException for a code outside the enum; the
        // error key then takes whatever is under the message key.
        try {
            errorAttributes.put(responseConfig.getErrorAttr(), HttpStatus.valueOf(status).getReasonPhrase());
        }
        catch (Exception ex) {
            // Unable to obtain a reason
            errorAttributes.put(responseConfig.getErrorAttr(), errorAttributes.get(responseConfig.getMessageAttr()));
        }
    }

    private void addErrorDetails(ApplicationProperties.Response responseConfig, Map<String, Object> errorAttributes,
                                 WebRequest webRequest, boolean includeStackTrace) {
        Throwable error = getError(webRequest);
        if (error != null) {
            // Unwraps nested ServletExceptions down to the first cause that is not one, so the
            // reported class, code and message come from the underlying error.
            while (error instanceof ServletException && error.getCause() != null) {
                error = ((ServletException) error).getCause();
            }
            if (this.includeException) {
                errorAttributes.put(responseConfig.getExceptionAttr(), error.getClass().getName());
            }
            if (error instanceof CustomRuntimeException) {
                // A CustomRuntimeException supplies its own code and a localized message, which is
                // also the single entry of the errors list.
                CustomRuntimeException err = (CustomRuntimeException) error;
                errorAttributes.put(responseConfig.getCodeAttr(), err.getCode());
                String message = resolveMessage(err, webRequest.getLocale());
                errorAttributes.put(responseConfig.getMessageAttr(), message);
                errorAttributes.put(responseConfig.getErrorsAttr(), Arrays.asList(message));
                errorAttributes.put(responseConfig.getErrorNumberAttr(), 1);
            }
            else if (error instanceof IllegalArgumentException) {
                // An IllegalArgumentException maps to code "400" (a String), with its raw message
                // as the single error.
                errorAttributes.put(responseConfig.getCodeAttr(), "400");
                errorAttributes.put(responseConfig.getMessageAttr(), error.getMessage());
                errorAttributes.put(responseConfig.getErrorsAttr(), Arrays.asList(error.getMessage()));
                errorAttributes.put(responseConfig.getErrorNumberAttr(), 1);
            }
            else {
                addErrorMessage(responseConfig, errorAttributes, error, webRequest.getLocale());
            }
            // A stack trace is added only when the options ask for one, and never for validation
            // failures.
            if (includeStackTrace && !(error instanceof ValidationRuntimeException)) {
                addStackTrace(responseConfig, errorAttributes, error);
            }
        }
        Object message = getAttribute(webRequest, RequestDispatcher.ERROR_MESSAGE);
        // A non-empty container error message replaces any message set above. When that message is
        // empty and no message exists yet, DEFAULT_NOT_FOUND_MESSAGE_ERROR is used. A
        // BindingResult error keeps its own message either way. With no recorded error, error is
        // null, the instanceof test is false, and the message is still filled.
        if ((!StringUtils.isEmpty(message) || errorAttributes.get(responseConfig.getMessageAttr()) == null)
                && !(error instanceof BindingResult)) {
            errorAttributes.put(responseConfig.getMessageAttr(),
                    StringUtils.isEmpty(message) ? ResponseConstants.DEFAULT_NOT_FOUND_MESSAGE_ERROR : message);
        }
    }

    private String resolveMessage(CustomRuntimeException err,
                                  Locale locale) {
        // The exception's code serves as the message key and its message as the default text. A
        // null source, a null code or any lookup failure yields the raw message.
        if (this.messageSource != null && err.getCode() != null) {
            try {
                return this.messageSource.getMessage(err.getCode(), err.getArgs(),
                        err.getMessage(), locale);
            } catch (Exception e) {
                return err.getMessage();
            }
        }
        return err.getMessage();
    }

    /**
     * Adds a message to the given errorAttributes from the {@link BindingResult}
     * associated with the exception, if any.
     *
     * @param errorAttributes the error attributes
     * @param error the error
     */
    private void addErrorMessage(ApplicationProperties.Response responseConfig, Map<String, Object> errorAttributes, Throwable error, Locale locale) {
        // A plain exception keeps its raw message, which may be null. With field errors, each
        // ObjectError is resolved through messageSource with its default message as fallback. Two
        // errors "must not be null" and "size must be between 1 and 5" give errorNumber 2, code
        // "400", and the two joined by a newline as the message.
        BindingResult result = extractBindingResult(error);
        if (result == null) {
            errorAttributes.put(responseConfig.getMessageAttr(), error.getMessage());
            return;
        }
        if (result.getErrorCount() > 0) {
            List<String> errors = result.getAllErrors().stream()
                    .map(objectError -> messageSource.getMessage(objectError.getCode(), objectError.getArguments(), objectError.getDefaultMessage(), locale))
                    .collect(Collectors.toList());
            errorAttributes.put(responseConfig.getErrorsAttr(), errors);
            errorAttributes.put(responseConfig.getErrorNumberAttr(), errors.size());
            errorAttributes.put(responseConfig.getCodeAttr(), "400");
            errorAttributes.put(responseConfig.getMessageAttr(), String.join("\n", errors));
        }
        else {
            // A binding result with zero errors sets only this message; errors and error number
            // stay unset, so getErrorAttributes fills them from the error key.
            errorAttributes.put(responseConfig.getMessageAttr(), "No errors");
        }
    }

    /**
     * Extract the {@link BindingResult} from the exception.
     *
     * @param error the source error
     *
     * @return the {@link BindingResult} or {@code null}
     */
    private BindingResult extractBindingResult(Throwable error) {
        // BindException and other BindingResult implementations are used directly;
        // MethodArgumentNotValidException exposes its result through getBindingResult.
        if (error instanceof BindingResult) {
            return (BindingResult) error;
        }
        if (error instanceof MethodArgumentNotValidException) {
            return ((MethodArgumentNotValidException) error).getBindingResult();
        }
        return null;
    }

    /**
     * Adds the stack trace from the {@link Throwable} to the given errorAttributes.
     *
     * @param errorAttributes the error attributes
     * @param error the error
     */
    private void addStackTrace(ApplicationProperties.Response responseConfig, Map<String, Object> errorAttributes, Throwable error) {
        StringWriter stackTrace = new StringWriter();
        error.printStackTrace(new PrintWriter(stackTrace));
        stackTrace.flush();
        errorAttributes.put(responseConfig.getTraceAttr(), stackTrace.toString());
    }

    private void addPath(ApplicationProperties.Response responseConfig, Map<String, Object> errorAttributes, RequestAttributes requestAttributes) {
        // The original URI comes from the error dispatch attribute. Outside an error dispatch, the
        // current request URI of a ServletWebRequest is used; with neither, no path key is added.
        String path = getAttribute(requestAttributes, RequestDispatcher.ERROR_REQUEST_URI);
        if (path == null && requestAttributes instanceof ServletWebRequest) {
            path = ((ServletWebRequest) requestAttributes).getRequest().getRequestURI();
        }
        if (path != null) {
            errorAttributes.put(responseConfig.getPathAttr(), path);
        }
    }

    @Override
    public Throwable getError(WebRequest requestAttributes) {
        // The exception recorded by resolveException, possibly rebuilt there, takes priority over
        // the container's javax.servlet.error.exception attribute. ExceptionInternalRestController
        // rethrows whatever this returns.
        Throwable exception = getAttribute(requestAttributes, ERROR_ATTRIBUTE);
        if (exception == null) {
            exception = getAttribute(requestAttributes,
                    RequestDispatcher.ERROR_EXCEPTION);
        }
        return exception;
    }

    @SuppressWarnings("unchecked")
    private <T> T getAttribute(RequestAttributes requestAttributes, String name) {
        return (T) requestAttributes.getAttribute(name, RequestAttributes.SCOPE_REQUEST);
    }

    @Override
    public Map<String, Object> getErrorAttributes(WebRequest webRequest, ErrorAttributeOptions options) {
        boolean includeStackTrace = options.isIncluded(ErrorAttributeOptions.Include.STACK_TRACE);
        // Uses the config merged during this request when one exists, otherwise the global
        // response properties.
        ApplicationProperties.Response responseConfig = ResponseConfigHolder.getMergedResponseConfig();
        if (responseConfig == null) {
            responseConfig = systemResponseConfig;
        }
        Map<String, Object> errorAttributes = new ErrorResponseAttributeMap<>();
        // 添加时间戳
        errorAttributes.put(responseConfig.getTimestampAttr(), System.currentTimeMillis());
        // 添加sessionId
        errorAttributes.put("sessionId", RequestIdUtils.getSessionId());
        // 添加RequestId
        errorAttributes.put(responseConfig.getRequestIdAttr(), RequestIdUtils.getRequestId());
        // 错误状态处理
        addStatus(responseConfig, errorAttributes, webRequest);
        // 添加错误处理的详情
        addErrorDetails(responseConfig, errorAttributes, webRequest, includeStackTrace);
        // 添加url到返回实体中
        addPath(responseConfig, errorAttributes, webRequest);

        Object errorNum = errorAttributes.get(responseConfig.getErrorNumberAttr());
        Object error = errorAttributes.get(responseConfig.getErrorAttr());
        Object msg = errorAttributes.get(responseConfig.getMessageAttr());

        // 添加如果错误信息集合没有,则使用Error
        if (errorNum == null && error != null) {
            // No branch in addErrorDetails set the error count, so the error value becomes the
            // only error. Example: a 404 with no exception and an empty container message gives
            // errorNumber 1 and errors ["Not Found"]. The default message is then replaced by "Not
            // Found".
            errorAttributes.put(responseConfig.getErrorNumberAttr(), 1);
            errorAttributes.put(responseConfig.getErrorsAttr(), Arrays.asList(error));
            if (msg == null || ResponseConstants.DEFAULT_NOT_FOUND_MESSAGE_ERROR.equals(msg)) {
                errorAttributes.put(responseConfig.getMessageAttr(), error);
            }
            // "None" marks a missing status, and the errors list then carries the message instead.
            // For example, a message "boom" gives ["boom"], while a default message becomes "None"
            // above and gives ["None"].
            if ("None".equals(error)) {
                errorAttributes.put(responseConfig.getErrorsAttr(),
                        Arrays.asList(errorAttributes.get(responseConfig.getMessageAttr())));
            }
        }
        // success is always false here, overwriting any earlier value under that key.
        errorAttributes.put(responseConfig.getSuccessAttr(), false);
        return errorAttributes;
    }

}
