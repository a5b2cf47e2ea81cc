/*
 * Response view of one attachment, mirroring AttachmentEntity field for field except that extInfo
 * is a map instead of a JSON string. Lombok @Data supplies accessors, equals and hashCode. Jackson
 * turns it into the JSON objects the API tests read, where fileSize and width come back as
 * integers and an unset width or thumbnail appears as null.
 */
package cc.zenmero.boot.attachment.model;

import cc.zenmero.boot.attachment.domain.enums.AttachmentStatus;

import java.util.Map;

import lombok.Data;

/**
 * 附件视图：实体属性，url 为访问地址，extInfo 为解析后的扩展信息
 */
@Data
public class AttachmentItem {
    private String id;
    private String title;
    private String name;
    private String extension;
    private String mimeType;
    private String url;
    private String thumbUrl;
    private String thumbFileKey;
    private String alt;
    private Integer width;
    private Integer height;
    private Long fileSize;
    private String fileKey;
    private String storageId;
    private String storageType;
    private String description;
    private String tags;
    private Boolean publicAccess;
    private Long expireAt;
    private AttachmentStatus status;
    private String refId;
    private String refType;
    private String attachmentGroup;
    private String uploadBatchKey;
    private String tenantId;
    private String createdBy;
    private Long createdAt;
    private Long updatedAt;
    private Map<String, Object> extInfo;
    private String contentId;
    private String remark;
}
