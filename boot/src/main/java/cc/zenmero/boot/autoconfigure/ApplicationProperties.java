/*
 * Holds the settings bound from properties under zenmero.application: a few top-level fields plus
 * a Response group and a Request group, each a mutable bean filled through its setters. Response
 * gathers how errors map to HTTP status, which output shape to use, the attribute names written
 * into a response body, attribute allow lists, templates and default codes and messages. Request
 * carries outgoing header values and a body template, which FeignAdapterAutoConfiguration reads
 * when it builds its Feign request interceptor. The two nested groups exist from construction.
 * Several other fields, such as the allow lists, the templates and the default setting, stay null
 * until a property sets them.
 */
package cc.zenmero.boot.autoconfigure;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.HttpStatus;

/**
 * api application properties for usages of config interface of data response & exception handing etc...
 *
 */
@ConfigurationProperties(prefix = "zenmero.application")
public class ApplicationProperties {

    /**
     * Starts as true, so leaving zenmero.application.enabled unset keeps it on; only an explicit
     * false changes it.
     */
    private boolean enabled = true;
    private String id;
    private String name;
    private String description;
    /**
     * Created eagerly, together with request below, so getResponse and getRequest return an object
     * even when no nested property is configured. FeignAdapterAutoConfiguration calls
     * getRequest().getHeaders() without a null check and relies on this, unless setRequest is
     * given null.
     */
    private Response response = new Response();
    private Request request = new Request();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }


    /**
     * Bound from zenmero.application.response.*, where relaxed binding maps a name such as
     * code-attr onto the matching field, here codeAttr.
     */
    public static class Response {
        /**
         * Defaults to false, and is separate from both the outer enabled flag and Request.enable.
         */
        private boolean enable;
        /**
         * With no property set, errors use alwaysReturnOk and output uses Normal. A property value
         * picks a constant by its name, for example StandByExceptionType.
         */
        private ExceptionHandlingStrategy exceptionHandlingStrategy = ExceptionHandlingStrategy.alwaysReturnOk;
        private ResponseDataStrategy responseDataStrategy = ResponseDataStrategy.Normal;
        private boolean statusAsCodeValue = false;
        /**
         * LinkedHashMap keeps entries in the order they were configured, so any code iterating the
         * map sees that order. Each value is bound to an HttpStatus constant by name, for example
         * NOT_FOUND.
         */
        private Map<String, HttpStatus> exceptionMappingDefinitions = new LinkedHashMap<>();
        private String responseTemplate;

        /**
         * Has no default list and stays null until configured, so readers must handle null as well
         * as empty.
         */
        private List<String> errorResponseAttributeAllowed;

        private List<String> successResponseAttributeAllowed;

        /**
         * The map and the JSON text both default to null. Nothing here keeps them in step, so
         * setting one does not fill the other.
         */
        private Map<String, Object> defaultSuccess;

        private String defaultSuccessResponseJson;


        public enum ExceptionHandlingStrategy {
            /**
             * 始终返回 200http-code
             */
            alwaysReturnOk,
            /**
             * 依据异常类型返回不同的 http-code
             */
            StandByExceptionType;
        }

        public enum ResponseDataStrategy {
            /**
             * 始终按响应模板方式输出数据,异常时使用异常输出模板
             */
            Normal,
            /**
             * 正常返回时仅返回业务 method中的 data,不包含框架的响应模板,异常时使用异常输出模板
             */
            DataOnlyOnSuccess
        }





        /**
         * Default codes and messages, all stored as strings: a success gives "0" and "ok", and an
         * error gives "-1" and "server internal error". These defaults exist only on an instance,
         * and the setting field that holds one starts as null.
         */
        public static class DefaultSetting {
            private String successCode = "0";
            private String successMsg = "ok";
            private String errorCode = "-1";
            private String errorMsg = "server internal error";

            public String getSuccessCode() {
                return successCode;
            }

            public void setSuccessCode(String successCode) {
                this.successCode = successCode;
            }

            public String getSuccessMsg() {
                return successMsg;
            }

            public void setSuccessMsg(String successMsg) {
                this.successMsg = successMsg;
            }

            public String getErrorCode() {
                return errorCode;
            }

            public void setErrorCode(String errorCode) {
                this.errorCode = errorCode;
            }

            public String getErrorMsg() {
                return errorMsg;
            }

            public void setErrorMsg(String errorMsg) {
                this.errorMsg = errorMsg;
            }
        }


        /**
         * Accessors for elapsedAttr, which is declared further down with the default "elapsed";
         * where a field sits in the class affects neither binding nor access.
         */
        public String getElapsedAttr() {
            return elapsedAttr;
        }

        public void setElapsedAttr(String elapsedAttr) {
            this.elapsedAttr = elapsedAttr;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }




        /**
         * Default names of the attributes written into a response body. Each can be renamed by a
         * property; for example, zenmero.application.response.code-attr=retCode makes getCodeAttr
         * return retCode.
         */
        private String codeAttr = "code";
        private String messageAttr = "message";
        private String dataAttr = "data";

        /**
         * 数据输出 errors 列表字段名称
         */
        private String errorsAttr = "errors";

        /**
         * 数据输出异常编号字段名称
         */
        private String errorNumberAttr = "errorNumber";

        /**
         * 默认值输出 spring boot error-response 的trace信息
         */
        private String traceAttr = "trace";

        /**
         * 默认值输出 spring boot error-response 的status信息
         */
        private String statusAttr = "status";

        /**
         * 默认值输出 spring boot error-response 的exception信息
         */
        private String exceptionAttr = "exception";


        /**
         * 默认值输出 spring boot error-response 的真实 path信息
         */
        private String pathAttr = "path";

        /**
         * 默认值输出 spring boot error-response 的内部请求id信息
         */
        private String requestIdAttr = "requestId";

        private String successAttr = "success";

        /**
         * 默认值输出 spring boot error-response 的错误 message信息
         */
        private String errorAttr = "error";


        private String timestampAttr = "timestamp";
        private String elapsedAttr = "elapsed";

        public String getTimestampAttr() {
            return timestampAttr;
        }

        public void setTimestampAttr(String timestampAttr) {
            this.timestampAttr = timestampAttr;
        }

        public String getErrorAttr() {
            return errorAttr;
        }

        public void setErrorAttr(String errorAttr) {
            this.errorAttr = errorAttr;
        }

        /**
         * Returns the stored map itself, not a copy, so a caller that modifies it changes the
         * configuration that every other reader sees.
         */
        public Map<String, Object> getDefaultSuccess() {
            return this.defaultSuccess;
        }

        public void setDefaultSuccess(Map<String, Object> defaultSuccess) {
            this.defaultSuccess = defaultSuccess;
        }

        public String getDefaultSuccessResponseJson() {
            return this.defaultSuccessResponseJson;
        }

        public void setDefaultSuccessResponseJson(String defaultSuccessResponseJson) {
            this.defaultSuccessResponseJson = defaultSuccessResponseJson;
        }

        public String getSuccessAttr() {
            return successAttr;
        }

        public void setSuccessAttr(String successAttr) {
            this.successAttr = successAttr;
        }

        public String getRequestIdAttr() {
            return requestIdAttr;
        }

        public void setRequestIdAttr(String requestIdAttr) {
            this.requestIdAttr = requestIdAttr;
        }

        public String getPathAttr() {
            return pathAttr;
        }

        public void setPathAttr(String pathAttr) {
            this.pathAttr = pathAttr;
        }

        public String getExceptionAttr() {
            return exceptionAttr;
        }

        public void setExceptionAttr(String exceptionAttr) {
            this.exceptionAttr = exceptionAttr;
        }

        public String getStatusAttr() {
            return statusAttr;
        }

        public void setStatusAttr(String statusAttr) {
            this.statusAttr = statusAttr;
        }

        public String getTraceAttr() {
            return traceAttr;
        }

        public void setTraceAttr(String traceAttr) {
            this.traceAttr = traceAttr;
        }

        public String getErrorNumberAttr() {
            return errorNumberAttr;
        }

        public void setErrorNumberAttr(String errorNumberAttr) {
            this.errorNumberAttr = errorNumberAttr;
        }

        public String getErrorsAttr() {
            return errorsAttr;
        }

        public void setErrorsAttr(String errorsAttr) {
            this.errorsAttr = errorsAttr;
        }

        public String getCodeAttr() {
            return codeAttr;
        }

        public void setCodeAttr(String codeAttr) {
            this.codeAttr = codeAttr;
        }

        public String getMessageAttr() {
            return messageAttr;
        }

        public void setMessageAttr(String messageAttr) {
            this.messageAttr = messageAttr;
        }

        public String getDataAttr() {
            return dataAttr;
        }

        public void setDataAttr(String dataAttr) {
            this.dataAttr = dataAttr;
        }






        /**
         * Hands out the live map itself, so any change made through it is visible to every other
         * reader.
         */
        public Map<String, HttpStatus> getExceptionMappingDefinitions() {
            return exceptionMappingDefinitions;
        }

        public void setExceptionMappingDefinitions(Map<String, HttpStatus> exceptionMappingDefinitions) {
            this.exceptionMappingDefinitions = exceptionMappingDefinitions;
        }

        public String getResponseTemplate() {
            return responseTemplate;
        }

        public void setResponseTemplate(String responseTemplate) {
            this.responseTemplate = responseTemplate;
        }

        public List<String> getErrorResponseAttributeAllowed() {
            return errorResponseAttributeAllowed;
        }

        public void setErrorResponseAttributeAllowed(List<String> errorResponseAttributeAllowed) {
            this.errorResponseAttributeAllowed = errorResponseAttributeAllowed;
        }


        public List<String> getSuccessResponseAttributeAllowed() {
            return successResponseAttributeAllowed;
        }

        public void setSuccessResponseAttributeAllowed(List<String> successResponseAttributeAllowed) {
            this.successResponseAttributeAllowed = successResponseAttributeAllowed;
        }

        public boolean isStatusAsCodeValue() {
            return statusAsCodeValue;
        }

        public void setStatusAsCodeValue(boolean statusAsCodeValue) {
            this.statusAsCodeValue = statusAsCodeValue;
        }

        public ExceptionHandlingStrategy getExceptionHandlingStrategy() {
            return exceptionHandlingStrategy;
        }

        public void setExceptionHandlingStrategy(ExceptionHandlingStrategy exceptionHandlingStrategy) {
            this.exceptionHandlingStrategy = exceptionHandlingStrategy;
        }

        public ResponseDataStrategy getResponseDataStrategy() {
            return responseDataStrategy;
        }

        public void setResponseDataStrategy(ResponseDataStrategy responseDataStrategy) {
            this.responseDataStrategy = responseDataStrategy;
        }

        /**
         * May return null, because the setting field has no initializer.
         */
        public DefaultSetting getSetting() {
            return setting;
        }

        public void setSetting(DefaultSetting setting) {
            this.setting = setting;
        }

        /**
         * Starts as null. When any zenmero.application.response.setting.* property is present,
         * Spring Boot's binder creates a DefaultSetting through its no-argument constructor, so
         * members left unset keep their defaults. For example, giving only setting.error-msg still
         * leaves success-code as "0".
         */
        private DefaultSetting setting;

    }

    /**
     * Bound from zenmero.application.request.*. FeignAdapterAutoConfiguration's condition reads
     * the enable key straight from the environment, not from this field, although both come from
     * the same key.
     */
    public static class Request {
        private boolean enable;
        /**
         * Maps each header name to its values. It is null unless configured and is passed
         * unchanged to FeignRequestInterceptor.
         */
        private Map<String, Collection<String>> headers;
        /**
         * Null unless configured; it is handed to FeignRequestInterceptor together with the
         * optional VelocityEngine.
         */
        private String requestBodyTemplate;

        public Map<String, Collection<String>> getHeaders() {
            return headers;
        }

        public void setHeaders(Map<String, Collection<String>> headers) {
            this.headers = headers;
        }

        public String getRequestBodyTemplate() {
            return requestBodyTemplate;
        }

        public void setRequestBodyTemplate(String requestBodyTemplate) {
            this.requestBodyTemplate = requestBodyTemplate;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }
}
