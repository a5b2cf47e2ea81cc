/*
 * Turns a map of error attributes into a response body. When every configured attribute name
 * equals its ResponseConstants default, it builds a Result with code, message and timestamp, plus
 * a meta map of the other attributes. Otherwise it returns the given map itself, so callers cannot
 * assume a Result.
 */
package cc.zenmero.boot.springmvc.exception;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;
import cc.zenmero.boot.springmvc.ResponseConstants;
import cc.zenmero.common.model.Result;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResponseErrorBodyBuilder {

    public Object build(ApplicationProperties.Response config, Map<String, Object> errorAttributes) {
        if (!usingDefaultErrorAttributeNames(config)) {
            return errorAttributes;
        }
        Result<Object> result = new Result<>();
        Object code = errorAttributes.get(config.getCodeAttr());
        // The code is converted to text, so 404 becomes "404"; a missing code stays null.
        result.setCode(code != null ? String.valueOf(code) : null);
        Object message = errorAttributes.get(config.getMessageAttr());
        result.setMessage(message != null ? String.valueOf(message) : null);
        Object timestamp = errorAttributes.get(config.getTimestampAttr());
        // Only numeric timestamps are copied; a Date value leaves the Result timestamp unset.
        if (timestamp instanceof Number) {
            result.setTimestamp(((Number) timestamp).longValue());
        }
        // Keeps insertion order: errors, error number, status, error, path, exception, trace.
        // Attributes with null values are skipped.
        Map<String, Object> meta = new LinkedHashMap<>();
        putIfPresent(meta, errorAttributes, config.getErrorsAttr());
        putIfPresent(meta, errorAttributes, config.getErrorNumberAttr());
        putIfPresent(meta, errorAttributes, config.getStatusAttr());
        putIfPresent(meta, errorAttributes, config.getErrorAttr());
        putIfPresent(meta, errorAttributes, config.getPathAttr());
        putIfPresent(meta, errorAttributes, config.getExceptionAttr());
        putIfPresent(meta, errorAttributes, config.getTraceAttr());
        // The allow-list both filters and reorders. With allowed [path, status] and meta {status,
        // error, path}, the result is {path, status}. Names missing from meta are ignored, and a
        // null or empty list keeps everything.
        List<String> allowed = config.getErrorResponseAttributeAllowed();
        if (allowed != null && !allowed.isEmpty()) {
            Map<String, Object> filtered = new LinkedHashMap<>();
            for (String key : allowed) {
                if (meta.containsKey(key)) {
                    filtered.put(key, meta.get(key));
                }
            }
            meta = filtered;
        }
        // Meta stays unset when nothing remains. Values that are not Serializable are dropped
        // without notice, so a key can vanish here even if it is allowed.
        if (!meta.isEmpty()) {
            Map<String, Serializable> serializableMeta = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : meta.entrySet()) {
                if (entry.getValue() instanceof Serializable) {
                    serializableMeta.put(entry.getKey(), (Serializable) entry.getValue());
                }
            }
            result.setMeta(serializableMeta);
        }
        return result;
    }

    private void putIfPresent(Map<String, Object> meta, Map<String, Object> attributes, String attrName) {
        Object value = attributes.get(attrName);
        if (value != null) {
            meta.put(attrName, value);
        }
    }

    /**
     * True only when all twelve names match their defaults, including success and request id,
     * which are not read here. A null name from the config makes the result false.
     */
    private boolean usingDefaultErrorAttributeNames(ApplicationProperties.Response responseConfig) {
        return ResponseConstants.SUCCESS.equals(responseConfig.getSuccessAttr())
                && ResponseConstants.CODE.equals(responseConfig.getCodeAttr())
                && ResponseConstants.MESSAGE.equals(responseConfig.getMessageAttr())
                && ResponseConstants.REQUEST_ID.equals(responseConfig.getRequestIdAttr())
                && ResponseConstants.ERRORS.equals(responseConfig.getErrorsAttr())
                && ResponseConstants.ERROR_NUMBER.equals(responseConfig.getErrorNumberAttr())
                && ResponseConstants.STATUS.equals(responseConfig.getStatusAttr())
                && ResponseConstants.ERROR.equals(responseConfig.getErrorAttr())
                && ResponseConstants.PATH.equals(responseConfig.getPathAttr())
                && ResponseConstants.EXCEPTION.equals(responseConfig.getExceptionAttr())
                && ResponseConstants.TRACE.equals(responseConfig.getTraceAttr())
                && ResponseConstants.TIMESTAMP.equals(responseConfig.getTimestampAttr());
    }
}
