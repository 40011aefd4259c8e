/*
 * Drives conflict handling through three places of state: the registry of operations, the
 * repository's index and its working tree. Every public method opens its own Git handle from the
 * local repository service and closes it when it returns, so nothing is cached between calls. The
 * usual order is merge or rebase, which registers an operation on conflict. Then reading stage
 * versions, resolving files singly or all at once, and finally completing or aborting, which
 * clears the operation. Failures come back as outcome records, never as thrown exceptions.
 */
package pro.drarinia.axenapi.web.service.git.conflict;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.RebaseCommand;
import org.eclipse.jgit.api.RebaseResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.model.ConflictFile;
import pro.drarinia.axenapi.web.model.ConflictFileStatus;
import pro.drarinia.axenapi.web.model.ConflictOperation;
import pro.drarinia.axenapi.web.model.ConflictOperationType;
import pro.drarinia.axenapi.web.model.ConflictResolutionStrategy;
import pro.drarinia.axenapi.web.model.ConflictResolveAllStrategy;
import pro.drarinia.axenapi.web.model.GitConflictOperationSuccess;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;

/**
 * Merge and rebase of the documentation repository that leave conflicts in the working tree as a
 * registered operation, resolved file by file (our or their index stage, or given content) and then
 * completed or aborted with JGit.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GitConflictResolutionServiceImpl implements GitConflictResolutionService {

    /**
     * Git's index stage numbers for a conflicting path: 1 is the common ancestor, 2 the
     * checked-out side and 3 the side brought in. stageContent matches DirCacheEntry.getStage()
     * against these numbers.
     */
    private static final int STAGE_BASE = 1;
    private static final int STAGE_OURS = 2;
    private static final int STAGE_THEIRS = 3;

    private final LocalGitRepositoryService localGitRepositoryService;
    /**
     * Holds the registered operations and the per-file resolved marks. Every method after merge
     * and rebase looks the operation up here first.
     */
    private final GitConflictOperationRegistry registry;

    @Override
    public GitConflictMergeOutcome merge(String branchName, Boolean fastForwardOnly) {
        // A blank name returns before any repository is opened. BadRequest carries the parameter
        // name, not a message.
        if (StringUtils.isBlank(branchName)) {
            return new GitConflictMergeOutcome.BadRequest("branchName");
        }
        try (Git git = localGitRepositoryService.getClonedLocalGit()) {
            // The local branch is tried before origin's remote-tracking branch, so when both exist
            // the local one is merged.
            Ref ref = findBranch(git, branchName);
            if (ref == null) {
                return new GitConflictMergeOutcome.BranchNotFound(branchName);
            }
            // Read before the merge changes anything, so a registered operation records the
            // checked-out branch as its target.
            String current = git.getRepository().getBranch();
            // Null or false selects FF, which fast-forwards when it can and otherwise creates a
            // merge commit. Only true selects FF_ONLY, whose non-fast-forward case yields an
            // unsuccessful status and so an Error.
            MergeResult result = git.merge()
                    .include(ref)
                    .setFastForward(Boolean.TRUE.equals(fastForwardOnly)
                            ? MergeCommand.FastForwardMode.FF_ONLY : MergeCommand.FastForwardMode.FF)
                    .call();
            // On CONFLICTING the merge state is left in the index and working tree and registered,
            // so the files can be resolved later.
            if (result.getMergeStatus() == MergeResult.MergeStatus.CONFLICTING) {
                return registerMergeConflictOperation(git, branchName, current, false);
            }
            // Statuses such as FAST_FORWARD or MERGED count as success, with the status name in
            // the message, e.g. "Merge FAST_FORWARD". Unsuccessful ones such as FAILED become
            // Error.
            return result.getMergeStatus().isSuccessful()
                    ? new GitConflictMergeOutcome.Success(success(null, "Merge " + result.getMergeStatus()))
                    : new GitConflictMergeOutcome.Error("Merge failed: " + result.getMergeStatus());
        } catch (GitAPIException | IOException | IllegalStateException e) {
            // An IllegalStateException here includes registerMergeConflictOperation failing to
            // read the status or the stash list; no operation is registered then.
            log.error("Merge of '{}' failed: {}", branchName, e.getMessage(), e);
            return new GitConflictMergeOutcome.Error(e.getMessage());
        }
    }

    @Override
    public GitConflictMergeOutcome rebase(String branchName) {
        if (StringUtils.isBlank(branchName)) {
            return new GitConflictMergeOutcome.BadRequest("branchName");
        }
        try (Git git = localGitRepositoryService.getClonedLocalGit()) {
            Ref ref = findBranch(git, branchName);
            if (ref == null) {
                return new GitConflictMergeOutcome.BranchNotFound(branchName);
            }
            String current = git.getRepository().getBranch();
            // Replays the current branch's commits onto the named ref. STOPPED means a commit
            // could not be applied because of conflicts.
            RebaseResult result = git.rebase().setUpstream(ref.getName()).call();
            if (result.getStatus() == RebaseResult.Status.STOPPED) {
                // Passing true records the operation as REBASE, unless the stash check in
                // registerMergeConflictOperation matches.
                return registerMergeConflictOperation(git, branchName, current, true);
            }
            return result.getStatus().isSuccessful()
                    ? new GitConflictMergeOutcome.Success(success(null, "Rebase " + result.getStatus()))
                    : new GitConflictMergeOutcome.Error("Rebase failed: " + result.getStatus());
        } catch (GitAPIException | IOException | IllegalStateException e) {
            log.error("Rebase onto '{}' failed: {}", branchName, e.getMessage(), e);
            return new GitConflictMergeOutcome.Error(e.getMessage());
        }
    }

    /**
     * The type is MERGE_STASH when the source is a stash commit, else REBASE or MERGE.
     */
    @Override
    public GitConflictMergeOutcome.Conflicts registerMergeConflictOperation(
            Git git, String sourceBranch, String targetBranch, boolean isRebase) {
        Set<String> conflicting;
        boolean stash;
        try {
            // Git's own list of conflicting paths, read from the index the merge or rebase just
            // left.
            conflicting = git.status().call().getConflicting();
            // Compares each stash commit's full object id with sourceBranch. So MERGE_STASH is
            // chosen only when a stash commit's id is passed as the source; an ordinary branch
            // name never matches.
            stash = git.stashList().call().stream().map(RevCommit::getName).anyMatch(n -> n.equals(sourceBranch));
        } catch (GitAPIException e) {
            // Rethrown unchecked, so the callers' IllegalStateException handlers turn it into an
            // Error outcome.
            throw new IllegalStateException("Failed to read the conflicts: " + e.getMessage(), e);
        }
        // The id is random, so every registration is distinct. Paths are sorted, each marked
        // UNRESOLVED, and the resolved count starts at zero. For example, conflicts {"b.md",
        // "a.md"} give the list [a.md, b.md].
        ConflictOperation operation = new ConflictOperation()
                .operationId(UUID.randomUUID())
                .type(stash ? ConflictOperationType.MERGE_STASH
                        : isRebase ? ConflictOperationType.REBASE : ConflictOperationType.MERGE)
                .sourceBranch(sourceBranch)
                .targetBranch(targetBranch)
                .conflicts(conflicting.stream().sorted()
                        .map(path -> new ConflictFile().path(path).status(ConflictFileStatus.UNRESOLVED))
                        .collect(Collectors.toCollection(ArrayList::new)))
                .resolvedFiles(0);
        // From here on, later calls find the operation by its operationId.
        registry.register(operation, Set.of());
        log.info("Registered conflict operation {} ({}): {} file(s)", operation.getOperationId(),
                operation.getType(), conflicting.size());
        return new GitConflictMergeOutcome.Conflicts(operation);
    }

    @Override
    public GitConflictActiveOutcome getActive() {
        // The explicit type witness makes map yield the sealed interface type, so orElseGet can
        // supply the None branch.
        return registry.findActive()
                .<GitConflictActiveOutcome>map(GitConflictActiveOutcome.Active::new)
                .orElseGet(GitConflictActiveOutcome.None::new);
    }

    @Override
    public GitConflictOperationOutcome getOperation(UUID operationId) {
        return registry.find(operationId)
                .<GitConflictOperationOutcome>map(GitConflictOperationOutcome.Found::new)
                .orElseGet(() -> new GitConflictOperationOutcome.NotFound(operationId));
    }

    @Override
    public GitConflictOperationStatusOutcome getOperationStatus(UUID operationId) {
        // Same registry lookup as getOperation; only the wrapping outcome type differs.
        return registry.find(operationId)
                .<GitConflictOperationStatusOutcome>map(GitConflictOperationStatusOutcome.Found::new)
                .orElseGet(() -> new GitConflictOperationStatusOutcome.NotFound(operationId));
    }

    /**
     * MERGE commits the merge, REBASE continues the rebase (stopping again on the next conflicts
     * registers a new operation), MERGE_STASH leaves the carried changes unstaged.
     */
    @Override
    public GitConflictCompleteOutcome completeOperation(UUID operationId) {
        // The registry is checked before the repository is opened, so an unknown id never touches
        // Git.
        ConflictOperation operation = registry.find(operationId).orElse(null);
        if (operation == null) {
            return new GitConflictCompleteOutcome.NotFound(operationId);
        }
        try (Git git = localGitRepositoryService.getClonedLocalGit()) {
            // Git's conflict list decides here, not the registry's marks. Any path still
            // conflicting returns Unresolved, and the operation stays registered and unchanged.
            if (!git.status().call().getConflicting().isEmpty()) {
                return new GitConflictCompleteOutcome.Unresolved(operation);
            }
            switch (operation.getType()) {
                // JGit's commit picks up the pending merge state, so the commit gets both parents.
                // For example, source feature and target main give "Merge branch 'feature' into
                // main".
                case MERGE -> git.commit()
                        .setMessage("Merge branch '%s' into %s".formatted(operation.getSourceBranch(), operation.getTargetBranch()))
                        .call();
                case REBASE -> {
                    RebaseResult result = git.rebase().setOperation(RebaseCommand.Operation.CONTINUE).call();
                    if (result.getStatus() == RebaseResult.Status.STOPPED) {
                        // The old operation is cleared before the new one is registered, so the
                        // next stop is reported under a fresh id rather than the one the caller
                        // passed.
                        registry.clear(operationId);
                        return new GitConflictCompleteOutcome.Unresolved(registerMergeConflictOperation(git,
                                operation.getSourceBranch(), operation.getTargetBranch(), true).body());
                    }
                    // Any other unsuccessful status returns Error and leaves the operation
                    // registered.
                    if (!result.getStatus().isSuccessful()) {
                        return new GitConflictCompleteOutcome.Error("Rebase failed: " + result.getStatus());
                    }
                }
                // A reset with no mode set is MIXED: the index goes back to HEAD and the working
                // tree is untouched.
                case MERGE_STASH -> git.reset().call();
            }
            // Reached after MERGE, MERGE_STASH or a successful rebase continue; only these paths
            // remove the operation.
            registry.clear(operationId);
            return new GitConflictCompleteOutcome.Success(success(operationId, "Conflict operation completed"));
        } catch (GitAPIException | IllegalStateException e) {
            log.error("Completing conflict operation {} failed: {}", operationId, e.getMessage(), e);
            return new GitConflictCompleteOutcome.Error(e.getMessage());
        }
    }

    /**
     * REBASE aborts the rebase; MERGE and MERGE_STASH reset the working tree to HEAD (the stash of
     * a MERGE_STASH operation is dropped with it).
     */
    @Override
    public GitConflictAbortOutcome abortOperation(UUID operationId) {
        ConflictOperation operation = registry.find(operationId).orElse(null);
        if (operation == null) {
            return new GitConflictAbortOutcome.NotFound(operationId);
        }
        try (Git git = localGitRepositoryService.getClonedLocalGit()) {
            // REBASE is aborted through JGit, which restores the branch to its state before the
            // rebase. Every other type is hard-reset to HEAD, which discards the resolved files as
            // well.
            if (operation.getType() == ConflictOperationType.REBASE) {
                git.rebase().setOperation(RebaseCommand.Operation.ABORT).call();
            } else {
                git.reset().setMode(ResetCommand.ResetType.HARD).call();
            }
            registry.clear(operationId);
            return new GitConflictAbortOutcome.Success(success(operationId, "Conflict operation aborted"));
        } catch (GitAPIException | IllegalStateException e) {
            log.error("Aborting conflict operation {} failed: {}", operationId, e.getMessage(), e);
            return new GitConflictAbortOutcome.Error(e.getMessage());
        }
    }

    @Override
    public GitConflictResolveAllOutcome resolveAllOperation(UUID operationId, ConflictResolveAllStrategy resolveAllStrategy) {
        ConflictOperation operation = registry.find(operationId).orElse(null);
        if (operation == null) {
            return new GitConflictResolveAllOutcome.NotFound(operationId);
        }
        if (resolveAllStrategy == null) {
            return new GitConflictResolveAllOutcome.BadRequest("strategy");
        }
        // Any value other than OURS maps to stage 3; THEIRS gives 3.
        int stage = resolveAllStrategy == ConflictResolveAllStrategy.OURS ? STAGE_OURS : STAGE_THEIRS;
        try (Git git = localGitRepositoryService.getClonedLocalGit()) {
            for (ConflictFile file : operation.getConflicts()) {
                // Files already marked resolved are skipped, so a file resolved by hand keeps its
                // content, and a repeated call touches only what remains.
                if (!registry.isResolved(operationId, file.getPath())) {
                    // When the chosen side lacks the file, stageContent returns null and
                    // writeResolution stages its removal.
                    writeResolution(git, file.getPath(), stageContent(git, file.getPath(), stage));
                    registry.markFileResolved(operationId, file.getPath());
                }
            }
            return new GitConflictResolveAllOutcome.Success(operation);
        } catch (GitAPIException | IOException | IllegalStateException e) {
            // Files written and marked before a failure stay written and marked.
            log.error("Resolving conflict operation {} failed: {}", operationId, e.getMessage(), e);
            return new GitConflictResolveAllOutcome.Error(e.getMessage());
        }
    }

    @Override
    public GitConflictFileVersionsOutcome getConflictFileVersions(UUID operationId, String parameter) {
        ConflictOperation operation = registry.find(operationId).orElse(null);
        if (operation == null) {
            return new GitConflictFileVersionsOutcome.NotFound(operationId);
        }
        // The operation lookup runs first, so an unknown id is reported before a blank path.
        if (StringUtils.isBlank(parameter)) {
            return new GitConflictFileVersionsOutcome.BadRequest("path");
        }
        // Only paths in the operation's recorded conflict list may be read, matched by exact
        // string equality.
        if (!isConflictFile(operation, parameter)) {
            return new GitConflictFileVersionsOutcome.FileNotFound(parameter);
        }
        try (Git git = localGitRepositoryService.getClonedLocalGit()) {
            // Each stage is read on its own, and a missing one yields null. For example, a file
            // added on both sides has no base stage, so base is null.
            return new GitConflictFileVersionsOutcome.Success(new GitConflictFileVersionsOutcome.Versions(parameter,
                    text(stageContent(git, parameter, STAGE_BASE)),
                    text(stageContent(git, parameter, STAGE_OURS)),
                    text(stageContent(git, parameter, STAGE_THEIRS))));
        } catch (IOException | IllegalStateException e) {
            return new GitConflictFileVersionsOutcome.Error(e.getMessage());
        }
    }

    @Override
    public GitConflictResolveFileOutcome resolveConflictFile(UUID operationId, String parameter,
                                                             ConflictResolutionStrategy conflictResolutionStrategy,
                                                             String content) {
        ConflictOperation operation = registry.find(operationId).orElse(null);
        if (operation == null) {
            return new GitConflictResolveFileOutcome.NotFound(operationId);
        }
        if (StringUtils.isBlank(parameter)) {
            return new GitConflictResolveFileOutcome.BadRequest("path");
        }
        if (conflictResolutionStrategy == null) {
            return new GitConflictResolveFileOutcome.BadRequest("strategy");
        }
        // Content is required only for MANUAL. An empty string still passes and writes an empty
        // file; OURS and THEIRS ignore content.
        if (conflictResolutionStrategy == ConflictResolutionStrategy.MANUAL && content == null) {
            return new GitConflictResolveFileOutcome.BadRequest("content");
        }
        if (!isConflictFile(operation, parameter)) {
            return new GitConflictResolveFileOutcome.FileNotFound(parameter);
        }
        try (Git git = localGitRepositoryService.getClonedLocalGit()) {
            byte[] resolved = switch (conflictResolutionStrategy) {
                case OURS -> stageContent(git, parameter, STAGE_OURS);
                case THEIRS -> stageContent(git, parameter, STAGE_THEIRS);
                // Manual text is always written as UTF-8.
                case MANUAL -> content.getBytes(StandardCharsets.UTF_8);
            };
            writeResolution(git, parameter, resolved);
            // The file is marked only after the write and staging succeed, so a failure leaves it
            // unmarked.
            registry.markFileResolved(operationId, parameter);
            return new GitConflictResolveFileOutcome.Success(operation);
        } catch (GitAPIException | IOException | IllegalStateException e) {
            log.error("Resolving '{}' of conflict operation {} failed: {}", parameter, operationId, e.getMessage(), e);
            return new GitConflictResolveFileOutcome.Error(e.getMessage());
        }
    }

    private static Ref findBranch(Git git, String branchName) throws IOException {
        // For example, "dev" tries refs/heads/dev, then refs/remotes/origin/dev, and gives null
        // when neither exists.
        Ref ref = git.getRepository().exactRef(Constants.R_HEADS + branchName);
        return ref != null ? ref
                : git.getRepository().exactRef(Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/" + branchName);
    }

    private static boolean isConflictFile(ConflictOperation operation, String path) {
        return operation.getConflicts().stream().anyMatch(f -> path.equals(f.getPath()));
    }

    /**
     * The content of one index stage of a conflicting path, or null when that side has no such file.
     */
    private static byte[] stageContent(Git git, String path, int stage) throws IOException {
        // The index is read from disk on each call, so it reflects the latest merge, rebase or
        // add.
        DirCache index = git.getRepository().readDirCache();
        for (int i = 0; i < index.getEntryCount(); i++) {
            DirCacheEntry entry = index.getEntry(i);
            // A linear scan: the first entry with both the requested stage and the exact path
            // wins. getBytes loads the whole blob into memory.
            if (entry.getStage() == stage && entry.getPathString().equals(path)) {
                return git.getRepository().open(entry.getObjectId()).getBytes();
            }
        }
        return null;
    }

    /**
     * Writes the chosen content into the working tree and stages it; null content stages the
     * file's removal.
     */
    private static void writeResolution(Git git, String path, byte[] content) throws IOException, GitAPIException {
        // The repository-relative path is resolved under the work tree root.
        Path file = git.getRepository().getWorkTree().toPath().resolve(path);
        if (content == null) {
            // deleteIfExists tolerates a file that is already missing. git rm then drops the
            // path's index entries, conflict stages included.
            Files.deleteIfExists(file);
            git.rm().addFilepattern(path).call();
        } else {
            // Parent directories are created in case this side has no directory for the file.
            Files.createDirectories(file.getParent());
            Files.write(file, content);
            // Adding replaces the path's stages 1 to 3 with one stage-0 entry, which is what stops
            // Git from listing the path as conflicting.
            git.add().addFilepattern(path).call();
        }
    }

    private static String text(byte[] content) {
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    /**
     * merge and rebase pass a null id, because a successful merge or rebase registers no
     * operation.
     */
    private static GitConflictOperationSuccess success(UUID operationId, String message) {
        return new GitConflictOperationSuccess().operationId(operationId).message(message);
    }
}
