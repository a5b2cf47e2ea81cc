/*
 * Where an upload strategy put the file, and what it measured. size is a primitive, so it reads 0
 * if never set, unlike the nullable width and height.
 */
package cc.zenmero.boot.attachment.model;

import lombok.Data;

/**
 * 上传策略的结果
 */
@Data
public class AttachmentUploadResult {
    private String fileKey;
    private String url;
    private String thumbUrl;
    private String thumbFileKey;
    private Integer width;
    private Integer height;
    private long size;
    private String storageId;
}
