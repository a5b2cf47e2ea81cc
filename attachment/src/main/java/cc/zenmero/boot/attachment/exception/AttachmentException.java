/*
 * Attachment business error: the code and message go to CustomRuntimeException, optionally with
 * the underlying cause.
 */
package cc.zenmero.boot.attachment.exception;

import cc.zenmero.common.exception.CustomRuntimeException;

/**
 * 附件业务异常，code 如 NOT_FOUND、INVALID_FILE、FILE_TOO_LARGE
 */
public class AttachmentException extends CustomRuntimeException {

    public AttachmentException(String code, String message) {
        super(code, message);
    }

    public AttachmentException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
