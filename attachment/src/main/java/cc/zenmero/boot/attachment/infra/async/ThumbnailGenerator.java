/*
 * Builds a JPG thumbnail from uploaded image bytes on a separate executor thread, stores it
 * through the file storage service in the given storage, and records its URL and file key on the
 * attachment record. The caller passes the raw bytes and the record ID. The record is reloaded by
 * ID, so it must be committed and visible before the task runs; otherwise the thumbnail is stored
 * but never linked. Errors are logged, never returned.
 */
package cc.zenmero.boot.attachment.infra.async;

import cc.zenmero.boot.attachment.config.AttachmentProperties;
import cc.zenmero.boot.attachment.domain.repository.AttachmentRepository;
import cc.zenmero.fs.core.driver.UploadResult;
import cc.zenmero.fs.service.FileStorageService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ThumbnailGenerator {

    private static final Logger log = LoggerFactory.getLogger(ThumbnailGenerator.class);
    private final AttachmentRepository repository;
    private final FileStorageService fileStorageService;
    private final AttachmentProperties properties;

    public ThumbnailGenerator(AttachmentRepository repository,
                              FileStorageService fileStorageService,
                              AttachmentProperties properties) {
        this.repository = repository;
        this.fileStorageService = fileStorageService;
        this.properties = properties;
    }

    @Async("attachmentAsyncExecutor")
    @Transactional
    public void generateThumbnail(String storageId, byte[] bytes, String fileKey, String baseName, String entityId) {
        log.info("异步缩略图生成任务开始: fileKey={}, entityId={}", fileKey, entityId);
        try {
            // A non-positive configured size falls back to 300, so a setting of 0 gives a 300 by
            // 300 bounding box.
            int thumbSize = properties.getThumbnailSize() > 0 ? properties.getThumbnailSize() : 300;

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Thumbnailator keeps the aspect ratio by default, so a 1200x600 image fits into
            // 300x150.
            Thumbnails.of(new ByteArrayInputStream(bytes))
                    .size(thumbSize, thumbSize)
                    .outputFormat("jpg") // 统一生成缩略图格式为 JPG
                    .toOutputStream(out);

            byte[] thumbBytes = out.toByteArray();
            // For base name "photo" this yields "photo_thumb.jpg".
            String thumbOriginalName = baseName + "_thumb.jpg";

            // join blocks this worker thread until the upload finishes, and an upload failure
            // surfaces here as an exception caught below.
            UploadResult thumbResult = fileStorageService.put(storageId, thumbBytes, thumbOriginalName, null).join();

            // 更新入库实体
            repository.findById(entityId).ifPresent(entity -> {
                entity.setThumbUrl(thumbResult.getUrl());
                entity.setThumbFileKey(thumbResult.getFileKey());
                repository.save(entity);
                log.info("异步缩略图生成成功: entityId={}", entityId);
            });

        } catch (Exception e) {
            // The exception is caught and logged rather than rethrown, because a void async method
            // has no caller to receive it.
            log.error("异步缩略图生成失败: fileKey={}, entityId={}", fileKey, entityId, e);
        }
    }
}
