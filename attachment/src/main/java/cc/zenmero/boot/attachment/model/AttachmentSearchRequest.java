/*
 * Search criteria plus paging and sort fields. The API test combines keyword, MIME prefix,
 * extension, uploader, tenant, size range and creation-time bounds.
 */
package cc.zenmero.boot.attachment.model;

import cc.zenmero.boot.attachment.domain.enums.AttachmentStatus;

import lombok.Data;

/**
 * 多条件分页搜索（页码从 1 开始）
 */
@Data
public class AttachmentSearchRequest {
    private String keyword;
    /** MIME 前缀，如 image/ */
    private String mimeType;
    private String extension;
    private String uploader;
    private String tenantId;
    private Boolean publicAccess;
    private AttachmentStatus status;
    private String refId;
    private String refType;
    private String attachmentGroup;
    private Long minSize;
    private Long maxSize;
    private Long startCreatedAt;
    private Long endCreatedAt;
    /**
     * These defaults apply when the JSON omits the field, so an empty body asks for page 1 of 20,
     * newest first; an explicit JSON null still overwrites them.
     */
    private Integer page = 1;
    private Integer size = 20;
    private String sortBy = "createdAt";
    private String sortOrder = "desc";
}
