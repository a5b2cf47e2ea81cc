/*
 * Uploads attachment bytes to persistent storage in four steps: choose a storage id from the
 * context, have the path strategy build a file key, push the bytes through the file storage
 * service, and wrap the outcome in an attachment result. upload reads the multipart bytes and
 * hands them to uploadBytes, which other strategies can call directly with bytes they have already
 * processed. supports answers true for every context, so this class acts as the fallback.
 */
package cc.zenmero.boot.attachment.infra.strategy.upload;

import cc.zenmero.boot.attachment.config.AttachmentProperties;
import cc.zenmero.boot.attachment.exception.AttachmentException;
import cc.zenmero.boot.attachment.infra.strategy.storage.StorageSelector;
import cc.zenmero.boot.attachment.model.AttachmentUploadRequest;
import cc.zenmero.boot.attachment.model.AttachmentUploadResult;
import cc.zenmero.boot.attachment.model.UploadContext;
import cc.zenmero.fs.core.driver.UploadOptions;
import cc.zenmero.fs.core.driver.UploadResult;
import cc.zenmero.fs.core.strategy.PathStrategy;
import cc.zenmero.fs.service.FileStorageService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认上传策略。
 * <p>负责将文件上传到持久化存储，包含生成路径、选择存储等逻辑。
 */
public class DefaultUploadStrategy implements AttachmentUploadStrategy {

    private static final Logger log = LoggerFactory.getLogger(DefaultUploadStrategy.class);

    private final FileStorageService fileStorageService;
    private final PathStrategy pathStrategy;
    private final AttachmentProperties properties;
    private final StorageSelector storageSelector;

    public DefaultUploadStrategy(FileStorageService fileStorageService, PathStrategy pathStrategy, AttachmentProperties properties, StorageSelector storageSelector) {
        this.fileStorageService = fileStorageService;
        this.pathStrategy = pathStrategy;
        this.properties = properties;
        this.storageSelector = storageSelector;
    }

    @Override
    public AttachmentUploadResult upload(AttachmentUploadRequest request, UploadContext context) {
        // Any failure, whether reading the file, selecting storage or storing, is logged with the
        // context's name, mime type and size and rethrown as an UPLOAD_FAIL attachment exception.
        try {
            byte[] bytes = request.getFile().getBytes();
            return uploadBytes(bytes, context);
        } catch (Exception e) {
            log.warn("附件上传失败: name={}, mime={}, size={}", context.getOriginalName(), context.getMimeType(), context.getSize(), e);
            throw new AttachmentException("UPLOAD_FAIL", "上传失败", e);
        }
    }

    /**
     * 直接通过字节流上传。
     *
     * @param bytes   文件字节流
     * @param context 上传上下文
     * @return 上传结果
     */
    public AttachmentUploadResult uploadBytes(byte[] bytes, UploadContext context) {
        // 1. 选择存储
        String storageId = storageSelector.select(context);

        // 2. 生成路径
        Map<String, Object> pathContext = new HashMap<>(context.getExtras());
        // The extras go to the path strategy as a new HashMap copy, so entries it adds or changes
        // do not reach the context's own extras map.
        String fileKey = pathStrategy.generate(context.getOriginalName(), context.getMimeType(), context.getSize(), pathContext);
        
        // 3. 构建上传选项
        UploadOptions options = UploadOptions.builder()
                .fileKey(fileKey)
                .contentType(context.getMimeType())
                .build();

        // 4. 执行上传
        UploadResult uploadResult = fileStorageService.put(storageId, bytes, context.getOriginalName(), null, options).join();

        // 5. 构建结果
        AttachmentUploadResult result = new AttachmentUploadResult();
        // put was waited on with join above, so this method blocks until storage finishes. The key
        // recorded is the one the storage result reports, not the locally generated fileKey.
        result.setFileKey(uploadResult.getFileKey());
        result.setUrl(uploadResult.getUrl());
        // Size is the length of the bytes actually stored; for the image strategy that is the
        // compressed size, which can differ from context.getSize().
        result.setSize(bytes.length);
        result.setStorageId(storageId);
        
        return result;
    }

    /**
     * In a first-match lookup such as the rule engine's, this strategy must come after the
     * specific ones or it will take every upload.
     */
    @Override
    public boolean supports(UploadContext context) {
        // 默认策略作为兜底，总是支持
        return true;
    }
}
