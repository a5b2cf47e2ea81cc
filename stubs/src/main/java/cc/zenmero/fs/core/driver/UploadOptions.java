// Stand-in for the upload options of cc.zenmero.fs (the real library cannot be had).
package cc.zenmero.fs.core.driver;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class UploadOptions {

    /** Key of the stored object; made by the storage when empty. */
    private final String fileKey;
    private final String contentType;
}
