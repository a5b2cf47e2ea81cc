/*
 * Builds relative storage paths shaped as month, business segment, then a random 32-character id
 * plus optional extension, using the current local date.
 */
package cc.zenmero.boot.attachment.util;

import cc.zenmero.common.id.IdUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class AttachmentFileUtils {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMM");

    public static String generatePath(String business, String extension) {
        String dateStr = LocalDateTime.now().format(DATE_FORMAT);
        String uuid = IdUtils.randomUUID32();
        // Example: business "avatar" with extension "png" gives yyyyMM/avatar/id.png; a null or
        // empty extension leaves no trailing dot.
        return dateStr + "/" + business + "/" + uuid + (extension != null && !extension.isEmpty() ? "." + extension : "");
    }

}
