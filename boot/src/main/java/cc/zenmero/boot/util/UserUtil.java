/*
 * Reads the signed-in user's ID from the HTTP session attribute "_user".
 */
package cc.zenmero.boot.util;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

public final class UserUtil implements Serializable {

	private static final long serialVersionUID = 4589779206105904878L;

	/**
	 * USER KEY
	 */
	public static final String USER_KEY = "_user";

	/**
	 * 得到session中在线的用户ID
	 */
	public static final Long getCurrentUserId(HttpSession session) {
		// Returns null when the attribute is absent.
		return (Long) session.getAttribute(USER_KEY);
	}
}
