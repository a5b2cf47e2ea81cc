/*
 * Asks the file storage service for the attachment's URL by storage ID and file key. It adds an
 * expiry time only when the access context requests a positive lifetime in seconds.
 */
package cc.zenmero.boot.attachment.infra.strategy.access;

import cc.zenmero.boot.attachment.domain.entity.AttachmentEntity;
import cc.zenmero.boot.attachment.model.AccessContext;
import cc.zenmero.boot.attachment.model.AccessUrl;
import cc.zenmero.fs.service.FileStorageService;

public class DefaultAttachmentUrlCustomizer implements AttachmentUrlCustomizer {
    private final FileStorageService fileStorageService;

    public DefaultAttachmentUrlCustomizer(FileStorageService fileStorageService) {
        this.fileStorageService = fileStorageService;
    }

    @Override
    public AccessUrl customize(AttachmentEntity entity, AccessContext context) {
        // join blocks until the storage service resolves the URL, and a failure surfaces as an
        // unchecked exception.
        String url = fileStorageService.url(entity.getStorageId(), entity.getFileKey()).join();
        AccessUrl accessUrl = new AccessUrl();
        accessUrl.setUrl(url);
        
        if (context != null && context.getExpireSeconds() != null && context.getExpireSeconds() > 0) {
            // For 600 seconds this is now plus 600000 ms; the long literal keeps the product in
            // long arithmetic.
            accessUrl.setExpireAt(System.currentTimeMillis() + context.getExpireSeconds() * 1000L);
        }
        
        return accessUrl;
    }
}
