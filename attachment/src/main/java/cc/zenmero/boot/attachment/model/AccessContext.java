/*
 * Mutable holder of a tenant id and an expiry in seconds; the expiry starts at 3600, one hour,
 * until set.
 */
package cc.zenmero.boot.attachment.model;

public class AccessContext {
    private String tenantId;
    private Long expireSeconds = 3600L; // 默认1小时

    public String getTenantId() { return tenantId; }
    public void setTenantId(String tenantId) { this.tenantId = tenantId; }

    public Long getExpireSeconds() { return expireSeconds; }
    public void setExpireSeconds(Long expireSeconds) { this.expireSeconds = expireSeconds; }
}
