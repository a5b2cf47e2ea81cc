/*
 * Lombok data holder; the API test sets either ids or uploadBatchKey together with refId and
 * refType.
 */
package cc.zenmero.boot.attachment.model;

import java.util.List;

import lombok.Data;

/**
 * 附件生效请求：按 ids 或 uploadBatchKey 将草稿绑定到业务
 */
@Data
public class AttachmentEffectRequest {
    private List<String> ids;
    private String uploadBatchKey;
    private String refId;
    private String refType;
    private String attachmentGroup;
    private String remark;
    private String alt;
    private String description;
    private String tags;
}
