/*
 * Default attribute names for response bodies, plus the default not-found message.
 * usingDefaultAttributeNames compares the configured success, code, message, data and requestId
 * names against five of these to choose Result output.
 */
package cc.zenmero.boot.springmvc;

public interface ResponseConstants {

    String CODE = "code";
    String MESSAGE = "message";
    String DATA = "data";
    String ERRORS = "errors";
    String ERROR_NUMBER = "errorNumber";
    String ERROR = "error";
    String PATH = "path";
    String REQUEST_ID = "requestId";
    String SUCCESS = "success";
    String TIMESTAMP = "timestamp";
    String EXCEPTION = "exception";
    String TRACE = "trace";
    String STATUS = "status";
    String ELAPSED = "elapsed";
    String DEFAULT_NOT_FOUND_MESSAGE_ERROR = "No message available";
}
