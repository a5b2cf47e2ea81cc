// Stand-in for the cookie helper of cc.zenmero.common (the real library cannot be had).
package cc.zenmero.common.util.web;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class CookieUtils {

    private CookieUtils() {
    }

    /**
     * The value of the named cookie, or null.
     */
    public static String getCookie(String name, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Adds a cookie with no max-age: it lives as long as the browser session.
     */
    public static void addCookieInMermory(String name, String value, String path, String domain, HttpServletResponse response) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(path);
        if (domain != null) {
            cookie.setDomain(domain);
        }
        response.addCookie(cookie);
    }
}
