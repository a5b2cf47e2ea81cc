// Stand-in for the storage auto-configuration of cc.zenmero.fs (the real library cannot be had):
// a local-disk FileStorageService under zenmero.fs.root and the date PathStrategy.
package cc.zenmero.fs.config;

import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import cc.zenmero.fs.core.strategy.DatePathStrategy;
import cc.zenmero.fs.core.strategy.PathStrategy;
import cc.zenmero.fs.service.FileStorageService;

@Configuration
public class LocalFileStorageConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public PathStrategy pathStrategy() {
        return new DatePathStrategy();
    }

    @Bean
    @ConditionalOnMissingBean
    public FileStorageService fileStorageService(@Value("${zenmero.fs.root:${java.io.tmpdir}/zenmero-fs}") String root,
                                                 PathStrategy pathStrategy) {
        return new FileStorageService(Paths.get(root), pathStrategy);
    }
}
