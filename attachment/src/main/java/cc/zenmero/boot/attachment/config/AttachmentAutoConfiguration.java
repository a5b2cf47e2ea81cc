/*
 * Registers the Spring beans that make up the attachment module, binds the zenmero.attachment
 * settings, turns on async execution and points JPA and component scanning at the attachment
 * packages. Most beans are guarded by ConditionalOnMissingBean, so an application bean of the same
 * type replaces the default. Upload beans build on each other: StorageSelector feeds
 * DefaultUploadStrategy, which ImageUploadStrategy wraps. The service bean combines the
 * repository, storage, upload rules, URL customizer, user context, processor chain, thumbnail
 * generator and cache manager. It is created only in embedded mode or when no mode is set.
 */
package cc.zenmero.boot.attachment.config;

import cc.zenmero.boot.attachment.domain.repository.AttachmentRepository;
import cc.zenmero.boot.attachment.infra.async.ThumbnailGenerator;
import cc.zenmero.boot.attachment.infra.cache.AttachmentCacheManager;
import cc.zenmero.boot.attachment.infra.context.AttachmentUserContext;
import cc.zenmero.boot.attachment.infra.context.DefaultAttachmentUserContext;
import cc.zenmero.boot.attachment.infra.strategy.access.AttachmentUrlCustomizer;
import cc.zenmero.boot.attachment.infra.strategy.access.DefaultAttachmentUrlCustomizer;
import cc.zenmero.boot.attachment.infra.strategy.processor.AttachmentProcessor;
import cc.zenmero.boot.attachment.infra.strategy.processor.AttachmentProcessorChain;
import cc.zenmero.boot.attachment.infra.strategy.storage.StorageSelector;
import cc.zenmero.boot.attachment.infra.strategy.upload.DefaultUploadStrategy;
import cc.zenmero.boot.attachment.infra.strategy.upload.ImageUploadStrategy;
import cc.zenmero.boot.attachment.infra.strategy.upload.rule.UploadRuleEngine;
import cc.zenmero.boot.attachment.service.AttachmentService;
import cc.zenmero.boot.attachment.service.AttachmentServiceImpl;
import cc.zenmero.fs.core.strategy.PathStrategy;
import cc.zenmero.fs.service.FileStorageService;
import cc.zenmero.jpa.naming.CustomSpringPhysicalNamingStrategy;

import java.util.List;
import java.util.concurrent.Executor;

import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Beans that attachmentService needs but this class does not declare, such as UploadRuleEngine,
 * ThumbnailGenerator and AttachmentCacheManager, must exist elsewhere in the context, or startup
 * fails on the unresolved parameter.
 */
@Configuration
@EnableAsync
@EnableConfigurationProperties(AttachmentProperties.class)
@EntityScan("cc.zenmero.boot.attachment.domain.entity")
@EnableJpaRepositories(basePackages = "cc.zenmero.boot.attachment.domain.repository")
@ComponentScan(basePackages = {"cc.zenmero.boot.attachment"})
public class AttachmentAutoConfiguration {

    // Spring Boot's Hibernate setup applies one PhysicalNamingStrategy to the whole persistence
    // unit. This default therefore also governs table and column names for the host application's
    // own entities, unless the application defines its own strategy.
    @Bean
    @ConditionalOnMissingBean(PhysicalNamingStrategy.class)
    public PhysicalNamingStrategy attachmentPhysicalNamingStrategy() {
        return new CustomSpringPhysicalNamingStrategy();
    }

    // ========== Async executor ==========
    @Bean(name = "attachmentAsyncExecutor")
    public Executor attachmentAsyncExecutor() {
        // There are 2 core threads and a queue of 100. Extra threads, up to 5, start only once the
        // queue is full. With 2 running and 100 queued, the next 3 tasks each get a new thread,
        // and the task after that is rejected by the default abort policy.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(5);
        executor.setQueueCapacity(100);
        executor.setThreadNamePrefix("attachment-async-");
        // initialize() builds the underlying thread pool, so the executor can accept tasks as soon
        // as it is returned.
        executor.initialize();
        return executor;
    }

    // ========== Customizers ==========
    @Bean
    @ConditionalOnMissingBean(AttachmentUrlCustomizer.class)
    public AttachmentUrlCustomizer attachmentUrlCustomizer(FileStorageService fileStorageService) {
        return new DefaultAttachmentUrlCustomizer(fileStorageService);
    }

    @Bean
    @ConditionalOnMissingBean(AttachmentUserContext.class)
    public AttachmentUserContext attachmentUserContext() {
        return new DefaultAttachmentUserContext();
    }

    // ========== Upload strategies ==========
    @Bean
    @ConditionalOnMissingBean(DefaultUploadStrategy.class)
    public DefaultUploadStrategy defaultUploadStrategy(FileStorageService fileStorageService, PathStrategy pathStrategy,
                                                       AttachmentProperties properties,
                                                       StorageSelector storageSelector) {
        // StorageSelector is declared further down. Spring resolves it by dependency, so the order
        // of methods in this class does not matter.
        return new DefaultUploadStrategy(fileStorageService, pathStrategy, properties, storageSelector);
    }

    @Bean
    @ConditionalOnMissingBean(StorageSelector.class)
    public StorageSelector storageSelector(AttachmentProperties properties) {
        return new StorageSelector(properties);
    }

    @Bean
    @ConditionalOnMissingBean(AttachmentProcessorChain.class)
    public AttachmentProcessorChain attachmentProcessorChain(List<AttachmentProcessor> processors) {
        // The list holds every AttachmentProcessor bean in the context, in the order Spring gives
        // from Ordered or @Order.
        return new AttachmentProcessorChain(processors);
    }

    @Bean
    @ConditionalOnMissingBean(ImageUploadStrategy.class)
    public ImageUploadStrategy imageUploadStrategy(DefaultUploadStrategy defaultUploadStrategy) {
        // The image strategy is built around the default strategy, so a custom
        // DefaultUploadStrategy bean is also the one the image strategy uses.
        return new ImageUploadStrategy(defaultUploadStrategy);
    }

    // ========== AttachmentService implementation ==========
    @Bean
    @ConditionalOnMissingBean(AttachmentService.class)
    @ConditionalOnProperty(prefix = "zenmero.attachment", name = "mode", havingValue = "embedded", matchIfMissing = true)
    public AttachmentService attachmentService(AttachmentRepository repository,
                                               FileStorageService fileStorageService,
                                               AttachmentProperties properties,
                                               StorageSelector storageSelector,
                                               UploadRuleEngine uploadRuleEngine,
                                               AttachmentUrlCustomizer urlCustomizer,
                                               AttachmentUserContext userContext,
                                               AttachmentProcessorChain processorChain,
                                               ThumbnailGenerator thumbnailGenerator,
                                               AttachmentCacheManager cacheManager) {
        // With any mode other than embedded, no service comes from here. AttachmentController
        // still needs one, so another AttachmentService bean must be supplied.
        return new AttachmentServiceImpl(repository, fileStorageService, properties, storageSelector, uploadRuleEngine,
                urlCustomizer, userContext, processorChain, thumbnailGenerator, cacheManager);
    }
}
