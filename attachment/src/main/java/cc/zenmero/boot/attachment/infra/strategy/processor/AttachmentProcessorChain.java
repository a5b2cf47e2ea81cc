/*
 * Runs the upload processors in ascending order. Each processor's before hook is called ahead of
 * the upload, and its after hook is called with the resulting record afterwards.
 */
package cc.zenmero.boot.attachment.infra.strategy.processor;

import cc.zenmero.boot.attachment.domain.entity.AttachmentEntity;
import cc.zenmero.boot.attachment.model.UploadContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AttachmentProcessorChain {
    private final List<AttachmentProcessor> processors;

    public AttachmentProcessorChain(List<AttachmentProcessor> processors) {
        // Copies the input so the caller's list is not reordered; a null list gives an empty chain
        // that does nothing.
        List<AttachmentProcessor> sorted = new ArrayList<>();
        if (processors != null) {
            sorted.addAll(processors);
            // List.sort is stable, so processors with equal order keep their input order.
            sorted.sort(Comparator.comparingInt(AttachmentProcessor::getOrder));
        }
        this.processors = sorted;
    }

    public void beforeUpload(UploadContext context) {
        // An exception from one processor stops the loop and reaches the caller, so later
        // processors are skipped.
        for (AttachmentProcessor processor : processors) {
            processor.beforeUpload(context);
        }
    }

    public void afterUpload(AttachmentEntity entity, UploadContext context) {
        for (AttachmentProcessor processor : processors) {
            processor.afterUpload(entity, context);
        }
    }
}
