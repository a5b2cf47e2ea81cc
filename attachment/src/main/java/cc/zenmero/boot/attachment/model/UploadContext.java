/*
 * Facts about an incoming upload that are known before it is stored; size is a primitive and
 * defaults to 0.
 */
package cc.zenmero.boot.attachment.model;

import java.util.Map;

import lombok.Data;

/**
 * 上传上下文，供存储选择、上传策略和处理器使用
 */
@Data
public class UploadContext {
    private String originalName;
    private String mimeType;
    private long size;
    private String uploader;
    private String tenantId;
    private Map<String, Object> extras;
}
