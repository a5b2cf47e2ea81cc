/*
 * Chooses the upload strategy for a context by asking each strategy from the factory, in the
 * collection's iteration order, whether it supports the context, and returning the first that
 * does.
 */
package cc.zenmero.boot.attachment.infra.strategy.upload.rule;

import cc.zenmero.boot.attachment.exception.AttachmentException;
import cc.zenmero.boot.attachment.infra.factory.UploadStrategyFactory;
import cc.zenmero.boot.attachment.infra.strategy.upload.AttachmentUploadStrategy;
import cc.zenmero.boot.attachment.model.UploadContext;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class UploadRuleEngine {

    private final UploadStrategyFactory factory;

    public UploadRuleEngine(UploadStrategyFactory factory) {
        this.factory = factory;
    }

    public AttachmentUploadStrategy selectStrategy(UploadContext context) {
        Collection<AttachmentUploadStrategy> strategies = factory.getAllStrategies();
        // 按顺序返回第一个支持当前上下文的策略
        for (AttachmentUploadStrategy strategy : strategies) {
            if (strategy.supports(context)) {
                return strategy;
            }
        }
        // Reached only when no strategy supports the context, including when the factory returns
        // an empty collection.
        throw new AttachmentException("NO_STRATEGY", "未找到匹配的上传策略");
    }
}
