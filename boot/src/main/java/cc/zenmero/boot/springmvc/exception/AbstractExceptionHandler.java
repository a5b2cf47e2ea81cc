/*
 * Supplies subclasses with a default table from exception class name to HTTP status. The keys are
 * fully qualified names, not classes, and insertion order is kept, with the broad RuntimeException
 * entry placed last.
 */
package cc.zenmero.boot.springmvc.exception;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * 异常处理基类：按异常类名映射默认的 http-code
 */
public abstract class AbstractExceptionHandler {

    /**
     * 默认的异常类型与 http-code 映射（按异常类名），未命中时逐级查找父类
     */
    protected Map<String, HttpStatus> createDefaultExceptionMappingDefinitions() {
        // A LinkedHashMap keeps the entries in the order written, so anyone iterating the map
        // meets the specific exceptions before RuntimeException.
        Map<String, HttpStatus> m = new LinkedHashMap<>();
        // 405
        m.put(HttpRequestMethodNotSupportedException.class.getName(), HttpStatus.METHOD_NOT_ALLOWED);
        // 415
        m.put(HttpMediaTypeNotSupportedException.class.getName(), HttpStatus.UNSUPPORTED_MEDIA_TYPE);
        // 406
        m.put(HttpMediaTypeNotAcceptableException.class.getName(), HttpStatus.NOT_ACCEPTABLE);
        // 400: 请求参数缺失、不可读或校验失败
        m.put(ServletRequestBindingException.class.getName(), HttpStatus.BAD_REQUEST);
        m.put(MissingServletRequestPartException.class.getName(), HttpStatus.BAD_REQUEST);
        m.put(HttpMessageNotReadableException.class.getName(), HttpStatus.BAD_REQUEST);
        m.put(MethodArgumentNotValidException.class.getName(), HttpStatus.BAD_REQUEST);
        m.put(BindException.class.getName(), HttpStatus.BAD_REQUEST);
        m.put(TypeMismatchException.class.getName(), HttpStatus.BAD_REQUEST);
        // Keys match exact names. NumberFormatException, for example, has no key of its own and
        // gets 400 through its parent IllegalArgumentException, while unlisted runtime exceptions
        // fall to the 500 entry below.
        m.put(IllegalArgumentException.class.getName(), HttpStatus.BAD_REQUEST);
        // 404
        m.put(NoHandlerFoundException.class.getName(), HttpStatus.NOT_FOUND);
        // 500
        m.put(RuntimeException.class.getName(), HttpStatus.INTERNAL_SERVER_ERROR);
        // A new map is built on each call, so a subclass may add or replace entries without
        // affecting any other caller.
        return m;
    }
}
