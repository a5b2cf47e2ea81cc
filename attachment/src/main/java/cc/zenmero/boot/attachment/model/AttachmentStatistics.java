/*
 * Example: two text/plain files of 3 and 5 bytes give count 2, totalSize 8 and typeMap {text=2}.
 */
package cc.zenmero.boot.attachment.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 附件统计：数量、总大小、按 MIME 大类的数量
 */
@Data
@AllArgsConstructor
public class AttachmentStatistics {
    private long count;
    private long totalSize;
    private Map<String, Long> typeMap;
}
