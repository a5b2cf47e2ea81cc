// Stand-in for the id helper of cc.zenmero.common (the real library cannot be had).
package cc.zenmero.common.id;

import java.util.UUID;

public final class IdUtils {

    private IdUtils() {
    }

    /**
     * A random UUID as 32 hex characters.
     */
    public static String randomUUID32() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
