/*
 * Defines the callback that receives the merged response settings, the gathered error attributes
 * and the servlet request and response for one error.
 */
package cc.zenmero.boot.springmvc.exception;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ExceptionHandler {

    void handle(ApplicationProperties.Response responseConfig, Map<String, Object> errorAttributes, HttpServletRequest request, HttpServletResponse response);
}
