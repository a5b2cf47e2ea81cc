/*
 * Input for changing an existing attachment, optionally with a replacement file. @Builder and the
 * two constructors let code build it while Jackson can still create it from JSON.
 */
package cc.zenmero.boot.attachment.model;

import cc.zenmero.boot.attachment.domain.enums.AttachmentStatus;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.web.multipart.MultipartFile;

/**
 * 更新请求：新文件（可选）及元数据
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttachmentUpdateRequest {
    private String id;
    /**
     * Left out of JSON because the file arrives as its own multipart part; a separate meta part
     * binds the other fields.
     */
    @JsonIgnore
    private MultipartFile file;
    private String alt;
    private String description;
    private String tags;
    private Boolean publicAccess;
    private Long expireAt;
    private AttachmentStatus status;
    private String refId;
    private String refType;
    private Map<String, Object> extras;
    private String uploader;
    private String tenantId;
    private String attachmentGroup;
}
