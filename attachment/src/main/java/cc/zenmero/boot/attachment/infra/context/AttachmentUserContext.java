/*
 * Supplies the current username and tenant ID for attachments; both default to null unless an
 * implementation overrides them.
 */
package cc.zenmero.boot.attachment.infra.context;

public interface AttachmentUserContext {
    default String getUsername() {
        return null;
    }

    default String getTenantId() {
        return null;
    }
}
