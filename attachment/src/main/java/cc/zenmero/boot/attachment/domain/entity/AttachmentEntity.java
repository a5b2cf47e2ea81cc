/*
 * Persistent record of one uploaded file: storage location and URLs, thumbnail, pixel and byte
 * size, owner and tenant, business binding, status and timestamps. Lombok supplies the accessors
 * that JPA and callers use.
 */
package cc.zenmero.boot.attachment.domain.entity;

import cc.zenmero.boot.attachment.domain.enums.AttachmentStatus;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 附件元数据
 */
@Getter
@Setter
@Entity
@Table(name = "attachment")
public class AttachmentEntity {

    /**
     * No generator is declared, so the id must be assigned before persisting; the column holds at
     * most 64 characters.
     */
    @Id
    @Column(length = 64)
    private String id;

    private String title;
    private String name;
    private String extension;
    private String mimeType;
    @Column(length = 1024)
    private String url;
    @Column(length = 1024)
    private String thumbUrl;
    private String thumbFileKey;
    private String alt;
    private Integer width;
    private Integer height;
    private Long fileSize;
    /**
     * Several records may share one fileKey when identical content is deduplicated.
     */
    private String fileKey;
    private String storageId;
    private String storageType;
    @Column(length = 1024)
    private String description;
    private String tags;
    private Boolean publicAccess;
    /** 过期时间（epoch 毫秒） */
    private Long expireAt;
    /**
     * Saved as the constant's name, so renaming an AttachmentStatus constant orphans existing
     * rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private AttachmentStatus status;
    private String refId;
    private String refType;
    private String attachmentGroup;
    private String uploadBatchKey;
    private String tenantId;
    private String createdBy;
    private Long createdAt;
    private Long updatedAt;
    /** 扩展信息（JSON） */
    @Lob
    private String extInfo;
    /** 内容摘要（SHA-1），用于去重 */
    private String contentId;
    private String remark;
}
