package cc.zenmero.boot.attachment.service;

import cc.zenmero.boot.attachment.config.AttachmentProperties;
import cc.zenmero.boot.attachment.domain.entity.AttachmentEntity;
import cc.zenmero.boot.attachment.domain.enums.AttachmentStatus;
import cc.zenmero.boot.attachment.domain.repository.AttachmentRepository;
import cc.zenmero.boot.attachment.exception.AttachmentException;
import cc.zenmero.boot.attachment.infra.async.ThumbnailGenerator;
import cc.zenmero.boot.attachment.infra.cache.AttachmentCacheManager;
import cc.zenmero.boot.attachment.infra.context.AttachmentUserContext;
import cc.zenmero.boot.attachment.infra.strategy.access.AttachmentUrlCustomizer;
import cc.zenmero.boot.attachment.infra.strategy.processor.AttachmentProcessorChain;
import cc.zenmero.boot.attachment.infra.strategy.storage.StorageSelector;
import cc.zenmero.boot.attachment.infra.strategy.upload.AttachmentUploadStrategy;
import cc.zenmero.boot.attachment.infra.strategy.upload.rule.UploadRuleEngine;
import cc.zenmero.boot.attachment.model.AccessContext;
import cc.zenmero.boot.attachment.model.AccessUrl;
import cc.zenmero.boot.attachment.model.AttachmentEffectRequest;
import cc.zenmero.boot.attachment.model.AttachmentItem;
import cc.zenmero.boot.attachment.model.AttachmentSearchRequest;
import cc.zenmero.boot.attachment.model.AttachmentStatistics;
import cc.zenmero.boot.attachment.model.AttachmentUpdateRequest;
import cc.zenmero.boot.attachment.model.AttachmentUploadRequest;
import cc.zenmero.boot.attachment.model.AttachmentUploadResult;
import cc.zenmero.boot.attachment.model.UploadContext;
import cc.zenmero.common.json.JacksonUtils;
import cc.zenmero.common.model.PageResult;
import cc.zenmero.fs.service.FileStorageService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * <h1>附件服务实现 — 同步文件上传（直接返回完整结果）</h1>
 * 
 * <p><b>核心设计原则：</b></p>
 * <ul>
 *   <li>✅ 所有上传接口：同步处理，直接返回完整 AttachmentItem</li>
 *   <li>✅ 上传流程：文件上传 → 写入数据库 → 触发异步缩略图生成</li>
 *   <li>✅ 异步任务：仅用于缩略图生成，不影响主流程响应</li>
 * </ul>
 * 
 * <p><b>异步任务设计说明：</b></p>
 * <table border="1">
 *   <tr><th>任务类型</th><th>是否异步</th><th>原因</th><th>接口示例</th></tr>
 *   <tr><td>文件上传</td><td>❌ 否</td><td>用户需要立即获取结果</td><td>upload()</td></tr>
 *   <tr><td>批量上传</td><td>❌ 否</td><td>返回全部结果数组</td><td>uploadBatch()</td></tr>
 *   <tr><td>缩略图生成</td><td>✅ 是</td><td>不影响主流程，后台生成</td><td>ThumbnailGenerator.generateThumbnail()</td></tr>
 *   <tr><td>附件生效</td><td>❌ 否</td><td>用户需要立即获取结果</td><td>effect()</td></tr>
 * </table>
 * 
 */
@Slf4j
public class AttachmentServiceImpl implements AttachmentService {

    /**
     * Collaborators injected through the constructor: the repository persists AttachmentEntity
     * rows, the file storage service reads and deletes stored bytes by storage id and file key,
     * and properties supply limits and defaults such as max file size, allowed extensions, draft
     * TTL, the dedup switch and the default access-URL lifetime.
     */
    private final AttachmentRepository repository;
    private final FileStorageService fileStorageService;
    private final AttachmentProperties properties;
    private final StorageSelector storageSelector;
    private final UploadRuleEngine uploadRuleEngine;
    private final AttachmentUrlCustomizer urlCustomizer;
    private final AttachmentUserContext userContext;
    private final AttachmentProcessorChain processorChain;
    private final ThumbnailGenerator thumbnailGenerator;
    private final AttachmentCacheManager cacheManager;

    /**
     * Stores each collaborator as given, with no null checks, so a missing one only surfaces when
     * the first method that uses it runs.
     */
    public AttachmentServiceImpl(AttachmentRepository repository, FileStorageService fileStorageService,
                                 AttachmentProperties properties,
                                 StorageSelector storageSelector,
                                 UploadRuleEngine uploadRuleEngine,
                                 AttachmentUrlCustomizer urlCustomizer,
                                 AttachmentUserContext userContext,
                                 AttachmentProcessorChain processorChain,
                                 ThumbnailGenerator thumbnailGenerator,
                                 AttachmentCacheManager cacheManager) {
        this.repository = repository;
        this.fileStorageService = fileStorageService;
        this.properties = properties;
        this.storageSelector = storageSelector;
        this.uploadRuleEngine = uploadRuleEngine;
        this.urlCustomizer = urlCustomizer;
        this.userContext = userContext;
        this.processorChain = processorChain;
        this.thumbnailGenerator = thumbnailGenerator;
        this.cacheManager = cacheManager;
    }

    /**
     * 获取当前用户标识（从宿主项目上下文获取）
     */
    private String getCurrentUploader() {
        // Fallback uploader, used by buildUploadContext only when the request carries no uploader
        // text.
        return userContext.getUsername();
    }

    /**
     * 获取当前租户ID
     */
    private String getCurrentTenantId() {
        // Fallback tenant, used by buildUploadContext only when the request carries no tenant
        // text.
        return userContext.getTenantId();
    }

    // ==================== 上传接口 ====================

    /**
     * ✅ 单文件上传（同步处理，直接返回完整结果）
     * 
     * <p><b>完整流程：</b></p>
     * <ol>
     *   <li>校验文件有效性（大小、类型）</li>
     *   <li>按内容摘要去重，命中则复用已存在的物理文件</li>
     *   <li>使用策略引擎选择上传策略</li>
     *   <li>执行上传策略上传文件</li>
     *   <li>构建 AttachmentEntity 并保存到数据库</li>
     *   <li>执行后置处理器链（processorChain.afterUpload）</li>
     *   <li>触发异步缩略图生成（仅图片文件）</li>
     *   <li>返回完整 AttachmentItem（包含 id, url, name 等）</li>
     * </ol>
     */
    @Override
    @Transactional
    public AttachmentItem upload(AttachmentUploadRequest request) {
        // A null or zero-length file is rejected before any digest, storage or database work
        // happens.
        MultipartFile file = request.getFile();
        if (file == null || file.isEmpty()) {
            throw new AttachmentException("INVALID_FILE", "上传文件不能为空");
        }

        // 基础校验（大小、类型）
        validateFile(file);

        // 构建 UploadContext（供策略引擎和后置处理器使用）
        UploadContext context = buildUploadContext(file, request);

        // ✨ 全局去重：按 SHA-1 计算内容摘要（若开启去重）
        String contentId = computeSha1(file);
        // Dedup runs only when it is enabled and the digest succeeded; computeSha1 returns null on
        // any read failure, which sends the upload down the normal path and stores a null
        // contentId.
        if (isDeduplicateEnabled() && StringUtils.hasText(contentId)) {
            // The lookup is scoped to the storage the selector picks for this context, so
            // identical content held in a different storage is not reused; records with status
            // DELETED are ignored.
            String storageId = storageSelector.select(context);
            Optional<AttachmentEntity> existing = repository
                    .findFirstByContentIdAndStorageIdAndStatusNot(contentId, storageId, AttachmentStatus.DELETED);
            // On a hit the new record copies the matched record's file key, URL, thumbnail and
            // dimensions and the method returns early, so beforeUpload, the upload strategy,
            // afterUpload and thumbnail generation are all skipped for this upload.
            if (existing.isPresent()) {
                // 命中：复用 fileKey，仅新增元数据记录
                AttachmentEntity dup = buildDedupEntity(request, context, existing.get(), contentId);
                repository.save(dup);
                log.info("附件去重命中: contentId={}, 复用 fileKey={}, 新增记录 id={}",
                        contentId, dup.getFileKey(), dup.getId());
                return enrichWithAccessUrl(dup);
            }
        }

        // 执行前置处理器（可在此对 context 做额外处理）
        processorChain.beforeUpload(context);

        // 使用策略引擎选择上传策略
        AttachmentUploadStrategy strategy = uploadRuleEngine.selectStrategy(context);
        log.debug("选用上传策略: {}", strategy.getClass().getSimpleName());

        // 执行上传
        AttachmentUploadResult uploadResult = strategy.upload(request, context);

        // 构建 AttachmentEntity 并保存
        AttachmentEntity entity = buildEntity(request, uploadResult, context, contentId);
        // buildEntity gives the entity a fresh random UUID, so this save inserts a new row;
        // afterUpload and the thumbnail request below both refer to that id.
        repository.save(entity);

        // 执行后置处理器（业务通知等轻量同步操作可在此完成）
        processorChain.afterUpload(entity, context);

        // ✨ 关键：触发异步缩略图生成（仅图片文件，不影响当前上传响应）
        if (isImage(context.getMimeType()) && uploadResult.getThumbFileKey() == null) {
            try {
                byte[] fileBytes = file.getBytes();
                thumbnailGenerator.generateThumbnail(
                    entity.getStorageId(), 
                    fileBytes, 
                    entity.getFileKey(), 
                    entity.getTitle(), 
                    entity.getId()
                );
            } catch (Exception e) {
                log.error("触发异步缩略图生成失败", e);
            }
        }

        log.info("附件上传成功: id={}, fileKey={}", entity.getId(), entity.getFileKey());
        // ✅ 直接返回完整 AttachmentItem（同步返回结果）
        return enrichWithAccessUrl(entity);
    }

    /**
     * ✅ 仅文件的简单上传（无元数据）
     */
    @Override
    public AttachmentItem upload(MultipartFile file) {
        // Builds a request carrying only the file, so every metadata field is null:
        // applyRequestMetadata then falls back to publicAccess false and status DRAFT, and
        // uploader and tenant come from the user context.
        return upload(AttachmentUploadRequest.builder().file(file).build());
    }

    /**
     * ✅ 批量上传（同步处理，返回全部结果）
     * 
     * <p><b>实现方式：</b></p>
     * <ul>
     *   <li>循环调用 upload() 方法逐个上传</li>
     *   <li>收集全部结果后统一返回数组</li>
     * </ul>
     */
    public List<AttachmentItem> uploadBatch(List<AttachmentUploadRequest> requests) {
        // Null or empty input yields an immutable empty list; otherwise requests are uploaded one
        // by one in order, and an exception from any request stops the stream so no partial list
        // is returned.
        if (requests == null || requests.isEmpty()) {
            return Collections.emptyList();
        }
        // 同步循环处理，返回全部结果
        return requests.stream().map(this::upload).collect(Collectors.toList());
    }

    /**
     * 同步批量上传（文件列表 + 统一上传模板）
     */
    @Override
    public List<AttachmentItem> uploadBatch(List<MultipartFile> files, AttachmentUploadRequest template) {
        // The template is read once per file without a null check, so it must be non-null whenever
        // files is non-empty.
        if (files == null || files.isEmpty()) {
            return Collections.emptyList();
        }
        List<AttachmentUploadRequest> requests = new ArrayList<>();
        for (MultipartFile file : files) {
            // Each file gets the same template values, including uploadBatchKey, so all files of
            // one call can later be found together by effect() through that key.
            AttachmentUploadRequest req = AttachmentUploadRequest.builder()
                    .file(file)
                    .alt(template.getAlt())
                    .description(template.getDescription())
                    .tags(template.getTags())
                    .publicAccess(template.getPublicAccess())
                    .expireAt(template.getExpireAt())
                    .status(template.getStatus())
                    .refId(template.getRefId())
                    .refType(template.getRefType())
                    .extras(template.getExtras())
                    .uploader(template.getUploader())
                    .tenantId(template.getTenantId())
                    .attachmentGroup(template.getAttachmentGroup())
                    .uploadBatchKey(template.getUploadBatchKey())
                    .build();
            requests.add(req);
        }
        // Delegates to the list overload, which calls upload() once per request.
        return uploadBatch(requests);
    }

    // ==================== 修改/删除接口 ====================

    /**
     * ✅ 更新附件（同步处理，直接返回更新后的结果）
     * 
     * <p><b>更新流程：</b></p>
     * <ol>
     *   <li>查询现有记录</li>
     *   <li>如果有新文件，重新上传并替换文件信息</li>
     *   <li>否则更新元数据字段（alt、description、tags 等）</li>
     *   <li>保存到数据库</li>
     *   <li>返回更新后的完整结果</li>
     * </ol>
     */
    @Override
    @Transactional
    public AttachmentItem update(AttachmentUpdateRequest request) {
        // Only a null id is rejected here; any other value that matches no row fails in findById
        // below with NOT_FOUND.
        String id = request.getId();
        if (id == null) {
            throw new AttachmentException("INVALID_PARAM", "更新时必须提供附件ID");
        }

        AttachmentEntity entity = repository.findById(id)
                .orElseThrow(() -> new AttachmentException("NOT_FOUND", "附件不存在: " + id));

        // 处理新文件（若有）
        MultipartFile newFile = request.getFile();
        // A non-empty new file switches to the replacement path; a null or empty file falls
        // through to the metadata-only update, which ignores the file field.
        if (newFile != null && !newFile.isEmpty()) {
            // 重新上传新文件（先上传，确认成功后再删旧物理文件，避免上传失败导致元数据悬空）
            AttachmentUploadRequest uploadReq = AttachmentUploadRequest.builder()
                    .file(newFile)
                    .alt(request.getAlt())
                    .description(request.getDescription())
                    .tags(request.getTags())
                    .publicAccess(request.getPublicAccess())
                    .expireAt(request.getExpireAt())
                    .status(request.getStatus() != null ? request.getStatus() : entity.getStatus())
                    .refId(request.getRefId())
                    .refType(request.getRefType())
                    .extras(request.getExtras())
                    .uploader(request.getUploader())
                    .tenantId(request.getTenantId())
                    .attachmentGroup(request.getAttachmentGroup())
                    .build();
            // The new file goes through the full upload(), dedup included, so it creates a
            // temporary record with its own id; that record is loaded back so its stored-file
            // fields can be copied onto the existing entity. Status falls back to the current
            // entity status instead of upload's DRAFT default.
            AttachmentItem newItem = this.upload(uploadReq);
            AttachmentEntity uploaded = repository.findById(newItem.getId()).orElseThrow();

            // 全局去重：仅当旧文件内容未被其他附件复用时才删除旧物理文件
            if (!StringUtils.hasText(entity.getContentId())
                    || !entity.getContentId().equals(newItem.getContentId())) {
                // The old stored object is considered for removal only when the old record had no
                // digest or the new content's digest differs; with equal digests it is left in
                // place. Even when considered, deletePhysicalIfLastReference keeps it while any
                // other non-deleted record shares the old digest.
                deletePhysicalIfLastReference(entity);
            }

            // copy 新上传的（入库）信息到更新后的实体，并删除新上传产生的记录
            BeanUtils.copyProperties(uploaded, entity, "id", "createdAt", "name", "extInfo");
            // copyProperties has just moved the temporary record's fields (file key, URL, digest,
            // storage, size, status, request metadata) onto the existing entity while keeping its
            // id, createdAt, name and extInfo, so request extras do not change extInfo on this
            // path. Deleting the temporary row leaves only the original id, now pointing at the
            // new file.
            repository.delete(uploaded);
            entity.setId(id);
            repository.save(entity);
            // 清除缓存
            cacheManager.evict("attachments", id);
            log.info("附件文件替换成功: id={}", id);
            return enrichWithAccessUrl(entity);
        }

        // 仅更新元数据
        if (request.getAlt() != null) entity.setAlt(request.getAlt());
        // Each field changes only when the request supplies it: null keeps the stored value, and
        // refId and refType additionally ignore empty or blank strings, so none of these can be
        // cleared to null through this path.
        if (request.getDescription() != null) entity.setDescription(request.getDescription());
        if (request.getTags() != null) entity.setTags(request.getTags());
        if (request.getPublicAccess() != null) entity.setPublicAccess(request.getPublicAccess());
        if (request.getExpireAt() != null) entity.setExpireAt(request.getExpireAt());
        if (request.getStatus() != null) entity.setStatus(request.getStatus());
        if (StringUtils.hasText(request.getRefId())) entity.setRefId(request.getRefId());
        if (StringUtils.hasText(request.getRefType())) entity.setRefType(request.getRefType());
        if (request.getAttachmentGroup() != null) entity.setAttachmentGroup(request.getAttachmentGroup());
        // Extras replace the whole stored JSON only when non-empty; a serialization failure is
        // logged and leaves the previous extInfo untouched.
        if (request.getExtras() != null && !request.getExtras().isEmpty()) {
            try {
                entity.setExtInfo(JacksonUtils.toJson(request.getExtras()));
            } catch (RuntimeException e) {
                log.warn("序列化 extras 失败", e);
            }
        }

        // Evicting after the save means the next detail() for this id rebuilds its item from the
        // repository.
        repository.save(entity);
        // 清除缓存
        cacheManager.evict("attachments", id);
        log.info("附件元数据更新成功: id={}", id);
        return enrichWithAccessUrl(entity);
    }

    // ==================== 下载接口 ====================

    /**
     * ✅ 文件下载（同步获取字节数组，直接返回）
     * 
     * <p><b>下载流程：</b></p>
     * <ol>
     *   <li>查询附件元数据（获取 storageId、fileKey）</li>
     *   <li>使用 ByteArrayOutputStream 接收文件内容</li>
     *   <li>调用 FileStorageService.get() 同步获取文件</li>
     *   <li>返回字节数组供 Controller 返回给客户端</li>
     * </ol>
     */
    @Override
    public byte[] downloadBytes(String id) throws IOException {
        // An unknown id fails with NOT_FOUND before any storage call; the whole object is buffered
        // in memory, so memory use grows with file size.
        AttachmentEntity entity = repository.findById(id)
                .orElseThrow(() -> new AttachmentException("NOT_FOUND", "附件不存在: " + id));

        // 使用 ByteArrayOutputStream 接收文件内容（等待 FileStorageService.get 填充完成）
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // join() blocks until the storage future completes and rethrows a storage failure as an
        // unchecked CompletionException rather than an IOException.
        fileStorageService.get(entity.getStorageId(), entity.getFileKey(), baos).join();
        return baos.toByteArray();
    }

    public String getDownloadFilename(String id) {
        // The name is rebuilt from the stored title and extension, e.g. title report.final and
        // extension pdf give report.final.pdf, not the random URL-style name field.
        AttachmentEntity entity = repository.findById(id)
                .orElseThrow(() -> new AttachmentException("NOT_FOUND", "附件不存在: " + id));
        // 使用用户友好的文件名: 标题 + 扩展名
        return entity.getTitle() + "." + entity.getExtension();
    }

    // ==================== 删除接口 ====================

    /**
     * ✅ 删除附件（同步处理，直接执行删除）
     * 
     * <p><b>删除流程：</b></p>
     * <ol>
     *   <li>查询附件元数据</li>
     *   <li>删除物理文件（file 和 thumbFile，仅当内容无其他附件引用时）</li>
     *   <li>删除数据库记录</li>
     *   <li>清除缓存</li>
     * </ol>
     */
    @Override
    @Transactional
    public void delete(String id) {
        // deleteFile logs and swallows storage errors, so a storage failure does not prevent the
        // metadata row from being deleted afterwards.
        AttachmentEntity entity = repository.findById(id)
                .orElseThrow(() -> new AttachmentException("NOT_FOUND", "附件不存在: " + id));

        // 去重：仅当内容未被其他活跃附件引用时才真正删除物理文件
        deletePhysicalIfLastReference(entity);

        // 删除数据库记录
        repository.deleteById(id);
        // 清除缓存
        cacheManager.evict("attachments", id);
        log.info("附件删除成功: id={}", id);
    }

    /**
     * ✅ 批量删除（同步处理，直接执行批量删除）
     * 
     * <p><b>批量删除流程：</b></p>
     * <ol>
     *   <li>查询所有待删除的附件元数据</li>
     *   <li>循环删除每个附件的物理文件（仅当内容无其他附件引用时）</li>
     *   <li>批量删除数据库记录</li>
     *   <li>清除缓存</li>
     * </ol>
     */
    @Override
    @Transactional
    public void deleteBatch(List<String> ids) {
        // Null or empty input is a no-op; ids that match no row are absent from findAllById and
        // get no storage cleanup.
        if (ids == null || ids.isEmpty()) return;
        List<AttachmentEntity> entities = repository.findAllById(ids);
        // 将本批次待删除的全部 id 视作「即将删除」，避免本批内互相命中导致误删共享物理文件
        Set<String> batchIds = new HashSet<>(ids);
        for (AttachmentEntity entity : entities) {
            deletePhysicalIfLastReference(entity, batchIds);
        }
        // Rows are removed in one call after all storage cleanup, and the cache is evicted for
        // every requested id, including ids that had no row.
        repository.deleteAllById(ids);
        // 清除缓存
        ids.forEach(id -> cacheManager.evict("attachments", id));
        log.info("批量删除成功: ids={}", ids);
    }

    // ==================== 查询接口 ====================

    /**
     * ✅ 获取附件详情（同步获取，直接返回）
     */
    @Override
    public AttachmentItem detail(String id) {
        // 查询时自动加缓存（key=id）
        return cacheManager.get("attachments", id, () -> {
            // The loader runs only when the cache has no entry for this id; the cached value is
            // the fully enriched item, so its url and expireAt are the ones computed when it was
            // loaded.
            AttachmentEntity entity = repository.findById(id)
                    .orElseThrow(() -> new AttachmentException("NOT_FOUND", "附件不存在: " + id));
            return enrichWithAccessUrl(entity);
        });
    }

    /**
     * ✅ 按引用实体查询附件列表（同步查询，直接返回）
     */
    @Override
    public List<AttachmentItem> listByReference(String refId, String refType,
                                                AttachmentStatus status, Boolean publicAccess) {
        // refId is always part of the filter; refType, status and publicAccess are added only when
        // given, and all predicates are combined with AND.
        Specification<AttachmentEntity> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(cb.equal(root.get("refId"), refId));
            if (StringUtils.hasText(refType)) {
                predicates.add(cb.equal(root.get("refType"), refType));
            }
            if (status != null) {
                predicates.add(cb.equal(root.get("status"), status));
            }
            if (publicAccess != null) {
                predicates.add(cb.equal(root.get("publicAccess"), publicAccess));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };

        // Every matching row is loaded with no paging, and each is enriched with a newly computed
        // access URL.
        List<AttachmentEntity> entities = repository.findAll(spec);
        return entities.stream()
                .map(this::enrichWithAccessUrl)
                .collect(Collectors.toList());
    }

    /**
     * ✅ 多条件分页搜索（同步查询，直接返回分页结果）
     */
    @Override
    public PageResult<AttachmentItem> search(AttachmentSearchRequest request) {
        // 构建 JPA Specification（支持 12+ 查询参数）
        Specification<AttachmentEntity> spec = buildSpecification(request);

        // 排序参数处理
        Pageable pageable = PageRequest.of(
                request.getPage() - 1,  // 页码从 1 开始，JPA 从 0 开始
                request.getSize(),
                Sort.by(Sort.Direction.fromString(request.getSortOrder()),
                        request.getSortBy())
        );

        // 查询数据库
        Page<AttachmentEntity> page = repository.findAll(spec, pageable);

        // 转换为 AttachmentItem 列表（同步处理）
        List<AttachmentItem> items = page.getContent().stream()
                .map(this::enrichWithAccessUrl)
                .collect(Collectors.toList());

        // 返回分页结果
        return PageResult.of(
                page.getTotalElements(),
                request.getPage(),
                request.getSize(),
                items
        );
    }

    // ==================== 状态管理接口 ====================

    /**
     * ✅ 批量更新附件状态（同步处理，直接更新）
     * 
     * <p><b>使用场景：</b></p>
     * <ul>
     *   <li>草稿转正式（DRAFT → NORMAL）</li>
     *   <li>归档附件（NORMAL → ARCHIVED）</li>
     *   <li>逻辑删除（任意状态 → DELETED）</li>
     * </ul>
     */
    @Override
    @Transactional
    public void updateStatus(List<String> ids, AttachmentStatus status) {
        // Unlike the read and delete batch methods, an empty or null list is an error here rather
        // than a no-op.
        if (ids == null || ids.isEmpty()) {
            throw new AttachmentException("INVALID_PARAM", "ID列表不能为空");
        }

        // Unknown ids are skipped silently because findAllById returns only existing rows.
        List<AttachmentEntity> entities = repository.findAllById(ids);

        for (AttachmentEntity entity : entities) {
            // Each transition is checked before it is applied; the first illegal one throws and
            // stops the loop, so saveAll below is not reached in this method.
            validateTransition(entity.getStatus(), status);
            entity.setStatus(status);
        }

        repository.saveAll(entities);
        // 清除缓存
        ids.forEach(id -> cacheManager.evict("attachments", id));
        log.info("批量更新状态: ids={}, status={}", ids, status);
    }

    // ==================== 业务绑定接口 ====================

    /**
     * ✅ 附件生效（DRAFT → NORMAL，同步处理，直接更新并返回）
     * 
     * <p><b>业务场景：</b></p>
     * <ul>
     *   <li>用户编辑表单 → 上传图片到草稿（携带 uploadBatchKey）</li>
     *   <li>用户点击保存 → 调用 effect() 绑定到业务主键 → 状态变为 NORMAL</li>
     * </ul>
     */
    @Override
    @Transactional
    public List<AttachmentItem> effect(AttachmentEffectRequest request) {
        // Operator precedence reads this as request == null || (ids missing && batch key blank),
        // so the call is rejected only when neither selector is given; a null request
        // short-circuits before any getter runs.
        if (request == null || (request.getIds() == null || request.getIds().isEmpty())
                && !StringUtils.hasText(request.getUploadBatchKey())) {
            throw new AttachmentException("INVALID_PARAM", "必须提供 ids 或 uploadBatchKey");
        }

        // 通过 ids 或 uploadBatchKey 查找待生效的附件
        List<AttachmentEntity> entities;
        // When both selectors are given, the batch key wins and the ids are ignored.
        if (StringUtils.hasText(request.getUploadBatchKey())) {
            entities = repository.findByUploadBatchKey(request.getUploadBatchKey());
        } else {
            entities = repository.findAllById(request.getIds());
        }

        // An empty match is an error, e.g. a batch key under which no attachment was uploaded.
        if (entities.isEmpty()) {
            throw new AttachmentException("NOT_FOUND", "未找到待生效的附件");
        }

        // 校验并更新每个附件
        String tenantId = userContext.getTenantId();
        List<AttachmentEntity> effected = new ArrayList<>();

        // The tenant check applies only when the current context has tenant text; a blank context
        // tenant lets any record through. A record failing the tenant or DRAFT check throws at
        // once, so later records are not processed and saveAll is not reached in this method.
        for (AttachmentEntity entity : entities) {
            // 校验租户隔离
            if (StringUtils.hasText(tenantId) && !tenantId.equals(entity.getTenantId())) {
                throw new AttachmentException("PERMISSION_DENIED", "无权操作其他租户的附件: " + entity.getId());
            }

            // 校验状态：仅 DRAFT 可生效
            if (entity.getStatus() != AttachmentStatus.DRAFT) {
                throw new AttachmentException("INVALID_STATUS",
                        "仅 DRAFT 附件可生效，当前状态: " + entity.getStatus());
            }

            // 更新状态和业务绑定
            entity.setStatus(AttachmentStatus.NORMAL);
            // refId and refType are always overwritten, even with null, while the group, remark,
            // alt, description and tags below change only when the request gives non-blank text.
            entity.setRefId(request.getRefId());
            entity.setRefType(request.getRefType());

            if (StringUtils.hasText(request.getAttachmentGroup())) {
                entity.setAttachmentGroup(request.getAttachmentGroup());
            }
            if (StringUtils.hasText(request.getRemark())) {
                entity.setRemark(request.getRemark());
            }
            if (StringUtils.hasText(request.getAlt())) {
                entity.setAlt(request.getAlt());
            }
            if (StringUtils.hasText(request.getDescription())) {
                entity.setDescription(request.getDescription());
            }
            if (StringUtils.hasText(request.getTags())) {
                entity.setTags(request.getTags());
            }

            // Eviction happens per record inside the loop, so records already processed lose their
            // cache entries even if a later record throws.
            effected.add(entity);
            // 清除缓存
            cacheManager.evict("attachments", entity.getId());
        }

        repository.saveAll(effected);
        log.info("附件生效: count={}, refId={}, refType={}", effected.size(), request.getRefId(), request.getRefType());

        // ✅ 直接返回完整 AttachmentItem 列表（同步返回结果）
        return effected.stream().map(this::enrichWithAccessUrl).collect(Collectors.toList());
    }

    /**
     * ✅ 批量获取附件详情（同步获取，直接返回）
     */
    @Override
    public List<AttachmentItem> detailBatch(List<String> ids) {
        // Null or empty input returns an immutable empty list; the cache is bypassed and unknown
        // ids are simply absent, so the result can be shorter than the input and follows the order
        // findAllById returns.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }

        List<AttachmentEntity> entities = repository.findAllById(ids);
        return entities.stream()
                .map(this::enrichWithAccessUrl)
                .collect(Collectors.toList());
    }

    /**
     * 校验状态转换合法性
     */
    private void validateTransition(AttachmentStatus from, AttachmentStatus to) {
        // 允许的转换：
        // DRAFT → NORMAL（生效）
        // NORMAL → ARCHIVED（归档）
        // ARCHIVED → NORMAL（恢复）
        // ANY → DELETED（删除）
        if (from == to) return;
        // The equality check above lets any unchanged status pass, DELETED to DELETED included;
        // any pair not matched here throws INVALID_STATUS, e.g. DRAFT to ARCHIVED, ARCHIVED to
        // DRAFT or DELETED to NORMAL.
        if (from == AttachmentStatus.DRAFT && to == AttachmentStatus.NORMAL) return;
        if (from == AttachmentStatus.NORMAL && to == AttachmentStatus.ARCHIVED) return;
        if (from == AttachmentStatus.ARCHIVED && to == AttachmentStatus.NORMAL) return;
        if (to == AttachmentStatus.DELETED) return;

        throw new AttachmentException("INVALID_STATUS", "非法的附件状态转换: " + from + " -> " + to);
    }

    // ==================== 统计接口 ====================

    /**
     * 获取租户附件统计信息
     */
    @Override
    public AttachmentStatistics getStatistics(String tenantId) {
        // Count, total size and per-type breakdown come from three separate repository queries for
        // the same tenant id.
        long count = repository.countByTenantId(tenantId);
        long totalSize = repository.sumFileSizeByTenantId(tenantId);

        // 获取按 mimeType 分类的统计
        List<Object[]> typeStats = repository.countByMimeTypeGroup(tenantId);
        // Each grouped row is read as [mimeType, count] and cast to String and Long;
        // Collectors.toMap throws IllegalStateException if two rows carry the same MIME type.
        Map<String, Long> typeMap = typeStats.stream()
                .collect(Collectors.toMap(arr -> (String) arr[0], arr -> (Long) arr[1]));

        return new AttachmentStatistics(count, totalSize, typeMap);
    }

    // ==================== 定时任务 ====================

    /**
     * 过期文件清理（已过期附件及超时未生效的草稿）
     */
    @Override
    @Transactional
    public void cleanExpired() {
        // Both cleanup phases share one now. With no draftTtl configured, drafts created more than
        // 24 * 60 * 60 * 1000 = 86,400,000 ms earlier qualify, e.g. a draft created at now -
        // 90,000,000 ms is removed.
        long now = System.currentTimeMillis();
        long draftThreshold = now
                - (properties.getDraftTtl() == null ? 24L * 60 * 60 * 1000 : properties.getDraftTtl().toMillis());

        // Each phase pages 100 rows at a time through cleanByPage, and each row goes through
        // delete(), so stored objects are kept while other records still reference their content.
        int pageSize = 100;
        int cleared = 0;
        // 1) 已过期的附件（expireAt 早于当前时间）
        cleared += cleanByPage(pageSize, pageable -> repository.findByExpireAtBefore(now, pageable));
        // 2) 草稿超时未生效的孤儿附件
        cleared += cleanByPage(pageSize, pageable ->
                repository.findByStatusAndCreatedAtBefore(AttachmentStatus.DRAFT, draftThreshold, pageable));
        log.info("过期/暂存超时文件清理完成，共清理 {}", cleared);
    }

    /** 分页拉取并清理命中的附件，返回成功清理的数量 */
    private int cleanByPage(int pageSize, Function<Pageable, Page<AttachmentEntity>> loader) {
        // Page numbers are zero-based. Because delete() removes rows from the query's result, the
        // same page number is reloaded after any successful delete; it advances only when a whole
        // page fails, so rows that keep failing are stepped over instead of retried forever.
        int pageNumber = 0;
        int cleared = 0;
        Page<AttachmentEntity> page;
        do {
            Pageable pageable = PageRequest.of(pageNumber, pageSize);
            page = loader.apply(pageable);
            int clearedBefore = cleared;
            for (AttachmentEntity entity : page.getContent()) {
                try {
                    // Each failure is logged and left out of the count, so one bad record does not
                    // abort the sweep.
                    delete(entity.getId());
                    cleared++;
                } catch (Exception e) {
                    log.error("清理过期文件失败 id={}", entity.getId(), e);
                }
            }
            // 已删除的记录移出结果集，仅当本页无一删除时才翻页
            if (cleared == clearedBefore) {
                // Trace with 250 matches and page size 100: page 0 deletes 100, page 0 is reloaded
                // with 150 left and deletes 100, then page 0 holds the last 50 and reports no next
                // page, ending the loop after 250 deletes.
                pageNumber++;
            }
        } while (page.hasNext());
        return cleared;
    }

    // ==================== 私有辅助方法 ====================

    private void validateFile(MultipartFile file) {
        // 1. 校验文件大小
        long maxSize = this.properties.getMaxFileSize() != null ? this.properties.getMaxFileSize() : 50L * 1024 * 1024;
        // Without a configured maxFileSize the limit is 50 * 1024 * 1024 = 52,428,800 bytes; a
        // file of exactly that size passes because the check is strictly greater than.
        if (file.getSize() > maxSize) {
            throw new AttachmentException("FILE_TOO_LARGE", "文件大小超过限制: " + maxSize + " bytes");
        }

        // 2. 校验文件类型（可选，根据 properties.allowedExtensions）
        String ext = FilenameUtils.getExtension(file.getOriginalFilename());
        // An allow-list that is null or empty permits every extension. Otherwise the extension is
        // lowercased before lookup, so configured entries must be lowercase, e.g. photo.JPG
        // matches only an entry jpg.
        if (this.properties.getAllowedExtensions() != null && !this.properties.getAllowedExtensions().isEmpty()
                && !this.properties.getAllowedExtensions().contains(ext.toLowerCase())) {
            throw new AttachmentException("UNSUPPORTED_TYPE", "不支持的文件类型: " + ext);
        }
    }

    private UploadContext buildUploadContext(MultipartFile file, AttachmentUploadRequest request) {
        // The context feeds the storage selector, the upload rule engine, the processor chain and
        // the entity builders. Uploader and tenant from the request win when they contain text;
        // otherwise the current user context supplies them.
        UploadContext ctx = new UploadContext();
        ctx.setOriginalName(file.getOriginalFilename());
        ctx.setMimeType(file.getContentType());
        ctx.setSize(file.getSize());
        ctx.setUploader(StringUtils.hasText(request.getUploader()) ? request.getUploader() : getCurrentUploader());
        ctx.setTenantId(StringUtils.hasText(request.getTenantId()) ? request.getTenantId() : getCurrentTenantId());
        // The four fixed keys are written first, so request extras with the same key replace them,
        // e.g. extras {alt: x} makes the context alt x whatever the request's alt field holds; the
        // fixed keys may also hold null values.
        Map<String, Object> extras = new HashMap<>();
        extras.put("alt", request.getAlt());
        extras.put("description", request.getDescription());
        extras.put("tags", request.getTags());
        extras.put("attachmentGroup", request.getAttachmentGroup());
        if (request.getExtras() != null) {
            extras.putAll(request.getExtras());
        }
        ctx.setExtras(extras);
        return ctx;
    }

    /**
     * 判断是否为图片文件
     */
    private boolean isImage(String mimeType) {
        // A null MIME type counts as not an image.
        return mimeType != null && mimeType.startsWith("image/");
    }

    private AttachmentEntity buildEntity(AttachmentUploadRequest request,
                                         AttachmentUploadResult uploadResult,
                                         UploadContext context,
                                         String contentId) {
        // A fresh random id means a new row on save. Title and extension come from the original
        // file name, e.g. report.final.pdf gives title report.final and extension pdf.
        AttachmentEntity e = new AttachmentEntity();
        e.setId(UUID.randomUUID().toString());
        e.setTitle(FilenameUtils.getBaseName(context.getOriginalName()));
        e.setName(generateUniqueName(e.getTitle()));
        e.setExtension(FilenameUtils.getExtension(context.getOriginalName()));
        e.setMimeType(context.getMimeType());
        e.setUrl(uploadResult.getUrl());
        e.setThumbUrl(uploadResult.getThumbUrl());
        e.setThumbFileKey(uploadResult.getThumbFileKey());
        e.setAlt(request.getAlt());
        e.setWidth(uploadResult.getWidth());
        e.setHeight(uploadResult.getHeight());
        e.setFileSize(context.getSize());
        e.setFileKey(uploadResult.getFileKey());
        // A strategy that reports no storage id falls back to the configured default, and the same
        // value is written to both storageId and storageType.
        e.setStorageId(uploadResult.getStorageId() != null ? uploadResult.getStorageId() : this.properties.getStorageId());
        e.setStorageType(uploadResult.getStorageId() != null ? uploadResult.getStorageId() : this.properties.getStorageId());

        // 元数据（与 buildDedupEntity 共用）
        applyRequestMetadata(e, request, context);

        // ✨ 关键：写入内容摘要
        e.setContentId(contentId);
        return e;
    }

    /**
     * 构建去重命中的元数据记录（复用已存在附件的物理文件信息）
     */
    private AttachmentEntity buildDedupEntity(AttachmentUploadRequest request, UploadContext context,
                                              AttachmentEntity existing, String contentId) {
        AttachmentEntity e = new AttachmentEntity();

        // Unlike buildEntity, every stored-object field (file key, URL, thumbnail, size,
        // dimensions, storage) is copied from the matched record, while title, name, extension and
        // MIME type come from this upload, so two records can share one stored object under
        // different titles.
        e.setId(UUID.randomUUID().toString());

        e.setTitle(FilenameUtils.getBaseName(context.getOriginalName()));
        e.setName(generateUniqueName(e.getTitle()));
        e.setExtension(FilenameUtils.getExtension(context.getOriginalName()));
        e.setMimeType(context.getMimeType());
        e.setUrl(existing.getUrl());
        e.setThumbUrl(existing.getThumbUrl());
        e.setThumbFileKey(existing.getThumbFileKey());
        e.setWidth(existing.getWidth());
        e.setHeight(existing.getHeight());
        e.setAlt(request.getAlt());

        // 物理文件指向已存在的附件
        e.setFileSize(existing.getFileSize());
        e.setFileKey(existing.getFileKey());
        e.setStorageId(existing.getStorageId());
        e.setStorageType(existing.getStorageType());

        // 本次请求的元数据
        applyRequestMetadata(e, request, context);

        // 写入内容摘要
        e.setContentId(contentId);
        return e;
    }

    /**
     * 填充与请求/上下文相关的元数据字段（buildEntity 与 buildDedupEntity 共用）
     */
    private void applyRequestMetadata(AttachmentEntity e, AttachmentUploadRequest request, UploadContext context) {
        // Defaults applied here: publicAccess false and status DRAFT when the request leaves them
        // null; tenant and creator come from the context, which already resolved request values
        // against the user context.
        e.setDescription(request.getDescription());
        e.setTags(request.getTags());
        e.setPublicAccess(request.getPublicAccess() != null ? request.getPublicAccess() : false);
        e.setExpireAt(request.getExpireAt());
        e.setStatus(request.getStatus() != null ? request.getStatus() : AttachmentStatus.DRAFT);
        e.setRefId(request.getRefId());
        e.setRefType(request.getRefType());
        e.setAttachmentGroup(request.getAttachmentGroup());
        e.setUploadBatchKey(request.getUploadBatchKey());
        e.setTenantId(context.getTenantId());
        e.setCreatedBy(context.getUploader());
        // createdAt and updatedAt read the clock separately, so they may differ by a millisecond.
        e.setCreatedAt(System.currentTimeMillis());
        e.setUpdatedAt(System.currentTimeMillis());
        // Non-empty extras are stored as JSON; a serialization failure is logged and leaves
        // extInfo unset on the new entity.
        if (request.getExtras() != null && !request.getExtras().isEmpty()) {
            try {
                e.setExtInfo(JacksonUtils.toJson(request.getExtras()));
            } catch (RuntimeException ex) {
                log.warn("序列化 extras 失败", ex);
            }
        }
    }

    /**
     * 是否开启附件内容去重（未显式关闭即开启）
     */
    private boolean isDeduplicateEnabled() {
        // Only an explicit false turns dedup off; null means on.
        return properties.getDeduplicate() == null || properties.getDeduplicate();
    }

    /**
     * 计算上传文件的 SHA-1 内容摘要（用于全局去重）
     */
    private String computeSha1(MultipartFile file) {
        // Streams the whole file in 8 KiB chunks; any exception, including an unavailable SHA-1
        // algorithm, is logged and turns into null, which disables dedup for this upload only.
        try (InputStream in = file.getInputStream()) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return hex(digest.digest());
        } catch (Exception e) {
            log.warn("计算文件 SHA-1 失败，本次跳过去重: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 字节数组转小写十六进制字符串
     */
    private String hex(byte[] bytes) {
        // Each byte becomes two lowercase digits, high nibble first; masking with 0xF removes sign
        // extension, e.g. byte -1 (0xFF) shifts to -1, masks to 15 and yields ff. A 20-byte SHA-1
        // digest becomes 40 characters.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    private String generateUniqueName(String baseName) {
        // 生成 URL 友好的唯一名称
        String name = baseName.toLowerCase()
                .replaceAll("[^a-z0-9]", "-");
        // After lowercasing, every character outside a-z and 0-9 becomes a hyphen, then an
        // 8-character UUID prefix is appended, e.g. My Photo gives my-photo- followed by 8 hex
        // characters; non-ASCII letters each become a hyphen too.
        return name + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private void deleteFile(String storageId, String fileKey) {
        // A missing storage id or key skips the call. Errors, including a CompletionException from
        // join(), are logged and swallowed, so callers continue as if the object were removed.
        if (storageId == null || fileKey == null) return;
        try {
            // FileStorageService.delete() 返回 CompletableFuture，调用 join() 等待删除完成
            fileStorageService.delete(storageId, fileKey).join();
        } catch (Exception e) {
            log.warn("删除存储对象失败: storageId={}, fileKey={}", storageId, fileKey, e);
        }
    }

    /**
     * 去重删除：仅当该内容未被其他活跃附件引用时才删除物理文件。
     * <p>无内容摘要时直接删除物理文件。</p>
     */
    private void deletePhysicalIfLastReference(AttachmentEntity entity) {
        // Excluding this record's own id means it never counts itself as a remaining reference.
        deletePhysicalIfLastReference(entity, Collections.singleton(entity.getId()));
    }

    /**
     * 去重删除批量版：排除本批次待删除的全部 id（避免本批次内互相命中导致误删共享物理文件）
     */
    private void deletePhysicalIfLastReference(AttachmentEntity entity, Set<String> excludedIds) {
        String contentId = entity.getContentId();
        // Counts other records with the same digest whose status is not DELETED and whose id is
        // outside the excluded set; a record without a digest skips the query and is treated as
        // the last reference.
        long references = StringUtils.hasText(contentId)
                ? repository.countByContentIdAndStatusNotAndIdNotIn(contentId, AttachmentStatus.DELETED, excludedIds)
                : 0L;
        if (references > 0) {
            log.info("内容仍被 {} 条附件引用（contentId={}），仅删除元数据，保留物理文件", references, contentId);
            return;
        }
        // The thumbnail, when present, is deleted from the same storage id as the main file.
        deleteFile(entity.getStorageId(), entity.getFileKey());
        if (entity.getThumbFileKey() != null) {
            deleteFile(entity.getStorageId(), entity.getThumbFileKey());
        }
    }

    private AttachmentItem toItem(AttachmentEntity entity) {
        // A null entity maps to null. extInfo on the item is filled by parsing the stored JSON
        // string into a map, and a parse failure leaves an empty map rather than failing the read.
        if (entity == null) return null;
        AttachmentItem item = new AttachmentItem();
        BeanUtils.copyProperties(entity, item);
        if (StringUtils.hasText(entity.getExtInfo())) {
            try {
                item.setExtInfo(JacksonUtils.parseMap(entity.getExtInfo()));
            } catch (RuntimeException e) {
                log.warn("反序列化 extInfo 失败", e);
                item.setExtInfo(Collections.emptyMap());
            }
        }
        return item;
    }

    /**
     * 注入动态计算的访问地址及其过期时间
     */
    private AttachmentItem enrichWithAccessUrl(AttachmentEntity entity) {
        // The item's url and expireAt are replaced by the customizer's result, so expireAt on a
        // returned item is the access link's expiry, not the record's stored expireAt. Without a
        // configured default the link lifetime is 3600 seconds.
        AccessContext accessContext = new AccessContext();
        accessContext.setTenantId(entity.getTenantId());
        accessContext.setExpireSeconds(this.properties.getDefaultAccessExpireSeconds() != null
                ? this.properties.getDefaultAccessExpireSeconds() : 3600L);

        AccessUrl accessUrl = urlCustomizer.customize(entity, accessContext);
        AttachmentItem item = toItem(entity);
        item.setUrl(accessUrl.getUrl());
        item.setExpireAt(accessUrl.getExpireAt());
        return item;
    }

    private Specification<AttachmentEntity> buildSpecification(AttachmentSearchRequest req) {
        // Each filter is added only when its request field is set, and all are combined with AND;
        // a request with no filters produces an empty conjunction that matches every row.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // 关键词模糊搜索（title 或 name）
            if (StringUtils.hasText(req.getKeyword())) {
                // The keyword is wrapped in % on both sides and matched against title or name,
                // e.g. keyword cat matches a name like my-cat-photo-1a2b3c4d.
                String pattern = "%" + req.getKeyword() + "%";
                predicates.add(cb.or(
                        cb.like(root.get("title"), pattern),
                        cb.like(root.get("name"), pattern)
                ));
            }

            // MIME 类型（前缀匹配，如 "image/"）
            if (StringUtils.hasText(req.getMimeType())) {
                // Prefix match: image/ becomes image/% and matches both image/png and image/jpeg.
                predicates.add(cb.like(root.get("mimeType"), req.getMimeType() + "%"));
            }

            // 扩展名
            if (StringUtils.hasText(req.getExtension())) {
                predicates.add(cb.equal(root.get("extension"), req.getExtension()));
            }

            // 上传者
            if (StringUtils.hasText(req.getUploader())) {
                // The uploader filter compares against createdBy, the column applyRequestMetadata
                // fills from the resolved uploader.
                predicates.add(cb.equal(root.get("createdBy"), req.getUploader()));
            }

            // 租户ID
            if (StringUtils.hasText(req.getTenantId())) {
                predicates.add(cb.equal(root.get("tenantId"), req.getTenantId()));
            }

            // 公开性
            if (req.getPublicAccess() != null) {
                predicates.add(cb.equal(root.get("publicAccess"), req.getPublicAccess()));
            }

            // 状态
            if (req.getStatus() != null) {
                predicates.add(cb.equal(root.get("status"), req.getStatus()));
            }

            // 业务关联
            if (StringUtils.hasText(req.getRefId())) {
                predicates.add(cb.equal(root.get("refId"), req.getRefId()));
            }
            if (StringUtils.hasText(req.getRefType())) {
                predicates.add(cb.equal(root.get("refType"), req.getRefType()));
            }

            // 附件分组
            if (StringUtils.hasText(req.getAttachmentGroup())) {
                predicates.add(cb.equal(root.get("attachmentGroup"), req.getAttachmentGroup()));
            }

            // 文件大小范围
            if (req.getMinSize() != null) {
                // Size bounds are inclusive on both ends and use the units of fileSize, which is
                // set from the multipart size in bytes.
                predicates.add(cb.ge(root.get("fileSize"), req.getMinSize()));
            }
            if (req.getMaxSize() != null) {
                predicates.add(cb.le(root.get("fileSize"), req.getMaxSize()));
            }

            // 创建时间范围
            if (req.getStartCreatedAt() != null) {
                // Creation-time bounds are inclusive and compare against createdAt, the epoch
                // milliseconds set from System.currentTimeMillis() at upload.
                predicates.add(cb.ge(root.get("createdAt"), req.getStartCreatedAt()));
            }
            if (req.getEndCreatedAt() != null) {
                predicates.add(cb.le(root.get("createdAt"), req.getEndCreatedAt()));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
