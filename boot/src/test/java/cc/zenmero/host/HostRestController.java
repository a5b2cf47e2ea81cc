/*
 * REST endpoints under /host, each returning or throwing one kind of result so that the starter's
 * response handling can be exercised. Plain values, null, values already in a ResponseWrapper or
 * Result, and per-method annotations that change the strategy, the attribute names, the allowed
 * attributes, a default JSON body or a template all go through the same response path. Business
 * and non-business exceptions are thrown from separate endpoints. The echo endpoints return
 * request headers, and the relay endpoints call EchoClient, so a relay returns whatever the echo
 * endpoints saw from that client.
 */
package cc.zenmero.host;

import cc.zenmero.boot.model.ResponseWrapper;
import cc.zenmero.boot.springmvc.annotations.ResponseAttributeAllowed;
import cc.zenmero.boot.springmvc.annotations.ResponseAttributes;
import cc.zenmero.boot.springmvc.annotations.ResponseConfig;
import cc.zenmero.boot.springmvc.annotations.ResponseTemplate;
import cc.zenmero.common.exception.CustomRuntimeException;
import cc.zenmero.common.model.Result;
import cc.zenmero.host.HostApplication.Item;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.mobile.device.Device;
import org.springframework.mobile.device.site.SitePreference;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static cc.zenmero.boot.autoconfigure.ApplicationProperties.Response.ResponseDataStrategy.DataOnlyOnSuccess;

@RestController
@RequestMapping("/host")
public class HostRestController {

    @Lazy
    @Autowired
    private EchoClient echoClient;

    @GetMapping("/item")
    public Item item() {
        return new Item("a");
    }

    @GetMapping("/empty")
    public Item empty() {
        // Returns no body value at all, unlike /item, so the response handling receives null.
        return null;
    }

    @GetMapping("/wrapped")
    public ResponseWrapper wrapped() {
        return new ResponseWrapper(new Item("raw"));
    }

    @GetMapping("/result")
    public Result<Item> result() {
        Result<Item> result = new Result<>();
        // The code is set by hand to 7 and the message is left unset, so the response shows how a
        // caller-built Result is passed on.
        result.setCode("7");
        result.setData(new Item("r"));
        return result;
    }

    @ResponseConfig(responseDataStrategy = DataOnlyOnSuccess)
    @GetMapping("/data-only")
    public Item dataOnly() {
        return new Item("d");
    }

    @ResponseConfig(statusAsCodeValue = true)
    @GetMapping("/status-code")
    public Item statusCode() {
        return new Item("s");
    }

    @ResponseAttributes(code = "rc", data = "payload")
    @GetMapping("/renamed")
    public Item renamed() {
        return new Item("n");
    }

    @ResponseAttributeAllowed(successResponseAttributeAllowed = {"code", "data"})
    @GetMapping("/allowed")
    public Item allowed() {
        return new Item("l");
    }

    @ResponseConfig(defaultSuccessResponseJson = "{\"done\":true}")
    @GetMapping("/default-json")
    public Item defaultJson() {
        // Returns null while the annotation names {"done":true} as the default success JSON, so
        // the two can be compared in a response.
        return null;
    }

    @ResponseTemplate(responseTemplate = "{\"state\":\"$code\",\"text\":\"$message\"}")
    @GetMapping("/template")
    public Item template() {
        return null;
    }

    @ResponseAttributes(code = "rc")
    @ResponseTemplate(responseTemplate = "{\"failed\":\"$rc\",\"text\":\"$message\"}")
    @GetMapping("/template-error")
    public Object templateError() {
        throw new CustomRuntimeException("E1", "bad");
    }

    @ResponseAttributes(data = "echo")
    @PostMapping("/annotated-body")
    public Item annotatedBody(@RequestBody Item item) {
        return item;
    }

    @GetMapping("/fail")
    public Item fail() {
        // Carries its own code, BIZ_FAIL, unlike /boom, whose IllegalStateException has a message
        // but no code.
        throw new CustomRuntimeException("BIZ_FAIL", "business failed");
    }

    @GetMapping("/boom")
    public Item boom() {
        throw new IllegalStateException("boom");
    }

    @PostMapping("/echo")
    public ResponseWrapper echo(@RequestBody String body, @RequestHeader HttpHeaders headers) {
        // Map.of rejects null values, so String.valueOf turns a missing header into the text
        // "null" instead of failing, for example "requestId" -> "null" when no X-Request-Id was
        // sent.
        return new ResponseWrapper(Map.of("body", body, "requestId", String.valueOf(headers.getFirst("X-Request-Id")),
                "app", String.valueOf(headers.getFirst("X-App"))));
    }

    @GetMapping("/echo")
    public ResponseWrapper echoRequestId(@RequestHeader HttpHeaders headers) {
        return new ResponseWrapper(Map.of("requestId", String.valueOf(headers.getFirst("X-Request-Id"))));
    }

    @PostMapping("/relay")
    public Map<String, Object> relay() {
        // Sends {"name":"n1"} through EchoClient and returns the client's map as it comes back.
        return echoClient.echo(Map.of("name", "n1"));
    }

    @GetMapping("/relay")
    public Map<String, Object> relayGet() {
        return echoClient.echoRequestId();
    }

    @GetMapping("/device")
    public Map<String, Object> device(Device device, SitePreference sitePreference) {
        // String.valueOf keeps Map.of from failing when no site preference was resolved; the value
        // is then the text "null".
        return Map.of("mobile", device.isMobile(), "sitePreference", String.valueOf(sitePreference));
    }
}
