// Stand-in for the file storage service of cc.zenmero.fs (the real library cannot be had):
// files on the local disk under <root>/<storageId>/<fileKey>.
package cc.zenmero.fs.service;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import cc.zenmero.fs.core.driver.UploadOptions;
import cc.zenmero.fs.core.driver.UploadResult;
import cc.zenmero.fs.core.strategy.PathStrategy;

public class FileStorageService {

    private final Path root;
    private final PathStrategy pathStrategy;

    public FileStorageService(Path root, PathStrategy pathStrategy) {
        this.root = root.toAbsolutePath().normalize();
        this.pathStrategy = pathStrategy;
    }

    /**
     * Stores the bytes under a key made by the path strategy.
     */
    public CompletableFuture<UploadResult> put(String storageId, byte[] bytes, String originalName, Map<String, String> metadata) {
        return put(storageId, bytes, originalName, metadata, UploadOptions.builder().build());
    }

    /**
     * Stores the bytes under the key of the options, else under a key made by the path strategy.
     */
    public CompletableFuture<UploadResult> put(String storageId, byte[] bytes, String originalName, Map<String, String> metadata,
                                               UploadOptions options) {
        return CompletableFuture.supplyAsync(() -> {
            String fileKey = options.getFileKey() != null ? options.getFileKey()
                    : pathStrategy.generate(originalName, options.getContentType(), bytes.length, null);
            Path target = resolve(storageId, fileKey);
            try {
                Files.createDirectories(target.getParent());
                Files.write(target, bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return new UploadResult(fileKey, target.toUri().toString());
        });
    }

    public CompletableFuture<Void> get(String storageId, String fileKey, OutputStream out) {
        return CompletableFuture.runAsync(() -> {
            try {
                Files.copy(resolve(storageId, fileKey), out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public CompletableFuture<Boolean> delete(String storageId, String fileKey) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return Files.deleteIfExists(resolve(storageId, fileKey));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public CompletableFuture<String> url(String storageId, String fileKey) {
        return CompletableFuture.completedFuture(resolve(storageId, fileKey).toUri().toString());
    }

    private Path resolve(String storageId, String fileKey) {
        return root.resolve(storageId).resolve(fileKey);
    }
}
