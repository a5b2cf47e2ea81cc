// Stand-in for the security error contract of cc.zenmero.common (the real library cannot be had).
package cc.zenmero.common.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes an authentication or authorization failure as the application's error body.
 */
public interface SecurityErrorWriter {

    void write(HttpServletRequest request, HttpServletResponse response, int status, String message) throws IOException;
}
