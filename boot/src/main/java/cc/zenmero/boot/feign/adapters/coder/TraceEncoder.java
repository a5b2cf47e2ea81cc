/*
 * Logs one line for each outgoing Feign request, with the current request id, method and URL, and
 * then encodes the body through Spring's encoder unchanged.
 */
package cc.zenmero.boot.feign.adapters.coder;

import cc.zenmero.common.util.web.RequestIdUtils;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringEncoder;

import feign.RequestTemplate;
import feign.codec.EncodeException;

/**
 * Spring 编码器：按调用方的 requestId 记录每次调用的日志（X-Request-Id 由 FeignRequestInterceptor 传递）
 */
public class TraceEncoder extends SpringEncoder {
    private static final Logger log = LoggerFactory.getLogger(TraceEncoder.class);

    public TraceEncoder(ObjectFactory<HttpMessageConverters> messageConverters) {
        super(messageConverters);
    }

    @Override
    public void encode(Object requestBody, Type bodyType, RequestTemplate request) throws EncodeException {
        // The line is written before encoding, so it still appears when the encoder throws an
        // EncodeException.
        log.info("feign request: requestId={} {} {}", RequestIdUtils.getRequestId(), request.method(), request.url());
        super.encode(requestBody, bodyType, request);
    }
}
