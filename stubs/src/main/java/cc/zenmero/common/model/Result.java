// Stand-in for the response model of cc.zenmero.common (the real library cannot be had).
package cc.zenmero.common.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class Result<T> implements Serializable {

    private String code;
    private String message;
    private T data;
    private String traceId;
    private long timestamp = System.currentTimeMillis();
    private Map<String, Serializable> meta;

    /**
     * The attributes by name, for filtering by allowed attribute names.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("message", message);
        map.put("data", data);
        map.put("traceId", traceId);
        map.put("timestamp", timestamp);
        map.put("meta", meta);
        return map;
    }
}
