/*
 * Handles AJAX error dispatches to /error by rethrowing the exception recorded for the request, so
 * it goes through Spring's handler exception resolution like any exception thrown by a controller.
 */
package cc.zenmero.boot.springmvc.controller;

import cc.zenmero.common.exception.CustomRuntimeException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.ServletWebRequest;

@RestController
public class ExceptionInternalRestController {

    private final ErrorAttributes errorAttributes;

    public ExceptionInternalRestController(ErrorAttributes errorAttributes) {
        this.errorAttributes = errorAttributes;
    }

    /**
     * Matches only when the X-Requested-With header equals XMLHttpRequest. When ErrorAttributes
     * has no recorded error, a CustomRuntimeException with a fixed message is thrown instead.
     */
    @RequestMapping(value = "/error", headers = "X-Requested-With=XMLHttpRequest")
    public void error(HttpServletRequest request) throws Throwable {
        Throwable exception = errorAttributes.getError(new ServletWebRequest(request));
        throw exception == null ? new CustomRuntimeException("未知错误") : exception;
    }
}
