/*
 * Shared logic that turns a controller return value or an error attribute map into the response
 * body, according to the response settings. successResponse and errorResponse pick the outcome and
 * call buildResponseResult. For success, that method builds a Result when every attribute name is
 * the default, and otherwise a map keyed by the configured names. For errors it fills the given
 * map. toAttributeMap and filterAllowedAttributes then cut the output down to an allow-list when
 * one is configured. Subclasses implement buildWriteBody and call these helpers.
 */
package cc.zenmero.boot.springmvc;

import cc.zenmero.boot.autoconfigure.ApplicationProperties;
import cc.zenmero.boot.model.ErrorResponseAttributeMap;
import cc.zenmero.common.json.JacksonUtils;
import cc.zenmero.common.model.Result;
import cc.zenmero.common.model.ResultCode;
import cc.zenmero.common.util.web.RequestIdUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 返回值写入调整策略
 */
public abstract class AbstractResponseBodyWriteStrategy implements ResponseBodyWriteStrategy {

    /**
     * A null body is handled in this order: DataOnlyOnSuccess gives null; otherwise the default
     * JSON text is parsed to a Map; otherwise the defaultSuccess object is used; otherwise an
     * envelope with null data is built and filtered. A non-null body is wrapped only under the
     * Normal strategy.
     */
    protected Object successResponse(ApplicationProperties.Response responseConfig, Object body) {
        // body为null的情况处理
        if (body == null) {
            if (ApplicationProperties.Response.ResponseDataStrategy.DataOnlyOnSuccess.equals(
                    responseConfig.getResponseDataStrategy())) {
                // 配置DataOnlyOnSuccess，并且业务未返回自定义值的情况，则返回null
                return body;
            } else if (StringUtils.hasText(responseConfig.getDefaultSuccessResponseJson())) {
                return JacksonUtils.parse(responseConfig.getDefaultSuccessResponseJson(), Map.class);
            } else if (responseConfig.getDefaultSuccess() != null) {
                return responseConfig.getDefaultSuccess();
            } else {
                Object res = buildResponseResult(responseConfig, true, null);

                List<String> successResponseAttributeAllowed = responseConfig.getSuccessResponseAttributeAllowed();
                if (successResponseAttributeAllowed != null && successResponseAttributeAllowed.size() > 0) {
                    return filterAllowedAttributes(toAttributeMap(res), successResponseAttributeAllowed);
                }
                return res;
            }
        }

        ApplicationProperties.Response.ResponseDataStrategy responseDataStrategy = responseConfig.getResponseDataStrategy();
        if (ApplicationProperties.Response.ResponseDataStrategy.Normal.equals(responseDataStrategy)) {
            Object res = buildResponseResult(responseConfig, true, body);

            List<String> successResponseAttributeAllowed = responseConfig.getSuccessResponseAttributeAllowed();
            if (successResponseAttributeAllowed != null && successResponseAttributeAllowed.size() > 0) {
                return filterAllowedAttributes(toAttributeMap(res), successResponseAttributeAllowed);
            }
            return res;
        }
        // Any strategy other than Normal, including a null strategy, sends the body out unchanged,
        // with no envelope and no filtering.
        return body;
    }

    protected Object errorResponse(ApplicationProperties.Response responseConfig, ErrorResponseAttributeMap body) {
        Object res = buildResponseResult(responseConfig, false, body);

        List<String> errorResponseAttributeAllowed = responseConfig.getErrorResponseAttributeAllowed();
        if (errorResponseAttributeAllowed != null && errorResponseAttributeAllowed.size() > 0) {
            return filterAllowedAttributes(toAttributeMap(res), errorResponseAttributeAllowed);
        }
        // buildResponseResult fills and returns the same map it was given, so body here already
        // holds the added success, requestId and code entries.
        return body;
    }

    /**
     * When success is false, data must be a non-null ErrorResponseAttributeMap, since it is cast
     * and written to.
     */
    protected Object buildResponseResult(ApplicationProperties.Response responseConfig, boolean success, Object data) {
        if (success) {
            if (usingDefaultAttributeNames(responseConfig)) {
                Result<Object> result = new Result();
                // With statusAsCodeValue the code is the text "200"; otherwise it is
                // ResultCode.SUCCESS's code.
                result.setCode(responseConfig.isStatusAsCodeValue() ? "200" : ResultCode.SUCCESS.getCode());
                result.setMessage(ResultCode.SUCCESS.getMessage());
                result.setData(data);
                String requestId = RequestIdUtils.getRequestId();
                if (StringUtils.hasText(requestId))
                    result.setTraceId(requestId);
                return result;
            } else {
                // Custom names give, for example, successAttr "ok" and dataAttr "payload"
                // producing {"ok":true, code:"0", message:"ok", requestId, "payload":data}. Unlike
                // the Result path, the request id is put even when it is null.
                Map<String, Object> successResponse = new LinkedHashMap<>();
                successResponse.put(responseConfig.getSuccessAttr(), true);
                successResponse
                        .put(responseConfig.getCodeAttr(), responseConfig.isStatusAsCodeValue() ? "200" : "0");
                successResponse.put(responseConfig.getMessageAttr(), "ok");
                successResponse.put(responseConfig.getRequestIdAttr(), RequestIdUtils.getRequestId());
                successResponse.put(responseConfig.getDataAttr(), data);
                return successResponse;
            }
        } else {
            ErrorResponseAttributeMap responseAttributeMap = (ErrorResponseAttributeMap) data;
            responseAttributeMap.put(responseConfig.getSuccessAttr(), false);
            responseAttributeMap.put(responseConfig.getRequestIdAttr(), RequestIdUtils.getRequestId());
            // The status entry's value is copied under the code name; if the map has no status
            // entry, the code becomes null.
            if (responseConfig.isStatusAsCodeValue()) {
                responseAttributeMap.put(responseConfig.getCodeAttr(),
                        responseAttributeMap.get(responseConfig.getStatusAttr()));
            }
            return responseAttributeMap;
        }
    }

    /**
     * All five names must match the defaults; renaming even one switches success output from
     * Result to a plain map.
     */
    private boolean usingDefaultAttributeNames(ApplicationProperties.Response responseConfig) {
        return ResponseConstants.SUCCESS.equals(responseConfig.getSuccessAttr())
                && ResponseConstants.CODE.equals(responseConfig.getCodeAttr())
                && ResponseConstants.MESSAGE.equals(responseConfig.getMessageAttr())
                && ResponseConstants.DATA.equals(responseConfig.getDataAttr())
                && ResponseConstants.REQUEST_ID.equals(responseConfig.getRequestIdAttr());
    }

    protected Map<String, Object> toAttributeMap(Object responseData) {
        if (responseData instanceof Result) {
            return ((Result) responseData).toMap();
        }
        if (responseData instanceof Map) {
            return (Map) responseData;
        }
        // Any other type, for example a String, yields an empty map, so filtering then gives each
        // allowed key a null value.
        return new LinkedHashMap<>();
    }

    protected Map<String, Object> filterAllowedAttributes(Map<String, Object> attributes, List<String> allowedAttributes) {
        Map<String, Object> filteredRes = new LinkedHashMap<>();
        for (String attr : allowedAttributes) {
            // Output follows the allow-list's order, and a key missing from attributes still
            // appears with null. For example, ["code","data"] applied to
            // {success,code,message,data} gives {code,data}.
            filteredRes.put(attr, attributes.get(attr));
        }
        return filteredRes;
    }

}
