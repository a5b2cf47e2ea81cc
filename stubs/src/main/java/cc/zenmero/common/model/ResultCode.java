// Stand-in for the result codes of cc.zenmero.common (the real library cannot be had).
package cc.zenmero.common.model;

public enum ResultCode {
    SUCCESS("0", "ok");

    private final String code;
    private final String message;

    ResultCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
