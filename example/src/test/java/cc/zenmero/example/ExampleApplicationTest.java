/*
 * Boots the example application on an in-memory H2 database, with files stored under
 * target/example-storage, and drives it through MockMvc. The single test uploads a text file,
 * reads the new id from the JSON, downloads the file by that id and checks that an unknown id is
 * answered with the code NOT_FOUND.
 */
package cc.zenmero.example;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

import com.jayway.jsonpath.JsonPath;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The example joins the starter and the attachment service: uploads come back in the starter's envelope.
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:example", "zenmero.fs.root=target/example-storage"})
@AutoConfigureMockMvc
class ExampleApplicationTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void uploadsDownloadsAndAnswersUnknownIdsInTheEnvelope() throws Exception {
        String body = mvc.perform(multipart("/api/v1/attachments/upload")
                        .file(new MockMultipartFile("file", "hello.txt", "text/plain", "hello".getBytes())))
                .andExpect(jsonPath("$.code").value("0"))
                .andExpect(jsonPath("$.message").value("ok"))
                .andExpect(jsonPath("$.data.title").value("hello"))
                .andReturn().getResponse().getContentAsString();
        // The id is made by the server on upload, so the download path can only be built from the
        // upload response.
        String id = JsonPath.read(body, "$.data.id");
        // The body must be exactly the uploaded bytes, hello, so the file has to come back
        // unchanged.
        mvc.perform(get("/api/v1/attachments/" + id + "/download")).andExpect(content().string("hello"));
        // Only the code is checked: an unknown id must still produce JSON with a code attribute,
        // here NOT_FOUND.
        mvc.perform(get("/api/v1/attachments/unknown")).andExpect(jsonPath("$.code").value("NOT_FOUND"));
    }
}
