// Stand-in for the upload result of cc.zenmero.fs (the real library cannot be had).
package cc.zenmero.fs.core.driver;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class UploadResult {

    private final String fileKey;
    private final String url;
}
