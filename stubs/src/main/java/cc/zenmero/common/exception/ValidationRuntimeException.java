// Stand-in for the validation exception of cc.zenmero.common (the real library cannot be had).
package cc.zenmero.common.exception;

public class ValidationRuntimeException extends CustomRuntimeException {

    public ValidationRuntimeException(String message) {
        super(message);
    }
}
