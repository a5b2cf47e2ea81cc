/*
 * Input for one upload. The builder lets code assemble it, and the no-args constructor lets
 * Jackson fill it from the meta part.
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
 * 上传请求：文件及其元数据（元数据也可来自 multipart 的 JSON 部分 meta）
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttachmentUploadRequest {
    /**
     * Excluded from JSON binding because the file comes as a separate multipart part.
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
    /**
     * Groups uploads so that a later effect request can bind all of them by this key.
     */
    private String uploadBatchKey;
}
