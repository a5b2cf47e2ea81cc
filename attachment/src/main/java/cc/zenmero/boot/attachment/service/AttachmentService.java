/*
 * Contract for the attachment module. It stores uploads singly, from a bare file, or in batches
 * sharing a template. It replaces a file and its metadata, and it reads, downloads, lists by
 * business reference, searches by page and counts per tenant. It also changes status, binds drafts
 * to a business object, deletes singly or in batches, and purges expired records. AttachmentItem
 * is the view that reads and writes return.
 */
package cc.zenmero.boot.attachment.service;

import cc.zenmero.boot.attachment.domain.enums.AttachmentStatus;
import cc.zenmero.boot.attachment.model.AttachmentEffectRequest;
import cc.zenmero.boot.attachment.model.AttachmentItem;
import cc.zenmero.boot.attachment.model.AttachmentSearchRequest;
import cc.zenmero.boot.attachment.model.AttachmentStatistics;
import cc.zenmero.boot.attachment.model.AttachmentUpdateRequest;
import cc.zenmero.boot.attachment.model.AttachmentUploadRequest;
import cc.zenmero.common.model.PageResult;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * 附件服务
 */
public interface AttachmentService {

    AttachmentItem upload(AttachmentUploadRequest request);

    AttachmentItem upload(MultipartFile file);

    List<AttachmentItem> uploadBatch(List<MultipartFile> files, AttachmentUploadRequest template);

    AttachmentItem update(AttachmentUpdateRequest request);

    /**
     * Returns the whole stored content as one in-memory array and passes on IOException from
     * reading storage.
     */
    byte[] downloadBytes(String id) throws IOException;

    void delete(String id);

    void deleteBatch(List<String> ids);

    AttachmentItem detail(String id);

    List<AttachmentItem> listByReference(String refId, String refType, AttachmentStatus status, Boolean publicAccess);

    PageResult<AttachmentItem> search(AttachmentSearchRequest request);

    void updateStatus(List<String> ids, AttachmentStatus status);

    List<AttachmentItem> effect(AttachmentEffectRequest request);

    List<AttachmentItem> detailBatch(List<String> ids);

    AttachmentStatistics getStatistics(String tenantId);

    void cleanExpired();
}
