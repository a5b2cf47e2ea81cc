/*
 * Holds the attachment settings bound from zenmero.attachment.* keys, with field initialisers as
 * the defaults when a key is absent. Plain getters and setters let Spring Boot bind and overwrite
 * each value.
 */
package cc.zenmero.boot.attachment.config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "zenmero.attachment")
public class AttachmentProperties {

    /** Default storage identifier. */
    private String storageId = "default";

    /** Storage routing rules. */
    private List<StorageRule> storageRules = new ArrayList<>();

    /** Thumbnail options */
    private int thumbnailSize = 300;
    /**
     * Thumbnails default to a size of 300 and are not generated asynchronously unless this flag is
     * set.
     */
    private boolean asyncThumbnail = false;

    /** Upload limits/validation */
    private Long maxFileSize = 50 * 1024 * 1024L;
    /**
     * The size limit above is 50 * 1024 * 1024 = 52,428,800 bytes. The extension list starts
     * empty, and any meaning of an empty list is left to the code that reads it.
     */
    private List<String> allowedExtensions = new ArrayList<>();
    /**
     * This is a boxed Boolean, unlike the primitive flags, so a setter call can leave it null
     * instead of true or false.
     */
    private Boolean deduplicate = true;

    /** Access control defaults */
    private Long defaultAccessExpireSeconds = 3600L;

    /** Strategy toggles */
    private String pathStrategy = "date";
    /**
     * The access expiry default above is 3600 seconds, one hour. The path strategy is selected by
     * the name date.
     */
    private boolean cacheEnabled = true;
    private int cacheTtlSeconds = 300;
    /**
     * The cache TTL of 300 seconds is five minutes. The draft TTL binds from values such as 24h or
     * PT24H.
     */
    private Duration draftTtl = Duration.ofHours(24);

    public String getStorageId() { return storageId; }
    public void setStorageId(String storageId) { this.storageId = storageId; }

    /**
     * The getter returns the live list, so adding to it changes the settings. The setter replaces
     * the list wholesale.
     */
    public List<StorageRule> getStorageRules() { return storageRules; }
    public void setStorageRules(List<StorageRule> storageRules) { this.storageRules = storageRules; }

    /**
     * Each rule pairs matching criteria (group, extension, MIME pattern) with a target storageId.
     * All four fields stay null unless bound, for example from storage-rules[0].extension.
     */
    public static class StorageRule {
        private String group;
        private String extension;
        private String mimePattern;
        private String storageId;

        public String getGroup() { return group; }
        public void setGroup(String group) { this.group = group; }
        public String getExtension() { return extension; }
        public void setExtension(String extension) { this.extension = extension; }
        public String getMimePattern() { return mimePattern; }
        public void setMimePattern(String mimePattern) { this.mimePattern = mimePattern; }
        public String getStorageId() { return storageId; }
        public void setStorageId(String storageId) { this.storageId = storageId; }
    }

    public int getThumbnailSize() { return thumbnailSize; }
    public void setThumbnailSize(int thumbnailSize) { this.thumbnailSize = thumbnailSize; }

    public boolean isAsyncThumbnail() { return asyncThumbnail; }
    public void setAsyncThumbnail(boolean asyncThumbnail) { this.asyncThumbnail = asyncThumbnail; }

    public Long getMaxFileSize() { return maxFileSize; }
    public void setMaxFileSize(Long maxFileSize) { this.maxFileSize = maxFileSize; }

    public List<String> getAllowedExtensions() { return allowedExtensions; }
    public void setAllowedExtensions(List<String> allowedExtensions) { this.allowedExtensions = allowedExtensions; }

    public Boolean getDeduplicate() { return deduplicate; }
    public void setDeduplicate(Boolean deduplicate) { this.deduplicate = deduplicate; }

    public Long getDefaultAccessExpireSeconds() { return defaultAccessExpireSeconds; }
    public void setDefaultAccessExpireSeconds(Long defaultAccessExpireSeconds) { this.defaultAccessExpireSeconds = defaultAccessExpireSeconds; }

    public String getPathStrategy() { return pathStrategy; }
    public void setPathStrategy(String pathStrategy) { this.pathStrategy = pathStrategy; }

    public boolean isCacheEnabled() { return cacheEnabled; }
    public void setCacheEnabled(boolean cacheEnabled) { this.cacheEnabled = cacheEnabled; }

    public int getCacheTtlSeconds() { return cacheTtlSeconds; }
    public void setCacheTtlSeconds(int cacheTtlSeconds) { this.cacheTtlSeconds = cacheTtlSeconds; }

    public Duration getDraftTtl() { return draftTtl; }
    public void setDraftTtl(Duration draftTtl) { this.draftTtl = draftTtl; }
}
