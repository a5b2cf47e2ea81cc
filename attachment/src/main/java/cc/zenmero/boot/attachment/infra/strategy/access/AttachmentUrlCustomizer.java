/*
 * Contract for turning a stored attachment plus the caller's access context into the URL and
 * expiry handed back to clients.
 */
package cc.zenmero.boot.attachment.infra.strategy.access;

import cc.zenmero.boot.attachment.domain.entity.AttachmentEntity;
import cc.zenmero.boot.attachment.model.AccessContext;
import cc.zenmero.boot.attachment.model.AccessUrl;

public interface AttachmentUrlCustomizer {
    AccessUrl customize(AttachmentEntity entity, AccessContext context);
}
