/*
 * Holds one immutable reference, which may be null, and exposes it only through getResponse.
 */
package cc.zenmero.boot.model;

/**
 * 包装返回值：被包装的对象原样输出，不再套用响应模板
 */
public class ResponseWrapper {

    private final Object response;

    public ResponseWrapper(Object response) {
        this.response = response;
    }

    public Object getResponse() {
        return response;
    }
}
