package cc.zenmero.boot.springmvc.controller;

import cc.zenmero.common.exception.CustomRuntimeException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExceptionInternalRestController {

    @RequestMapping(value = "/error", headers = "X-Requested-With=XMLHttpRequest")
    public void error(HttpServletRequest request) throws Exception {
        Exception exception = (Exception) request.getAttribute("exception");
        throw exception == null ? new CustomRuntimeException("未知错误") : exception;
    }
}
