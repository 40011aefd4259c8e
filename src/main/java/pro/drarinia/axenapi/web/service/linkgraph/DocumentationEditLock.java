/*
 * Keeps one reason string per repository key in a concurrent map. lock stores the reason and
 * unlock removes it; isLocked and assertWritable only read it, so code that edits documentation
 * can call assertWritable while a build holds the lock. Locking the same root again overwrites the
 * earlier reason, and a null reason is replaced by REASON_EDIT_BLOCK.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Read-only flag per documentation repository, set while the link graph is built. It is a plain
 * flag, not a counter: one unlock lifts any number of locks.
 */
@Component
public class DocumentationEditLock {

    /**
     * Keyed by LinkGraphBuildService.repositoryKey of the root; the stored value is the message
     * that assertWritable throws to writers.
     */
    private final Map<String, String> reasons = new ConcurrentHashMap<>();

    public void lock(Path root, String reason) {
        reasons.put(LinkGraphBuildService.repositoryKey(root),
                reason != null ? reason : LinkGraphProgressService.REASON_EDIT_BLOCK);
    }

    public void unlock(Path root) {
        reasons.remove(LinkGraphBuildService.repositoryKey(root));
    }

    public boolean isLocked(Path root) {
        return root != null && reasons.containsKey(LinkGraphBuildService.repositoryKey(root));
    }

    /**
     * Throws while the repository is locked; a null root is always writable.
     */
    public void assertWritable(Path root) {
        String reason = root != null ? reasons.get(LinkGraphBuildService.repositoryKey(root)) : null;
        if (reason != null) {
            throw new DocumentationReadOnlyException(reason);
        }
    }
}
