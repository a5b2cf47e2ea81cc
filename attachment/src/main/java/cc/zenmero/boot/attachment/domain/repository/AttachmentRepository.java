/*
 * Spring Data JPA repository for attachment records keyed by a String ID. Most methods are derived
 * queries whose filters and sort order come from their names, and the tenant statistics use
 * explicit JPQL. The deduplication methods do two jobs. One finds a reusable record with the same
 * content and storage. The others count records that still reference a content ID. Each leaves out
 * one given status, and some also leave out one ID or a set of IDs, so callers can ask whether
 * content is still used by records other than the ones they are removing.
 */
package cc.zenmero.boot.attachment.domain.repository;

import cc.zenmero.boot.attachment.domain.entity.AttachmentEntity;
import cc.zenmero.boot.attachment.domain.enums.AttachmentStatus;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Also inherits Specification queries for dynamic filters. The tenant size sum is wrapped in
 * COALESCE, so a tenant with no attachments yields 0 rather than a null that a primitive long
 * could not hold. The MIME grouping cuts each type before its slash: for "image/png" LOCATE gives
 * 6 and SUBSTRING(1, 5) gives "image". Each row is an Object array holding that major type and its
 * count.
 */
public interface AttachmentRepository extends JpaRepository<AttachmentEntity, String>, JpaSpecificationExecutor<AttachmentEntity> {

    /**
     * 【标准分页】根据条件分页查询附件
     * 支持按标题或文件名模糊搜索，并按创建时间降序
     */
    Page<AttachmentEntity> findByTitleContainingOrNameContainingOrderByCreatedAtDesc(
            String title,
            String name,
            Pageable pageable
    );

    /**
     * 【标准分页】获取最新分页附件
     */
    Page<AttachmentEntity> findAllByOrderByCreatedAtDesc(Pageable pageable);

    /**
     * 【统计】根据租户ID统计附件总数
     */
    @Query("SELECT COUNT(a) FROM AttachmentEntity a WHERE a.tenantId = :tenantId")
    long countByTenantId(@Param("tenantId") String tenantId);

    /**
     * 【统计】根据租户ID统计附件总大小
     */
    @Query("SELECT COALESCE(SUM(a.fileSize), 0) FROM AttachmentEntity a WHERE a.tenantId = :tenantId")
    long sumFileSizeByTenantId(@Param("tenantId") String tenantId);

    /**
     * 【统计】根据租户ID按 MIME 类型大类统计附件数量
     */
    @Query("SELECT SUBSTRING(a.mimeType, 1, LOCATE('/', a.mimeType)-1) AS type, COUNT(a) FROM AttachmentEntity a WHERE a.tenantId = :tenantId GROUP BY type")
    List<Object[]> countByMimeTypeGroup(@Param("tenantId") String tenantId);

    /**
     * 根据业务关联ID和关联类型获取附件列表
     */
    List<AttachmentEntity> findByRefIdAndRefType(String refId, String refType);

    /**
     * 【清理】分页查询在指定时间之前过期的附件
     */
    Page<AttachmentEntity> findByExpireAtBefore(long expireAt, Pageable pageable);

    /**
     * 分页查询指定状态且在指定时间之前创建的附件
     */
    Page<AttachmentEntity> findByStatusAndCreatedAtBefore(AttachmentStatus status, long createdAt, Pageable pageable);

    /**
     * 根据业务关联ID获取附件列表
     */
    List<AttachmentEntity> findByRefId(String refId);

    /**
     * 根据上传批次标识获取附件
     */
    List<AttachmentEntity> findByUploadBatchKey(String uploadBatchKey);

    /**
     * 【去重】查询同内容 + 同存储 的可复用附件（排除指定状态）
     */
    Optional<AttachmentEntity> findFirstByContentIdAndStorageIdAndStatusNot(String contentId, String storageId, AttachmentStatus status);


    /**
     * 【去重】统计同内容的附件引用数量（排除指定状态）
     */
    long countByContentIdAndStatusNot(String contentId, AttachmentStatus status);

    /**
     * 【去重】统计同内容的附件引用数量（排除指定状态和指定ID）
     */
    long countByContentIdAndStatusNotAndIdNot(String contentId, AttachmentStatus status, String excludeId);

    /**
     * 【去重】统计同内容的附件引用数量（排除指定状态和指定ID列表）
     */
    long countByContentIdAndStatusNotAndIdNotIn(String contentId, AttachmentStatus status, Collection<String> excludeIds);
}
