/*
 * Writes one multi-line error log entry for each handled error, unless the exception is a
 * ValidationRuntimeException. The entry is built from the gathered error attributes, the session
 * id and the current user of the request's session. Every field except the session and the user is
 * read under the attribute name configured in the response settings.
 */
package cc.zenmero.boot.springmvc.exception;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;
import cc.zenmero.boot.springmvc.ResponseConstants;
import cc.zenmero.boot.util.UserUtil;
import cc.zenmero.common.exception.ValidationRuntimeException;
import cc.zenmero.common.util.web.RequestIdUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class LoggerExceptionHandler implements ExceptionHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerExceptionHandler.class);
    /**
     * Matched by exact string against the exception attribute, so subclasses of
     * ValidationRuntimeException are still logged.
     */
    private static final List<String> IGNORE_EXCEPTIONS = Arrays.asList(ValidationRuntimeException.class.getCanonicalName());

    @Override
    public void handle(ApplicationProperties.Response responseConfig, Map<String, Object> errorAttributes, HttpServletRequest request, HttpServletResponse response) {
        String exception = (String) errorAttributes.get(ResponseConstants.EXCEPTION);
        // Nothing is logged when the value under the fixed ResponseConstants.EXCEPTION key is
        // absent or blank, or when it equals an ignored name.
        if (StringUtils.hasText(exception) && !IGNORE_EXCEPTIONS.contains(exception)) {
            StringBuffer stringBuffer = new StringBuffer(100);
            stringBuffer.append("\n=======================================================================================").append("\n");
            stringBuffer.append("requestId:").append(errorAttributes.get(responseConfig.getRequestIdAttr())).append("\n");
            stringBuffer.append("sessionId:").append(RequestIdUtils.getSessionId()).append("\n");
            stringBuffer.append("path:").append(errorAttributes.get(responseConfig.getPathAttr())).append("\n");
            // getSession() creates a session when the request has none yet.
            stringBuffer.append("user:").append(UserUtil.getCurrentUserId(request.getSession())).append("\n");
            stringBuffer.append("exception:").append(errorAttributes.get(responseConfig.getExceptionAttr())).append("\n");
            stringBuffer.append("code:").append(errorAttributes.get(responseConfig.getCodeAttr())).append("\n");
            stringBuffer.append("message:").append(errorAttributes.get(responseConfig.getMessageAttr())).append("\n");
            // The timestamp attribute must hold a Long; a null or a value of another type throws
            // here. A new SimpleDateFormat is made on each call because instances of that class
            // are not thread-safe.
            stringBuffer.append("time:").append(new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS").format(new Date((Long) errorAttributes.get(responseConfig.getTimestampAttr())))).append("\n");
            stringBuffer.append("trace:").append(errorAttributes.get(responseConfig.getTraceAttr()));
            LOGGER.error(stringBuffer.toString());
        }

    }
}
