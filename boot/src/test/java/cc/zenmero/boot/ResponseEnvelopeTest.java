/*
 * Checks the JSON envelope that the host's REST handlers are wrapped in. It covers the envelope's
 * fields, the request id reused as traceId, the return types sent unwrapped, the defaults for null
 * bodies, the per-handler annotations and the Velocity response template. Each check is a separate
 * MockMvc request.
 */
package cc.zenmero.boot;

import cc.zenmero.host.HostApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.aMapWithSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Response envelope, its settings, the per-handler annotations and the Velocity response template.
 */
@SpringBootTest(classes = HostApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ResponseEnvelopeTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void wrapsRestResultInEnvelopeWithRequestIdAsTraceId() throws Exception {
        // The default envelope holds code "0", message ok, the handler's value under data and the
        // incoming request id as traceId.
        mvc.perform(get("/host/item").header("X-Request-Id", "trace-1"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value("0"))
                .andExpect(jsonPath("$.message").value("ok"))
                .andExpect(jsonPath("$.data.name").value("a"))
                .andExpect(jsonPath("$.traceId").value("trace-1"));
    }

    @Test
    void sendsWrapperAndResultAsTheyAre() throws Exception {
        // The JSON comparison is strict: a ResponseWrapper body is sent alone, with no envelope
        // fields added.
        mvc.perform(get("/host/wrapped")).andExpect(content().json("{\"name\":\"raw\"}", true));
        // A handler returning a Result keeps its own code of 7 instead of the default "0".
        mvc.perform(get("/host/result"))
                .andExpect(jsonPath("$.code").value("7"))
                .andExpect(jsonPath("$.data.name").value("r"));
    }

    @Test
    void nullBodyGivesDefaultSuccessOrDefaultJson() throws Exception {
        // A null return gives the configured default success body, or a handler's default JSON;
        // each is matched strictly.
        mvc.perform(get("/host/empty")).andExpect(content().json("{\"ok\":\"yes\"}", true));
        mvc.perform(get("/host/default-json")).andExpect(content().json("{\"done\":true}", true));
    }

    @Test
    void handlerAnnotationsOverrideTheGlobalSettings() throws Exception {
        // Only data is sent, without the envelope around it.
        mvc.perform(get("/host/data-only")).andExpect(content().json("{\"name\":\"d\"}", true));
        // The code here is the HTTP status 200 written as text, instead of "0".
        mvc.perform(get("/host/status-code")).andExpect(jsonPath("$.code").value("200"));
        // Field names are renamed: code becomes rc and data becomes payload, and a success flag is
        // added.
        mvc.perform(get("/host/renamed"))
                .andExpect(jsonPath("$.rc").value("0"))
                .andExpect(jsonPath("$.payload.name").value("n"))
                .andExpect(jsonPath("$.success").value(true));
        // Only the allowed fields remain, so the envelope holds exactly two entries.
        mvc.perform(get("/host/allowed"))
                .andExpect(jsonPath("$", aMapWithSize(2)))
                .andExpect(jsonPath("$.code").value("0"))
                .andExpect(jsonPath("$.data.name").value("l"));
        // The handler's annotation shapes a POST answer so that the request body comes back under
        // echo.
        mvc.perform(post("/host/annotated-body").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"b\"}"))
                .andExpect(jsonPath("$.echo.name").value("b"));
        // the next handler has no annotation: nothing carries over
        mvc.perform(get("/host/item")).andExpect(jsonPath("$.data.name").value("a"));
    }

    @Test
    void responseTemplateRendersNullBodyAndErrorBody() throws Exception {
        // A Velocity template renders the answer. A null body becomes state "0" with text ok, and
        // an error becomes failed E1 with its message as text.
        mvc.perform(get("/host/template")).andExpect(content().json("{\"state\":\"0\",\"text\":\"ok\"}", true));
        mvc.perform(get("/host/template-error")).andExpect(content().json("{\"failed\":\"E1\",\"text\":\"bad\"}", true));
    }
}
