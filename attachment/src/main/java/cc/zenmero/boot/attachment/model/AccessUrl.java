/*
 * Lombok data holder pairing a URL with the moment it expires.
 */
package cc.zenmero.boot.attachment.model;

import lombok.Data;

/**
 * 附件访问地址及其过期时间（epoch 毫秒）
 */
@Data
public class AccessUrl {
    private String url;
    private Long expireAt;
}
