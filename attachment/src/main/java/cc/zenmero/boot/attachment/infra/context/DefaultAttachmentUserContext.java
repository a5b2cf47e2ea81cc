/*
 * Keeps the interface defaults, so username and tenant ID are always null.
 */
package cc.zenmero.boot.attachment.infra.context;

public class DefaultAttachmentUserContext implements AttachmentUserContext {
    // 默认实现
}
