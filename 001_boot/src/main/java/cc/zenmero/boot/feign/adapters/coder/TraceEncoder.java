package cc.zenmero.boot.feign.adapters.coder;

import cc.zenmero.common.util.web.RequestIdUtils;

import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.util.StringUtils;

import feign.RequestTemplate;
import feign.codec.EncodeException;

/**
 * Spring 编码器：把调用方的 requestId 通过 X-Request-Id 传给被调用的服务，并记录调用日志
 */
public class TraceEncoder extends SpringEncoder {
    private static final Logger log = LoggerFactory.getLogger(TraceEncoder.class);

    public TraceEncoder(ObjectFactory<HttpMessageConverters> messageConverters) {
        super(messageConverters);
    }

    @Override
    public void encode(Object requestBody, Type bodyType, RequestTemplate request) throws EncodeException {
        String requestId = RequestIdUtils.getRequestId();
        if (StringUtils.hasText(requestId)) {
            request.header("X-Request-Id", requestId);
        }
        log.info("feign request: requestId={} {} {}", requestId, request.method(), request.url());
        super.encode(requestBody, bodyType, request);
    }
}
