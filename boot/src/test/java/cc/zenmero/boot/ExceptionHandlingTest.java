/*
 * Covers how the host answers failures: business and system exceptions from REST handlers, status
 * mapping on the strict endpoints, the /error path for plain and ajax clients, and the security
 * error writer. MockMvc runs the handler checks in process. TestRestTemplate goes over the random
 * port, so the container's error dispatch to /error takes place. Console output is captured to
 * check what the exception logging prints.
 */
package cc.zenmero.boot;

import cc.zenmero.common.web.SecurityErrorWriter;
import cc.zenmero.host.HostApplication;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.emptyOrNullString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Exceptions of REST handlers, the /error attributes and the security error writer.
 */
@SpringBootTest(classes = HostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class ExceptionHandlingTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private SecurityErrorWriter securityErrorWriter;

    @Test
    void businessErrorIsAnsweredOkWithItsCodeAndIdHeaders(CapturedOutput output) throws Exception {
        // A business failure still answers 200. Its code and message go into the body, the request
        // id comes back as a header and as traceId, and a session id header is added.
        mvc.perform(get("/host/fail").header("X-Request-Id", "trace-2"))
                .andExpect(status().isOk())
                .andExpect(header().string("X-Request-Id", "trace-2"))
                .andExpect(header().string("X-Session-Id", not(emptyOrNullString())))
                .andExpect(jsonPath("$.code").value("BIZ_FAIL"))
                .andExpect(jsonPath("$.message").value("business failed"))
                .andExpect(jsonPath("$.traceId").value("trace-2"))
                .andExpect(jsonPath("$.meta.errors[0]").value("business failed"))
                .andExpect(jsonPath("$.meta.errorNumber").value(1))
                .andExpect(jsonPath("$.meta.path").value("/host/fail"));
        // Business exceptions are not logged with the exception: prefix that system errors get in
        // the next test.
        assertThat(output).doesNotContain("exception:cc.zenmero.common.exception.CustomRuntimeException");
    }

    @Test
    void systemErrorIsLoggedByLoggerExceptionHandler(CapturedOutput output) throws Exception {
        // An unexpected exception also answers 200 on this path, with its class name in
        // meta.exception.
        mvc.perform(get("/host/boom"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.message").value("boom"))
                .andExpect(jsonPath("$.meta.exception").value("java.lang.IllegalStateException"));
        // The logged line names both the exception class and the request path.
        assertThat(output).contains("exception:java.lang.IllegalStateException").contains("path:/host/boom");
    }

    @Test
    void statusByExceptionTypeFromMappingsAndDefaults() throws Exception {
        // Endpoints under /strict answer with real statuses: 400 for a business failure and 500
        // for a system one.
        mvc.perform(get("/strict/business")).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("BIZ_FAIL"));
        mvc.perform(get("/strict/system")).andExpect(status().isInternalServerError());
        // No default entry maps to 501, so this status comes from the configured mappings.
        mvc.perform(get("/strict/mapped")).andExpect(status().isNotImplemented());
        mvc.perform(get("/strict/param")).andExpect(status().isBadRequest());
        // A blank name and a count of 0 break both constraints on Form. That gives two messages in
        // any order, with the status 400 written as text in code.
        mvc.perform(post("/strict/valid").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"\",\"count\":0}"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("400"))
                .andExpect(jsonPath("$.meta.errorNumber").value(2))
                .andExpect(jsonPath("$.meta.errors", containsInAnyOrder("must not be blank", "must be greater than or equal to 1")));
    }

    @Test
    void errorPathAnswersWithCustomErrorAttributes() {
        // A 404 through the container reaches /error, whose attributes add success false and
        // errorNumber 1 to the status, message and path.
        ResponseEntity<Map> notFound = rest.exchange("/nowhere", HttpMethod.GET, json(new HttpHeaders()), Map.class);
        assertThat(notFound.getStatusCodeValue()).isEqualTo(404);
        assertThat(notFound.getBody()).containsEntry("status", 404).containsEntry("message", "Not Found")
                .containsEntry("path", "/nowhere").containsEntry("success", false).containsEntry("errorNumber", 1);

        // A failing page answers 500, with the code and message of its exception.
        ResponseEntity<Map> pageFailed = rest.exchange("/page-fail", HttpMethod.GET, json(new HttpHeaders()), Map.class);
        assertThat(pageFailed.getStatusCodeValue()).isEqualTo(500);
        assertThat(pageFailed.getBody()).containsEntry("code", "PAGE_FAIL").containsEntry("message", "page failed");

        HttpHeaders ajax = new HttpHeaders();
        ajax.set("X-Requested-With", "XMLHttpRequest");
        ResponseEntity<Map> ajaxNotFound = rest.exchange("/nowhere", HttpMethod.GET, json(ajax), Map.class);
        // With X-Requested-With set to XMLHttpRequest, the same 404 is answered 200 inside the
        // envelope. The body holds a generic message and a traceId, and meta holds the path.
        assertThat(ajaxNotFound.getStatusCodeValue()).isEqualTo(200);
        assertThat(ajaxNotFound.getBody()).containsEntry("message", "未知错误").containsKey("traceId");
        assertThat((Map<String, Object>) ajaxNotFound.getBody().get("meta")).containsEntry("path", "/nowhere");
        ResponseEntity<Map> ajaxPageFailed = rest.exchange("/page-fail", HttpMethod.GET, json(ajax), Map.class);
        // An ajax page failure keeps the code and message of its own exception.
        assertThat(ajaxPageFailed.getBody()).containsEntry("code", "PAGE_FAIL").containsEntry("message", "page failed");
    }

    @Test
    void securityErrorWriterWritesTheErrorBodyWithStatusOk() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A 403 written through the writer is still sent with status 200 and a JSON body holding
        // code "403", the reason phrase, the numeric status and the request path.
        securityErrorWriter.write(new MockHttpServletRequest("GET", "/secured"), response, 403, null);
        assertThat(response.getStatus()).isEqualTo(200);
        assertThat(response.getContentType()).startsWith("application/json");
        assertThat(response.getContentAsString()).contains("\"code\":\"403\"", "\"message\":\"Forbidden\"",
                "\"status\":403", "\"path\":\"/secured\"");
    }

    private static HttpEntity<Void> json(HttpHeaders headers) {
        // Asking for JSON makes /error answer with a map body rather than an HTML page; the given
        // headers are changed in place and wrapped.
        headers.setAccept(java.util.List.of(MediaType.APPLICATION_JSON));
        return new HttpEntity<>(headers);
    }
}
