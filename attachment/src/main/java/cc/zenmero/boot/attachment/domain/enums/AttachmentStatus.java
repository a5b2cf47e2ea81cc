package cc.zenmero.boot.attachment.domain.enums;

/**
 * 附件状态
 */
public enum AttachmentStatus {
    /** 草稿：已上传，尚未绑定业务 */
    DRAFT,
    /** 正常 */
    NORMAL,
    /** 归档 */
    ARCHIVED,
    /** 已删除（逻辑删除） */
    DELETED
}
