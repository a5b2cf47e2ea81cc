// Stand-in for the business exception of cc.zenmero.common (the real library cannot be had).
package cc.zenmero.common.exception;

public class CustomRuntimeException extends RuntimeException {

    private final String code;
    private final Object[] args;

    public CustomRuntimeException(String message) {
        this(null, message, (Throwable) null);
    }

    public CustomRuntimeException(String code, String message) {
        this(code, message, (Throwable) null);
    }

    public CustomRuntimeException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.args = new Object[0];
    }

    public String getCode() {
        return code;
    }

    /**
     * Arguments of the message, for a MessageSource.
     */
    public Object[] getArgs() {
        return args;
    }
}
