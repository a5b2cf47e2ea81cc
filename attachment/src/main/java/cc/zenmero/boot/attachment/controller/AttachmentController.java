/*
 * Exposes the attachment service over REST under /api/v1/attachments. Each handler makes exactly
 * one AttachmentService call and has no logic of its own beyond merging multipart file parts into
 * request objects. Void handlers answer with an empty 200 body.
 */
package cc.zenmero.boot.attachment.controller;

import cc.zenmero.boot.attachment.domain.enums.AttachmentStatus;
import cc.zenmero.boot.attachment.model.AttachmentEffectRequest;
import cc.zenmero.boot.attachment.model.AttachmentItem;
import cc.zenmero.boot.attachment.model.AttachmentSearchRequest;
import cc.zenmero.boot.attachment.model.AttachmentStatistics;
import cc.zenmero.boot.attachment.model.AttachmentUpdateRequest;
import cc.zenmero.boot.attachment.model.AttachmentUploadRequest;
import cc.zenmero.boot.attachment.service.AttachmentService;
import cc.zenmero.common.model.PageResult;

import java.io.IOException;
import java.util.List;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v1/attachments")
public class AttachmentController {

    private final AttachmentService attachmentService;

    /**
     * The controller is found by the module's component scan and needs an AttachmentService bean.
     * The auto-configuration provides one only in embedded mode.
     */
    public AttachmentController(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    @PostMapping(value = "/upload", consumes = "multipart/form-data")
    public AttachmentItem upload(@RequestPart("file") MultipartFile file,
                                 @RequestPart(value = "meta", required = false) AttachmentUploadRequest meta) {
        // The meta part is optional. Without it, the request carries only the file. With it, the
        // file part overwrites any file field in meta, so the stored file always comes from the
        // file part.
        if (meta == null) {
            meta = AttachmentUploadRequest.builder().file(file).build();
        } else {
            meta.setFile(file);
        }
        return attachmentService.upload(meta);
    }

    /**
     * The file is bound as a request parameter, and no metadata is accepted. It goes to the
     * single-argument upload overload.
     */
    @PostMapping(value = "/upload/simple", consumes = "multipart/form-data")
    public AttachmentItem uploadSimple(@RequestParam("file") MultipartFile file) {
        return attachmentService.upload(file);
    }

    @PostMapping(value = "/upload/batch", consumes = "multipart/form-data")
    public List<AttachmentItem> uploadBatch(@RequestPart("files") List<MultipartFile> files,
                                            @RequestPart(value = "meta", required = false) AttachmentUploadRequest meta) {
        // One meta object applies to every file in the batch. The files are not put into meta but
        // passed alongside it, and an empty request stands in when meta is absent.
        if (meta == null) {
            meta = AttachmentUploadRequest.builder().build();
        }
        return attachmentService.uploadBatch(files, meta);
    }

    @PutMapping(value = "/{id}", consumes = "multipart/form-data")
    public AttachmentItem update(@PathVariable String id,
                                 @RequestPart("file") MultipartFile file,
                                 @RequestPart(value = "meta", required = false) AttachmentUpdateRequest meta) {
        // The path id always wins over any id sent in meta, and the file part is required even for
        // an update.
        if (meta == null) {
            meta = AttachmentUpdateRequest.builder().id(id).file(file).build();
        } else {
            meta.setId(id);
            meta.setFile(file);
        }
        return attachmentService.update(meta);
    }

    @GetMapping("/{id}/download")
    public ResponseEntity<byte[]> download(@PathVariable String id) throws IOException {
        // The whole file is read into memory as one byte array before the response is written.
        byte[] content = attachmentService.downloadBytes(id);
        // The download filename is the attachment id, not the original name, so clients save the
        // file under its id.
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + id + "\"")
                .body(content);
    }

    @DeleteMapping("/{id}")
    public void delete(@PathVariable String id) {
        attachmentService.delete(id);
    }

    @DeleteMapping("/batch")
    public void deleteBatch(@RequestBody List<String> ids) {
        attachmentService.deleteBatch(ids);
    }

    @GetMapping("/{id}")
    public AttachmentItem detail(@PathVariable String id) {
        return attachmentService.detail(id);
    }

    /**
     * Only refId is required. Omitted filters reach the service as null, and status must match an
     * AttachmentStatus constant name.
     */
    @GetMapping("/reference")
    public List<AttachmentItem> listByReference(@RequestParam String refId,
                                                @RequestParam(required = false) String refType,
                                                @RequestParam(required = false) AttachmentStatus status,
                                                @RequestParam(required = false) Boolean publicAccess) {
        return attachmentService.listByReference(refId, refType, status, publicAccess);
    }

    @PostMapping("/search")
    public PageResult<AttachmentItem> search(@RequestBody AttachmentSearchRequest request) {
        return attachmentService.search(request);
    }

    @PatchMapping("/status")
    public void updateStatus(@RequestParam List<String> ids, @RequestParam AttachmentStatus status) {
        attachmentService.updateStatus(ids, status);
    }

    @PostMapping("/effect")
    public List<AttachmentItem> effect(@RequestBody AttachmentEffectRequest request) {
        return attachmentService.effect(request);
    }

    @PostMapping("/batch-detail")
    public List<AttachmentItem> detailBatch(@RequestBody List<String> ids) {
        return attachmentService.detailBatch(ids);
    }

    @GetMapping("/statistics")
    public AttachmentStatistics statistics(@RequestParam(required = false) String tenantId) {
        return attachmentService.getStatistics(tenantId);
    }

    /**
     * Cleanup of expired attachments runs only when this endpoint is called; nothing here
     * schedules it.
     */
    @PostMapping("/clean-expired")
    public void cleanExpired() {
        attachmentService.cleanExpired();
    }
}
