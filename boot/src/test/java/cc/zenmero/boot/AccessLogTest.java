/*
 * Checks the access log lines written for requests to the host application by capturing console
 * output. The first test sends two requests in a row. It expects each one to log its own client
 * address, session id and request id, and to echo that request id as the envelope's traceId. The
 * second test checks that an incoming session cookie is reused and that a .png request is not
 * logged.
 */
package cc.zenmero.boot;

import cc.zenmero.host.HostApplication;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

import com.jayway.jsonpath.JsonPath;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;

/**
 * The access log of LoggingFilter, with the client IP and the session and request ids.
 */
@SpringBootTest(classes = HostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class AccessLogTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void logsEachRequestWithItsOwnIds(CapturedOutput output) throws Exception {
        // Sends a request id, a forwarded chain of two addresses and a User-Agent, and expects a
        // new sessionId cookie because none was sent.
        MvcResult first = mvc.perform(get("/host/item").header("X-Request-Id", "req-7")
                        .header("X-Forwarded-For", "10.0.0.9, 10.0.0.1").header("User-Agent", "probe"))
                .andExpect(cookie().exists("sessionId"))
                .andReturn();
        String sessionId = first.getResponse().getCookie("sessionId").getValue();
        // The expected line holds the first forwarded address, the quoted method and full URL, the
        // protocol, an empty quoted field, the session id, the request id and the quoted
        // User-Agent.
        assertThat(output).contains("access info :10.0.0.9 \"GET http://localhost/host/item\" HTTP/1.1 \"\" "
                + sessionId + " req-7 \"probe\"");
        // The incoming X-Request-Id is reused as the envelope's traceId.
        assertThat((String) JsonPath.read(first.getResponse().getContentAsString(), "$.traceId")).isEqualTo("req-7");

        // the same thread serves the next request: it gets ids of its own
        MvcResult second = mvc.perform(get("/host/item").header("X-Real-IP", "10.0.0.5")).andReturn();
        String traceId = JsonPath.read(second.getResponse().getContentAsString(), "$.traceId");
        String secondSession = second.getResponse().getCookie("sessionId").getValue();
        // When no X-Request-Id is sent, a fresh id of 32 characters is made, and it must differ
        // from the one used by the previous request.
        assertThat(traceId).hasSize(32).isNotEqualTo("req-7");
        // The second request sends no cookie, so it is given a new session.
        assertThat(secondSession).isNotEqualTo(sessionId);
        // The client address comes from X-Real-IP here, since no X-Forwarded-For is sent.
        assertThat(output).contains("access info :10.0.0.5 \"GET http://localhost/host/item\" HTTP/1.1 \"\" "
                + secondSession + " " + traceId);
    }

    @Test
    void keepsTheSessionCookieAndSkipsStaticFiles(CapturedOutput output) throws Exception {
        // A request that already carries a sessionId cookie gets no new cookie and is logged under
        // s-1.
        mvc.perform(get("/host/item").cookie(new javax.servlet.http.Cookie("sessionId", "s-1")))
                .andExpect(cookie().doesNotExist("sessionId"));
        assertThat(output).contains("\"GET http://localhost/host/item\" HTTP/1.1 \"\" s-1 ");
        mvc.perform(get("/logo.png"));
        // The check is against the closing quote of the logged URL, so the .png path must not
        // appear in any access line.
        assertThat(output).doesNotContain("logo.png\"");
    }
}
