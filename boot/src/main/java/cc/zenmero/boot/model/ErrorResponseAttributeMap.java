/*
 * A LinkedHashMap subtype used as a marker type. The response-body strategies check for it to tell
 * an error body from a normal return value, then add success, request id and code entries to it in
 * place. Each constructor only forwards to LinkedHashMap's, so keys keep insertion order unless
 * accessOrder is set.
 */
package cc.zenmero.boot.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 MAP类型的错误返回body，使用此类标识；
 */
public class ErrorResponseAttributeMap<K,V> extends LinkedHashMap<K,V>{
    public ErrorResponseAttributeMap(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    public ErrorResponseAttributeMap(int initialCapacity) {
        super(initialCapacity);
    }

    public ErrorResponseAttributeMap() {
    }

    public ErrorResponseAttributeMap(Map<? extends K, ? extends V> m) {
        super(m);
    }

    public ErrorResponseAttributeMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }
}
