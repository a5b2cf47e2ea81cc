package cc.zenmero.boot.attachment.infra.strategy.upload;

import cc.zenmero.boot.attachment.model.AttachmentUploadRequest;
import cc.zenmero.boot.attachment.model.AttachmentUploadResult;
import cc.zenmero.boot.attachment.model.UploadContext;

/**
 * 附件上传策略接口。
 * <p>不同的文件类型（如图片、PDF、视频）可以实现不同的上传逻辑。
 */
public interface AttachmentUploadStrategy {

    /**
     * 执行上传。
     *
     * @param request 上传请求
     * @param context 上传上下文
     * @return 上传结果
     */
    AttachmentUploadResult upload(AttachmentUploadRequest request, UploadContext context);

    /**
     * 判断该策略是否支持当前上下文。
     *
     * @param context 上传上下文
     * @return 是否支持
     */
    boolean supports(UploadContext context);
}
