/*
 * Logs one line for each Feign response and then hands decoding to Spring's decoder unchanged. The
 * line carries the current request id, plus the HTTP method and URL of the request that produced
 * the response and its status.
 */
package cc.zenmero.boot.feign.adapters.coder;

import cc.zenmero.common.util.web.RequestIdUtils;

import java.io.IOException;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringDecoder;

import feign.FeignException;
import feign.Response;

/**
 * Spring 解码器：按调用方的 requestId 记录每次调用的响应
 */
public class TraceDecoder extends SpringDecoder {
    private static final Logger log = LoggerFactory.getLogger(TraceDecoder.class);

    public TraceDecoder(ObjectFactory<HttpMessageConverters> messageConverters) {
        super(messageConverters);
    }

    @Override
    public Object decode(Response response, Type type) throws IOException, FeignException {
        // The line is written before the body is read, so the status is still logged when decoding
        // fails.
        log.info("feign response: requestId={} {} {} -> {}", RequestIdUtils.getRequestId(),
                response.request().httpMethod(), response.request().url(), response.status());
        return super.decode(response, type);
    }
}
