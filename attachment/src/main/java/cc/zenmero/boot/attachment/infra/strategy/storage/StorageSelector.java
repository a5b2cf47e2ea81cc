/*
 * Chooses the storage ID for an upload by walking the configured storage rules in order and taking
 * the first that matches the upload context. It falls back to the default storage ID when no rule
 * matches or no rules are set.
 */
package cc.zenmero.boot.attachment.infra.strategy.storage;

import cc.zenmero.boot.attachment.config.AttachmentProperties;
import cc.zenmero.boot.attachment.model.UploadContext;

import org.apache.commons.io.FilenameUtils;
import org.springframework.util.StringUtils;

public class StorageSelector {
    private final AttachmentProperties properties;

    public StorageSelector(AttachmentProperties properties) {
        this.properties = properties;
    }

    public String select(UploadContext context) {
        if (properties.getStorageRules() != null) {
            for (AttachmentProperties.StorageRule rule : properties.getStorageRules()) {
                if (matches(rule, context)) {
                    return rule.getStorageId();
                }
            }
        }
        return properties.getStorageId();
    }

    private boolean matches(AttachmentProperties.StorageRule rule, UploadContext context) {
        if (rule == null) {
            return false;
        }
        String group = groupOf(context);
        // Each rule is judged on one criterion only: group if set, otherwise extension, otherwise
        // MIME pattern, and any later fields are ignored. A null group from the context never
        // equals a set rule group.
        if (StringUtils.hasText(rule.getGroup())) {
            return rule.getGroup().equalsIgnoreCase(group);
        }
        if (StringUtils.hasText(rule.getExtension())) {
            String ext = FilenameUtils.getExtension(context.getOriginalName()).toLowerCase();
            // The extension list is comma separated and case-insensitive, so "jpg, PNG" matches
            // "a.png".
            for (String item : rule.getExtension().split(",")) {
                if (item.trim().equalsIgnoreCase(ext)) return true;
            }
            return false;
        }
        // A rule with only a MIME pattern fails when the upload has no MIME type.
        if (StringUtils.hasText(rule.getMimePattern()) && StringUtils.hasText(context.getMimeType())) {
            String pattern = rule.getMimePattern().trim().toLowerCase();
            String mime = context.getMimeType().toLowerCase();
            if (pattern.endsWith("/*")) {
                return mime.startsWith(pattern.substring(0, pattern.length() - 1));
            }
            // Without a wildcard the pattern is a plain prefix, so "image" also matches
            // "image/png".
            return mime.startsWith(pattern);
        }
        return false;
    }

    private String groupOf(UploadContext context) {
        // The group comes from the extras entry "attachmentGroup", converted with String.valueOf;
        // no extras means no group.
        if (context.getExtras() == null) return null;
        Object group = context.getExtras().get("attachmentGroup");
        return group == null ? null : String.valueOf(group);
    }
}
