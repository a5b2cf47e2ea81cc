/*
 * Uploads images after shrinking them: reads the bytes, records the original width and height,
 * re-encodes at 80% scale with output quality 0.9, then passes the new bytes to the default
 * strategy's uploadBytes and adds the dimensions to its result. Bytes ImageIO cannot decode are
 * stored unchanged with null width and height.
 */
package cc.zenmero.boot.attachment.infra.strategy.upload;

import cc.zenmero.boot.attachment.exception.AttachmentException;
import cc.zenmero.boot.attachment.model.AttachmentUploadRequest;
import cc.zenmero.boot.attachment.model.AttachmentUploadResult;
import cc.zenmero.boot.attachment.model.UploadContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.springframework.util.StringUtils;

/**
 * 图片上传策略。
 * <p>在默认上传基础上增加图片处理逻辑（压缩、解析尺寸）。
 */
public class ImageUploadStrategy implements AttachmentUploadStrategy {

    private final DefaultUploadStrategy defaultUploadStrategy;

    public ImageUploadStrategy(DefaultUploadStrategy defaultUploadStrategy) {
        this.defaultUploadStrategy = defaultUploadStrategy;
    }

    @Override
    public AttachmentUploadResult upload(AttachmentUploadRequest request, UploadContext context) {
        try {
            // 1. 读取原图
            byte[] bytes = request.getFile().getBytes();
            
            // 2. 解析原图尺寸
            BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(bytes));
            // ImageIO.read returns null when no installed reader recognises the data, so the
            // dimensions become null instead of failing.
            Integer w = originalImage != null ? originalImage.getWidth() : null;
            Integer h = originalImage != null ? originalImage.getHeight() : null;

            // 3. 压缩处理：尺寸缩小到 80%，质量 0.9（无法解析的图片原样存储）
            byte[] processedBytes = bytes;
            if (originalImage != null) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // A fresh stream is needed because the first decode consumed its own. Example: a
                // 1000×600 image is stored as 800×480, while the result still reports 1000 and
                // 600.
                Thumbnails.of(new ByteArrayInputStream(bytes))
                        .scale(0.8)
                        .outputQuality(0.9)
                        .toOutputStream(os);
                processedBytes = os.toByteArray();
            }

            // 4. 委托给默认策略进行上传（使用处理后的字节流）
            AttachmentUploadResult result = defaultUploadStrategy.uploadBytes(processedBytes, context);
            
            // 5. 补充元数据
            result.setWidth(w);
            result.setHeight(h);
            
            return result;
        } catch (Exception e) {
            // This also catches the UPLOAD_FAIL exception thrown by the default strategy, so
            // callers see every failure here as IMAGE_PROCESS_FAIL.
            throw new AttachmentException("IMAGE_PROCESS_FAIL", "图片处理失败", e);
        }
    }

    @Override
    public boolean supports(UploadContext context) {
        // hasText rejects null or blank mime types before startsWith runs; the check is
        // case-sensitive, so "image/png" matches and "Image/PNG" does not.
        return StringUtils.hasText(context.getMimeType()) && context.getMimeType().startsWith("image/");
    }
}
