/*
 * Declares a Feign client that calls the host's own endpoints on the port that the embedded server
 * took.
 */
package cc.zenmero.host;

import cc.zenmero.common.model.Result;
import cc.zenmero.host.HostApplication.Item;

import java.util.Map;
import java.util.Optional;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The URL is resolved from local.server.port, so the client can only be created once that property
 * is set.
 */
@FeignClient(name = "echo", url = "http://localhost:${local.server.port}")
public interface EchoClient {

    @PostMapping("/host/echo")
    Map<String, Object> echo(@RequestBody Map<String, Object> body);

    @GetMapping("/host/echo")
    Map<String, Object> echoRequestId();

    /**
     * The next two methods call the same path and differ only in return type, so one answer is
     * decoded into a ResponseEntity and into an Optional.
     */
    @GetMapping("/host/item")
    ResponseEntity<Result<Item>> itemEntity();

    @GetMapping("/host/item")
    Optional<Result<Item>> optionalItem();
}
