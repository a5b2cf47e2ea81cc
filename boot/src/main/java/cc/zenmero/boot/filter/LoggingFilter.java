/*
 * A servlet filter, run once per request, that handles requests not naming a static asset. For
 * those it makes sure a session id and a request id exist, optionally puts both into the SLF4J
 * MDC, and logs one access line. The session id comes from the "sessionId" cookie; otherwise it
 * comes from RequestIdUtils, which is told to create one if it holds none, and the id is then
 * written back as a cookie. MDC entries are removed in a finally block after the rest of the
 * chain, so they cover downstream logging and are not left on the thread afterwards.
 */
package cc.zenmero.boot.filter;

import cc.zenmero.boot.utils.IPUtils;
import cc.zenmero.common.util.web.CookieUtils;
import cc.zenmero.common.util.web.RequestIdUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 请求头信息记录，sessionId，requestId实现
 */
public class LoggingFilter extends OncePerRequestFilter {
    private static final Logger logger = LoggerFactory.getLogger(LoggingFilter.class);
    /**
     * This is a public, mutable, comma-separated list matched against the URI's extension after
     * lower-casing it. For example, "/img/a.PNG" gives "png", so that request is not logged,
     * though the chain still runs for it.
     */
    public static String IGNORE_SUFFIX = "jpg,jpeg,js,css,png,bmp,gif,ico,mp3,mp4,svg,woff2,ttf";
    private boolean enableMdc;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String uri = request.getRequestURI();
        String extension = FilenameUtils.getExtension(uri);
        // The list is parsed on every request, so a change to IGNORE_SUFFIX takes effect at once.
        // A URI with no extension, such as "/users/1", is always logged.
        if (StringUtils.isEmpty(extension) || !StringUtils.commaDelimitedListToSet(IGNORE_SUFFIX).contains(extension.toLowerCase())) {
            String referer = request.getHeader("referer");
            String userAgent = request.getHeader("User-Agent");

            String sessionId = CookieUtils.getCookie("sessionId", request);
            if (StringUtils.isEmpty(sessionId)) {
                sessionId = RequestIdUtils.getSessionId();
                // A new id is created only when RequestIdUtils holds none, so an id already set
                // earlier on this thread is reused.
                if (StringUtils.isEmpty(sessionId))
                    RequestIdUtils.setSessionId();
                sessionId = RequestIdUtils.getSessionId();
                // The cookie is scoped to path "/" and to the request's server name, so later
                // requests from the same client send it back.
                CookieUtils.addCookieInMermory("sessionId", sessionId, "/", request.getServerName(), response);
            }
            // The request id is set from the request only once; one already present on the thread
            // is kept.
            if (StringUtils.isEmpty(RequestIdUtils.getRequestId())) {
                RequestIdUtils.setRequestId(request);
            }
            if (enableMdc) {
                MDC.put("sessionId", sessionId);
                MDC.put("requestId", RequestIdUtils.getRequestId());
            }

            logger.info("access info :{} \"{} {}\" {} \"{}\" {} {} \"{}\""
                    , IPUtils.getIpAddr(request)
                    , request.getMethod()
                    , request.getRequestURL()
                    , request.getProtocol()
                    , referer == null ? "" : referer
                    , sessionId
                    , RequestIdUtils.getRequestId()
                    , userAgent == null ? "" : userAgent);
        }

        // The finally block runs even when a later filter or the handler throws, so the MDC keys
        // are always cleared when MDC is enabled.
        try {
            filterChain.doFilter(request, response);
        } finally {
            if (enableMdc) {
                MDC.remove("sessionId");
                MDC.remove("requestId");
            }
        }
    }

    public boolean isEnableMdc() {
        return enableMdc;
    }

    public void setEnableMdc(boolean enableMdc) {
        this.enableMdc = enableMdc;
    }

}
