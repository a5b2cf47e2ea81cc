/*
 * Works out the client address of a servlet request from proxy headers, falling back to the socket
 * peer.
 */
package cc.zenmero.boot.utils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

public final class IPUtils {

    private IPUtils() {
    }

    /**
     * 客户端 IP：优先取 X-Forwarded-For 的第一个地址，其次 X-Real-IP，最后取连接的远端地址
     */
    public static String getIpAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.hasText(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        String realIp = request.getHeader("X-Real-IP");
        if (StringUtils.hasText(realIp)) {
            return realIp;
        }
        return request.getRemoteAddr();
    }
}
