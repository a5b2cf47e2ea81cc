/*
 * Collects every upload strategy bean at startup into a map keyed by the simple name of its class.
 * It then hands out one strategy by that name, or all of them in the order callers should try
 * them.
 */
package cc.zenmero.boot.attachment.infra.factory;

import cc.zenmero.boot.attachment.infra.strategy.upload.AttachmentUploadStrategy;
import cc.zenmero.boot.attachment.infra.strategy.upload.DefaultUploadStrategy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UploadStrategyFactory {
    private final Map<String, AttachmentUploadStrategy> strategyMap = new ConcurrentHashMap<>();

    @Autowired
    public UploadStrategyFactory(List<AttachmentUploadStrategy> strategies) {
        for (AttachmentUploadStrategy strategy : strategies) {
            // Two strategies sharing a simple class name collide here, and the later one replaces
            // the earlier.
            strategyMap.put(strategy.getClass().getSimpleName(), strategy);
        }
    }

    public AttachmentUploadStrategy getStrategy(String name) {
        // Returns null when no strategy has that name.
        return strategyMap.get(name);
    }

    public List<AttachmentUploadStrategy> getAllStrategies() {
        List<AttachmentUploadStrategy> strategies = new ArrayList<>(strategyMap.values());
        // 兜底的默认策略总是支持，必须排在最后
        strategies.sort(Comparator.comparing(strategy -> strategy instanceof DefaultUploadStrategy));
        return strategies;
    }
}
