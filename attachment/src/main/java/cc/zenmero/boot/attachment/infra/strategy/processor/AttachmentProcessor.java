/*
 * Hooks around an upload, all optional through empty defaults; the chain runs processors by
 * ascending order, so a lower value runs earlier.
 */
package cc.zenmero.boot.attachment.infra.strategy.processor;

import cc.zenmero.boot.attachment.domain.entity.AttachmentEntity;
import cc.zenmero.boot.attachment.model.UploadContext;

public interface AttachmentProcessor {
    default void beforeUpload(UploadContext context) {
    }

    default void afterUpload(AttachmentEntity entity, UploadContext context) {
    }

    default int getOrder() {
        return 0;
    }
}
