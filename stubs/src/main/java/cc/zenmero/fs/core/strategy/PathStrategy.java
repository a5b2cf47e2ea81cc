// Stand-in for the path strategy contract of cc.zenmero.fs (the real library cannot be had).
package cc.zenmero.fs.core.strategy;

import java.util.Map;

/**
 * Makes the key under which a new file is stored.
 */
public interface PathStrategy {

    String generate(String originalName, String mimeType, long size, Map<String, Object> context);
}
