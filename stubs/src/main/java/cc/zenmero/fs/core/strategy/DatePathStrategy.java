// Stand-in for the date path strategy of cc.zenmero.fs (the real library cannot be had): yyyy/MM/dd/<32 hex>.<ext>.
package cc.zenmero.fs.core.strategy;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import cc.zenmero.common.id.IdUtils;

public class DatePathStrategy implements PathStrategy {

    private static final DateTimeFormatter DATE_PATH = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    @Override
    public String generate(String originalName, String mimeType, long size, Map<String, Object> context) {
        String extension = FilenameUtils.getExtension(originalName);
        return LocalDate.now().format(DATE_PATH) + "/" + IdUtils.randomUUID32()
                + (extension == null || extension.isEmpty() ? "" : "." + extension.toLowerCase());
    }
}
