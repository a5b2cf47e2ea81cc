// Stand-in for the request id helper of cc.zenmero.common (the real library cannot be had).
// The ids are attributes of the current request, so they never carry over to the next request on the same thread.
package cc.zenmero.common.util.web;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import cc.zenmero.common.id.IdUtils;

public final class RequestIdUtils {

    public static final String REQUEST_ID_HEADER = "X-Request-Id";
    private static final String REQUEST_ID = RequestIdUtils.class.getName() + ".REQUEST_ID";
    private static final String SESSION_ID = RequestIdUtils.class.getName() + ".SESSION_ID";

    private RequestIdUtils() {
    }

    public static String getRequestId() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : (String) attributes.getAttribute(REQUEST_ID, RequestAttributes.SCOPE_REQUEST);
    }

    /**
     * Takes the request's X-Request-Id header, else a new id.
     */
    public static void setRequestId(HttpServletRequest request) {
        String requestId = request.getHeader(REQUEST_ID_HEADER);
        request.setAttribute(REQUEST_ID, requestId == null || requestId.isEmpty() ? IdUtils.randomUUID32() : requestId);
    }

    /**
     * The session id set for this request, else the request's sessionId cookie.
     */
    public static String getSessionId() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            return null;
        }
        String sessionId = (String) attributes.getAttribute(SESSION_ID, RequestAttributes.SCOPE_REQUEST);
        if (sessionId == null && attributes instanceof ServletRequestAttributes) {
            sessionId = CookieUtils.getCookie("sessionId", ((ServletRequestAttributes) attributes).getRequest());
        }
        return sessionId;
    }

    /**
     * Gives the current request a new session id.
     */
    public static void setSessionId() {
        RequestContextHolder.currentRequestAttributes().setAttribute(SESSION_ID, IdUtils.randomUUID32(), RequestAttributes.SCOPE_REQUEST);
    }
}
