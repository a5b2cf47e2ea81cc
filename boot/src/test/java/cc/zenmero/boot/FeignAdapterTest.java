/*
 * Runs the host on a random port and has its own Feign client call back into it. The first two
 * tests go through /host/relay, which calls the echo endpoint with Feign, and then read what the
 * echo saw. The third calls EchoClient directly to check how its return types are decoded.
 */
package cc.zenmero.boot;

import cc.zenmero.common.model.Result;
import cc.zenmero.host.EchoClient;
import cc.zenmero.host.HostApplication;
import cc.zenmero.host.HostApplication.Item;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A @FeignClient of the host calls the host's own endpoint on its random port.
 */
@SpringBootTest(classes = HostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FeignAdapterTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private EchoClient echoClient;

    @Test
    @SuppressWarnings("unchecked")
    void callCarriesHeadersRequestIdAndTemplatedBody() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Request-Id", "trace-feign");
        Map<String, Object> answer = rest.postForObject("/host/relay", new HttpEntity<>(headers), Map.class);
        Map<String, Object> echoed = (Map<String, Object>) answer.get("data");
        // The echo reports the caller's id passed on through X-Request-Id, app set to host-app,
        // and the body after the request template wrapped the payload {"name":"n1"} and added from
        // host.
        assertThat(echoed).containsEntry("requestId", "trace-feign").containsEntry("app", "host-app")
                .containsEntry("body", "{\"payload\":{\"name\":\"n1\"},\"from\":\"host\"}");
    }

    @Test
    @SuppressWarnings("unchecked")
    void getCallWithoutBodyCarriesRequestId() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Request-Id", "relay-5");
        // A GET relay sends no body, so the body template is skipped and only the request id is
        // checked.
        Map<String, Object> answer = rest.exchange("/host/relay", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
        assertThat((Map<String, Object>) answer.get("data")).containsEntry("requestId", "relay-5");
    }

    @Test
    void answersDecodeIntoResponseEntityAndOptional() {
        ResponseEntity<Result<Item>> entity = echoClient.itemEntity();
        assertThat(entity.getStatusCodeValue()).isEqualTo(200);
        // The ResponseEntity keeps the 200 status and decodes the envelope. Item is a record, so
        // equality compares its name.
        assertThat(entity.getBody().getData()).isEqualTo(new Item("a"));
        Optional<Result<Item>> optional = echoClient.optionalItem();
        // The Optional holds the decoded envelope, whose success code is "0".
        assertThat(optional).hasValueSatisfying(result -> assertThat(result.getCode()).isEqualTo("0"));
    }
}
