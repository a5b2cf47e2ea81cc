/*
 * End-to-end tests that boot the host application with MockMvc and drive each attachment endpoint
 * over HTTP. They check JSON responses, the repository and files under target/test-storage.
 * Helpers build text and meta multipart parts, send a request and parse its body into a map,
 * unwrap the data of a successful envelope (code "0"), and locate a stored file by its storageId
 * and fileKey. The tests share one application context and its data, so each uses its own refId,
 * tenantId, file name or content to keep results apart.
 */
package cc.zenmero.boot.attachment;

import cc.zenmero.boot.attachment.domain.repository.AttachmentRepository;
import cc.zenmero.host.AttachmentHostApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Every endpoint of /api/v1/attachments, as AttachmentAutoConfiguration joins it in a host with the starter.
 */
@SpringBootTest(classes = AttachmentHostApplication.class)
@AutoConfigureMockMvc
@SuppressWarnings("unchecked")
class AttachmentApiTest {

    private static final String API = "/api/v1/attachments";

    @Autowired
    private MockMvc mvc;

    /**
     * Read directly to check row fields the JSON assertions do not cover, such as expireAt after
     * an update.
     */
    @Autowired
    private AttachmentRepository repository;

    /**
     * A plain ObjectMapper reading into Map parses small numbers as Integer, which is why
     * assertions compare fileSize, width and counts with int literals.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void uploadStoresByStorageRuleRecordsDraftAndDeduplicates() throws Exception {
        // The avatars group routes to the avatars storage. With no status given, the record starts
        // as DRAFT, and fileSize is 7, the byte length of "alpha-1".
        Map<String, Object> avatar = upload(text("notes.txt", "alpha-1"), "{\"attachmentGroup\":\"avatars\",\"refId\":\"r-up\"}");
        assertThat(avatar).containsEntry("storageId", "avatars").containsEntry("status", "DRAFT")
                .containsEntry("refId", "r-up").containsEntry("fileSize", 7);
        // Local storage yields file: URLs, and the bytes land at
        // target/test-storage/avatars/<fileKey>, where download reads them back.
        assertThat((String) avatar.get("url")).startsWith("file:");
        assertThat(Files.readString(stored(avatar))).isEqualTo("alpha-1");
        assertThat(download(avatar)).isEqualTo("alpha-1");

        // A .pdf without a group goes to the docs storage, and an explicit NORMAL status is kept
        // instead of DRAFT.
        Map<String, Object> doc = upload(text("report.pdf", "pdf-1"), "{\"status\":\"NORMAL\"}");
        assertThat(doc).containsEntry("storageId", "docs").containsEntry("status", "NORMAL");

        // Same bytes under a new name: a new record is created, but it reuses the stored fileKey,
        // and the title is the name without its extension ("copy.txt" gives "copy").
        Map<String, Object> again = upload(text("copy.txt", "alpha-1"), "{\"attachmentGroup\":\"avatars\"}");
        assertThat(again.get("id")).isNotEqualTo(avatar.get("id"));
        assertThat(again).containsEntry("fileKey", avatar.get("fileKey")).containsEntry("title", "copy");
    }

    @Test
    void imageGetsItsSizeAndAThumbnail() throws Exception {
        // A 40x30 PNG, so width 40 and height 30 must be read from the image at upload time.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Map<String, Object> item = upload(new MockMultipartFile("file", "pic.png", "image/png", png.toByteArray()), null);
        assertThat(item).containsEntry("storageId", "images").containsEntry("width", 40).containsEntry("height", 30);

        // The thumbnail key appears after the upload returns, so the test polls batch-detail every
        // 100 ms, up to 50 tries (about 5 s), until thumbFileKey is set.
        String thumbFileKey = null;
        for (int i = 0; i < 50 && thumbFileKey == null; i++) {
            Thread.sleep(100);
            thumbFileKey = (String) batchDetail(item.get("id")).get(0).get("thumbFileKey");
        }
        assertThat(thumbFileKey).isNotNull();
        // The thumbnail is stored in the same images storage as the original.
        assertThat(Paths.get("target/test-storage", "images", thumbFileKey)).exists();

        // An SVG is still routed to images, but no pixel size is recorded (width null) and its
        // bytes are stored unchanged.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"4\" height=\"4\"/>";
        Map<String, Object> vector = upload(new MockMultipartFile("file", "logo.svg", "image/svg+xml", svg.getBytes()), null);
        assertThat(vector).containsEntry("storageId", "images").containsEntry("width", null);
        assertThat(Files.readString(stored(vector))).isEqualTo(svg);
    }

    @Test
    void uploadRefusesEmptyTooLargeAndUnsupportedFiles() throws Exception {
        // Errors go through call rather than data because their envelope carries a non-zero code.
        // Zero bytes gives INVALID_FILE, 5000 bytes exceeds the size limit in force for the test,
        // and an .exe is refused as UNSUPPORTED_TYPE.
        assertThat(call(multipart(API + "/upload").file(text("empty.txt", "")))).containsEntry("code", "INVALID_FILE");
        assertThat(call(multipart(API + "/upload").file(text("big.txt", "x".repeat(5000)))))
                .containsEntry("code", "FILE_TOO_LARGE");
        assertThat(call(multipart(API + "/upload").file(text("run.exe", "exe")))).containsEntry("code", "UNSUPPORTED_TYPE");
    }

    @Test
    void simpleAndBatchUpload() throws Exception {
        // The simple endpoint takes only a file, so the item defaults to DRAFT and its extension
        // comes from the file name.
        Map<String, Object> simple = data(call(multipart(API + "/upload/simple").file(text("simple.txt", "simple-1"))));
        assertThat(simple).containsEntry("status", "DRAFT").containsEntry("extension", "txt");

        // Batch upload sends several parts named files plus one meta part; its refId and
        // uploadBatchKey must appear on every returned item.
        List<Map<String, Object>> batch = (List<Map<String, Object>>) call(multipart(API + "/upload/batch")
                .file(new MockMultipartFile("files", "b1.txt", "text/plain", "batch-1".getBytes()))
                .file(new MockMultipartFile("files", "b2.txt", "text/plain", "batch-2".getBytes()))
                .file(meta("{\"refId\":\"r-batch\",\"uploadBatchKey\":\"k-batch\"}"))).get("data");
        assertThat(batch).hasSize(2).allSatisfy(item -> assertThat(item)
                .containsEntry("refId", "r-batch").containsEntry("uploadBatchKey", "k-batch"));
    }

    @Test
    void updateReplacesTheStoredFileAndMetadata() throws Exception {
        // Starts from a NORMAL item bound to r-update so the update can be shown to leave status
        // and binding intact.
        Map<String, Object> item = upload(text("draft.txt", "version-1"), "{\"status\":\"NORMAL\",\"refId\":\"r-update\"}");
        // The multipart builder defaults to POST, so the method is set to PUT explicitly.
        MockMultipartHttpServletRequestBuilder put = multipart(HttpMethod.PUT, API + "/" + item.get("id"));
        Map<String, Object> updated = data(call(put.file(text("final.txt", "version-2"))
                .file(meta("{\"alt\":\"final\",\"refId\":\"r-update\"}"))));
        assertThat(updated).containsEntry("id", item.get("id")).containsEntry("alt", "final").containsEntry("status", "NORMAL");
        // Download returns the new bytes, while the path built from the original storageId and
        // fileKey no longer exists, so the old stored file was removed.
        assertThat(download(item)).isEqualTo("version-2");
        assertThat(stored(item)).doesNotExist();
        // The reference listing still returns exactly this one item.
        assertThat((List<Map<String, Object>>) call(get(API + "/reference").param("refId", "r-update")).get("data"))
                .extracting(i -> i.get("id")).containsExactly(item.get("id"));
        // expireAt was never supplied, and it stays null in the row after the update.
        assertThat(repository.findById((String) item.get("id")).orElseThrow().getExpireAt()).isNull();
    }

    @Test
    void deleteRemovesRecordAndFileButKeepsSharedContent() throws Exception {
        // first and second have the same content and therefore one stored file; solo has its own.
        Map<String, Object> first = upload(text("s1.txt", "shared-x"), null);
        Map<String, Object> second = upload(text("s2.txt", "shared-x"), null);
        Map<String, Object> solo = upload(text("solo.txt", "solo-x"), null);

        // Deleting first removes its record, so detail now answers NOT_FOUND, but it keeps the
        // file that second still points to.
        call(delete(API + "/" + first.get("id")));
        assertThat(call(get(API + "/" + first.get("id")))).containsEntry("code", "NOT_FOUND");
        assertThat(stored(second)).exists();

        // Batch delete takes a JSON array of ids in the body. Once no record references the shared
        // file, both stored files are gone, and batch-detail returns nothing for those ids.
        call(delete(API + "/batch").contentType(MediaType.APPLICATION_JSON)
                .content(mapper.writeValueAsString(List.of(second.get("id"), solo.get("id")))));
        assertThat(batchDetail(second.get("id"), solo.get("id"))).isEmpty();
        assertThat(stored(second)).doesNotExist();
        assertThat(stored(solo)).doesNotExist();
    }

    @Test
    void detailIsEvictedOnChangeAndBatchDetailListsItems() throws Exception {
        // Reads DRAFT, changes status, then reads again: the second detail must show NORMAL, so
        // the earlier read must not be served after the change.
        Map<String, Object> item = upload(text("detail.txt", "detail-1"), null);
        assertThat(data(call(get(API + "/" + item.get("id"))))).containsEntry("status", "DRAFT");
        call(patch(API + "/status").param("ids", (String) item.get("id")).param("status", "NORMAL"));
        assertThat(data(call(get(API + "/" + item.get("id"))))).containsEntry("status", "NORMAL");
        // An unknown id is skipped rather than failing the whole batch.
        assertThat(batchDetail(item.get("id"), "missing")).extracting(i -> i.get("id")).containsExactly(item.get("id"));
    }

    @Test
    void listByReferenceFiltersTypeStatusAndPublicAccess() throws Exception {
        // Only the first upload matches all four filters: the second stays DRAFT with no
        // publicAccess, and the third has refType page.
        Map<String, Object> wanted = upload(text("r1.txt", "ref-1"),
                "{\"refId\":\"r-ref\",\"refType\":\"post\",\"status\":\"NORMAL\",\"publicAccess\":true}");
        upload(text("r2.txt", "ref-2"), "{\"refId\":\"r-ref\",\"refType\":\"post\"}");
        upload(text("r3.txt", "ref-3"), "{\"refId\":\"r-ref\",\"refType\":\"page\",\"status\":\"NORMAL\"}");
        List<Map<String, Object>> found = (List<Map<String, Object>>) call(get(API + "/reference")
                .param("refId", "r-ref").param("refType", "post").param("status", "NORMAL").param("publicAccess", "true")).get("data");
        assertThat(found).extracting(i -> i.get("id")).containsExactly(wanted.get("id"));
    }

    @Test
    void searchFiltersPagesAndSorts() throws Exception {
        // Contents are 12, 8 and 8 bytes long; bob's file is excluded by uploader, which leaves
        // two matches.
        upload(text("search-big.txt", "search-12345"), "{\"uploader\":\"alice\",\"tenantId\":\"t-search\"}");
        Map<String, Object> small = upload(text("search-small.txt", "search-1"), "{\"uploader\":\"alice\",\"tenantId\":\"t-search\"}");
        upload(text("search-other.txt", "search-2"), "{\"uploader\":\"bob\",\"tenantId\":\"t-search\"}");

        // Sorted by fileSize ascending with page size 1, page 1 holds the 8-byte file, while total
        // still counts both matches.
        Map<String, Object> page = data(call(post(API + "/search").contentType(MediaType.APPLICATION_JSON).content(
                "{\"keyword\":\"search\",\"mimeType\":\"text/\",\"extension\":\"txt\",\"uploader\":\"alice\",\"tenantId\":\"t-search\","
                        + "\"minSize\":1,\"maxSize\":100,\"startCreatedAt\":0,\"sortBy\":\"fileSize\",\"sortOrder\":\"asc\",\"size\":1}")));
        assertThat(page).containsEntry("total", 2).containsEntry("page", 1).containsEntry("size", 1);
        assertThat((List<Map<String, Object>>) page.get("items")).extracting(i -> i.get("id")).containsExactly(small.get("id"));
        // An empty body falls back to the request defaults, so the page is 1.
        assertThat(data(call(post(API + "/search").contentType(MediaType.APPLICATION_JSON).content("{}"))))
                .containsEntry("page", 1);
    }

    @Test
    void statusChangesOnlyAlongAllowedTransitions() throws Exception {
        // Uploads start as DRAFT. Going straight from DRAFT to ARCHIVED is refused, while going
        // through NORMAL first is accepted.
        Map<String, Object> item = upload(text("status.txt", "status-1"), null);
        String id = (String) item.get("id");
        assertThat(call(patch(API + "/status").param("ids", id).param("status", "ARCHIVED")))
                .containsEntry("code", "INVALID_STATUS");
        call(patch(API + "/status").param("ids", id).param("status", "NORMAL"));
        call(patch(API + "/status").param("ids", id).param("status", "ARCHIVED"));
        assertThat(batchDetail(id).get(0)).containsEntry("status", "ARCHIVED");
    }

    @Test
    void effectBindsDraftsByIdsOrBatchKeyAndRefusesOthers() throws Exception {
        // One draft will be bound by id and the other by its batch key; both belong to tenant t-e.
        Map<String, Object> draft = upload(text("e1.txt", "effect-1"), "{\"tenantId\":\"t-e\"}");
        upload(text("e2.txt", "effect-2"), "{\"tenantId\":\"t-e\",\"uploadBatchKey\":\"k-effect\"}");
        String byIds = "{\"ids\":[\"" + draft.get("id") + "\"],\"refId\":\"order-1\",\"refType\":\"order\"}";

        // The X-Tenant header feeds the host's user context, and a tenant other than the draft's
        // is denied.
        assertThat(call(post(API + "/effect").header("X-Tenant", "t-other").contentType(MediaType.APPLICATION_JSON).content(byIds)))
                .containsEntry("code", "PERMISSION_DENIED");
        List<Map<String, Object>> effected = (List<Map<String, Object>>) call(post(API + "/effect").header("X-Tenant", "t-e")
                .contentType(MediaType.APPLICATION_JSON).content(byIds)).get("data");
        assertThat(effected.get(0)).containsEntry("status", "NORMAL").containsEntry("refId", "order-1").containsEntry("refType", "order");
        // Repeating the same binding fails with INVALID_STATUS because the item has left DRAFT.
        assertThat(call(post(API + "/effect").contentType(MediaType.APPLICATION_JSON).content(byIds)))
                .containsEntry("code", "INVALID_STATUS");

        // Binding by key affects only the single draft uploaded with k-effect.
        List<Map<String, Object>> byKey = (List<Map<String, Object>>) call(post(API + "/effect").contentType(MediaType.APPLICATION_JSON)
                .content("{\"uploadBatchKey\":\"k-effect\",\"refId\":\"order-2\",\"refType\":\"order\"}")).get("data");
        assertThat(byKey).hasSize(1).allSatisfy(i -> assertThat(i).containsEntry("status", "NORMAL").containsEntry("refId", "order-2"));
    }

    @Test
    void statisticsCountsTenantFilesAndTypes() throws Exception {
        // t-stat holds two text/plain files of 3 and 5 bytes, and the PDF under t-other must not
        // count. The result is count 2, totalSize 8 and one text type with 2 files.
        upload(text("st1.txt", "abc"), "{\"tenantId\":\"t-stat\"}");
        upload(text("st2.txt", "abcde"), "{\"tenantId\":\"t-stat\"}");
        upload(new MockMultipartFile("file", "st3.pdf", "application/pdf", "pdf".getBytes()), "{\"tenantId\":\"t-other\"}");
        Map<String, Object> statistics = data(call(get(API + "/statistics").param("tenantId", "t-stat")));
        assertThat(statistics).containsEntry("count", 2).containsEntry("totalSize", 8);
        assertThat((Map<String, Object>) statistics.get("typeMap")).isEqualTo(Map.of("text", 2));
    }

    @Test
    void cleanExpiredRemovesExpiredAndStaleDrafts() throws Exception {
        // expireAt 1000 is one second after the epoch, long past. The second upload stays DRAFT,
        // and kept is NORMAL with no expiry.
        Map<String, Object> expired = upload(text("old.txt", "clean-1"), "{\"status\":\"NORMAL\",\"expireAt\":1000}");
        Map<String, Object> draft = upload(text("draft.txt", "clean-2"), null);
        Map<String, Object> kept = upload(text("kept.txt", "clean-3"), "{\"status\":\"NORMAL\"}");
        // The pause lets the draft age before cleaning; the test expects it to count as stale
        // after just over a second.
        Thread.sleep(1100);
        call(post(API + "/clean-expired"));
        // Only kept survives, and both removed records also lose their stored files.
        assertThat(batchDetail(expired.get("id"), draft.get("id"), kept.get("id")))
                .extracting(i -> i.get("id")).containsExactly(kept.get("id"));
        assertThat(stored(expired)).doesNotExist();
        assertThat(stored(draft)).doesNotExist();
        assertThat(stored(kept)).exists();
    }

    /**
     * Uploads one file, adds a meta part only when JSON is given, and returns the data of a
     * successful response.
     */
    private Map<String, Object> upload(MockMultipartFile file, String meta) throws Exception {
        MockMultipartHttpServletRequestBuilder request = multipart(API + "/upload").file(file);
        return data(call(meta == null ? request : request.file(meta(meta))));
    }

    /**
     * Posts the ids as a JSON array and returns the data list; each id is serialised as given.
     */
    private List<Map<String, Object>> batchDetail(Object... ids) throws Exception {
        return (List<Map<String, Object>>) call(post(API + "/batch-detail").contentType(MediaType.APPLICATION_JSON)
                .content(mapper.writeValueAsString(ids))).get("data");
    }

    /**
     * Reads the body with the response's own charset; the contents used here are ASCII, so the
     * charset does not change the result.
     */
    private String download(Map<String, Object> item) throws Exception {
        return mvc.perform(get(API + "/" + item.get("id") + "/download")).andReturn().getResponse().getContentAsString();
    }

    /**
     * Returns the parsed envelope whatever the HTTP status, so error responses can be checked by
     * their code; an empty body becomes an empty map.
     */
    private Map<String, Object> call(MockHttpServletRequestBuilder request) throws Exception {
        String body = mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return body.isEmpty() ? Map.of() : mapper.readValue(body, Map.class);
    }

    /**
     * Fails the test unless code is "0", then returns data as a map; callers that expect list data
     * read it from call directly.
     */
    private static Map<String, Object> data(Map<String, Object> envelope) {
        assertThat(envelope).containsEntry("code", "0");
        return (Map<String, Object>) envelope.get("data");
    }

    private static MockMultipartFile text(String name, String content) {
        return new MockMultipartFile("file", name, "text/plain", content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A part named meta, with an empty file name and a JSON content type, carries the request
     * fields next to the file parts.
     */
    private static MockMultipartFile meta(String json) {
        return new MockMultipartFile("meta", "", MediaType.APPLICATION_JSON_VALUE, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Mirrors the local layout that the assertions rely on:
     * target/test-storage/<storageId>/<fileKey>.
     */
    private static Path stored(Map<String, Object> item) {
        return Paths.get("target/test-storage", (String) item.get("storageId"), (String) item.get("fileKey"));
    }
}
