/*
 * Runs the documentation repository's Git work: cloning, staging, committing, pushing, switching
 * and deleting branches, rebasing, merging, diffs, reverts of uncommitted changes, and repository
 * info. JGit does most of it; two operations start an external git process and one creates GitLab
 * merge requests. Most public methods take the shared Git handle from LocalGitRepositoryService,
 * run JGit commands, and turn GitAPIException, IOException, TransportException and
 * GitLabApiException into the application's exception types with a message key and an HTTP status.
 * Network commands get credentials from enrichByCredProvider, which requires them, or from
 * withOptionalCredentials, which does not. Diff and revert helpers convert CRLF to LF, diff with
 * HistogramDiff, and express edits as 1-based inclusive LineChange ranges that the hunk revert
 * later applies back to a list of lines.
 */
package pro.drarinia.axenapi.web.service.git.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.DiffCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RebaseCommand;
import org.eclipse.jgit.api.RebaseResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NotMergedException;
import org.eclipse.jgit.api.errors.StashApplyFailureException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.MergeRequest;
import org.gitlab4j.api.models.Project;
import org.gitlab4j.models.Constants;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.git.BranchAlreadyExistsException;
import pro.drarinia.axenapi.web.exception.git.BranchDeleteConflictException;
import pro.drarinia.axenapi.web.exception.git.BranchNotFoundException;
import pro.drarinia.axenapi.web.exception.git.CloneBranchNotFoundException;
import pro.drarinia.axenapi.web.exception.git.CloneRepositoryNotFoundException;
import pro.drarinia.axenapi.web.exception.git.GitBranchesException;
import pro.drarinia.axenapi.web.exception.git.GitCloneException;
import pro.drarinia.axenapi.web.exception.git.GitException;
import pro.drarinia.axenapi.web.exception.git.GitExceptionNoChanges;
import pro.drarinia.axenapi.web.exception.git.GitMergeConflictException;
import pro.drarinia.axenapi.web.exception.git.GitRebaseException;
import pro.drarinia.axenapi.web.exception.git.GitRepositoryException;
import pro.drarinia.axenapi.web.exception.git.GitRevNotFoundException;
import pro.drarinia.axenapi.web.exception.git.RepositoryNotFoundException;
import pro.drarinia.axenapi.web.model.BranchCompareResult;
import pro.drarinia.axenapi.web.model.BranchInfo;
import pro.drarinia.axenapi.web.model.ChangedFilesInfo;
import pro.drarinia.axenapi.web.model.ConflictOperation;
import pro.drarinia.axenapi.web.model.DeleteBranchMode;
import pro.drarinia.axenapi.web.model.DeleteBranchRequest;
import pro.drarinia.axenapi.web.model.DeleteBranchResponse;
import pro.drarinia.axenapi.web.model.FileChangeInfo;
import pro.drarinia.axenapi.web.model.FileChangeType;
import pro.drarinia.axenapi.web.model.FileDiff;
import pro.drarinia.axenapi.web.model.GitRepositoryInfo;
import pro.drarinia.axenapi.web.model.LineChange;
import pro.drarinia.axenapi.web.model.RestoreHunk;
import pro.drarinia.axenapi.web.model.RevertChangesRequest;
import pro.drarinia.axenapi.web.model.RevertChangesResponse;
import pro.drarinia.axenapi.web.model.RevertChangesResultStatus;
import pro.drarinia.axenapi.web.service.BranchService;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.service.PageLinksService;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.git.GitExceptionResolver;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.service.git.conflict.GitConflictResolutionService;
import pro.drarinia.axenapi.web.util.WithGitLock;
import pro.drarinia.axenapi.web.websocket.GraphWebSocketSender;

/**
 * Реализация сервиса выполнения команд Git для работы с документацией.
 *
 * <p>Использует JGit для локальных Git-операций:
 * клонирование, add, commit, push, checkout, rebase и merge.</p>
 *
 * @see GitCommandService
 * @see Git
 */
@Slf4j
@Service
@RequiredArgsConstructor
@WithGitLock
public class GitCommandServiceImpl implements GitCommandService {

    /**
     * Joined with REMOTE_NAME into the prefix "refs/remotes/origin/", which is used to look up
     * remote-tracking refs and to strip that prefix again before a pull.
     */
    private static final String REFS_REMOTES = "refs/remotes";
    /**
     * Remote used for fetches, ls-remote lookups, branch pushes and remote-tracking refs, and the
     * default remote when a branch delete request names none.
     */
    private static final String REMOTE_NAME = "origin";
    /** Запасная ветка для переключения перед удалением текущей ветки. */
    private static final String DELETE_BRANCH_FALLBACK = "release-5.5.0";
    private final MessageHelper messageHelper;
    private final LocalGitRepositoryService localGitRepositoryService;
    private final GitExceptionResolver gitExceptionResolver;
    private final BranchService branchService;
    private final GitRepositoryService gitRepositoryService;
    private final GraphWebSocketSender graphWebSocketSender;
    private final ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    @Lazy
    private GitConflictResolutionService gitConflictResolutionService;

    /**
     * Returns the absolute, normalized working-tree path. When a matching clone already exists it
     * only works out that path; otherwise it deletes a local copy that does not match and clones
     * all branches. Repository-not-found and branch-not-found become their clone-specific
     * exceptions, a transport error becomes REPOSITORY_NOT_FOUND, and other IO, Git or GitLab
     * errors go through the network exception resolver and end as GitCloneException.
     */
    @Override
    public String cloneProject() {
        log.info("Starting cloneProject() - checking local repository existence at: {}", localGitRepositoryService.getRepositoryLocalPath());
        try {
            String targetDir = null;
            if (localGitRepositoryService.isRepositoryExists() && localGitRepositoryService.isActiveRepositoryClonedAndMatches()) {
                log.info("Local repository already exists and matches settings. Skipping clone.");
                // Определим путь локальной папки (рабочее дерево), даже если репозиторий находится в .git директории
                String lp = localGitRepositoryService.getRepositoryLocalPath();
                // A configured local path wins over the path derived from the repository handle,
                // so the returned value matches what is stored.
                if (lp != null && !lp.isBlank()) {
                    targetDir = Paths.get(lp).toAbsolutePath().normalize().toString();
                } else {
                    try {
                        File gitDir = localGitRepositoryService.getClonedLocalGit().getRepository().getDirectory();
                        // getDirectory() is the .git folder of a normal clone, so its parent is
                        // the working tree: /data/docs/.git gives /data/docs.
                        File workTree = gitDir != null ? gitDir.getParentFile() : null;
                        if (workTree != null) {
                            targetDir = workTree.getAbsolutePath();
                        } else if (gitDir != null) {
                            // Reached only when the .git directory has no parent, for example a
                            // filesystem root; the .git path itself is then returned.
                            targetDir = gitDir.getAbsolutePath();
                        } else {
                            throw new RuntimeException("Active documentation repository localPath is not configured in DB");
                        }
                    } catch (IllegalStateException ex) {
                        throw new RuntimeException("Failed to resolve local path from existing repository; configure localPath in DB", ex);
                    }
                }
            } else {
                // Here isActiveRepositoryClonedAndMatches was false, so an existing directory
                // holds a different or stale clone and is deleted before a new clone goes into the
                // same place.
                if (localGitRepositoryService.isRepositoryExists()) {
                    log.info("Local repository exists but does not match settings. Removing...");
                    localGitRepositoryService.deleteLocalRepository();
                }
                String repoUrl = localGitRepositoryService.getRepositoryUrl();
                String configuredDir = localGitRepositoryService.getRepositoryLocalPath();
                log.info("Local repository not found or does not match. Cloning from '{}'{} (all branches)", repoUrl,
                        (configuredDir != null && !configuredDir.isBlank()) ?
                                (" into '" + Paths.get(configuredDir).toAbsolutePath().normalize() + "'") : " into default location");
                // A null or blank configured directory lets JGit pick its default clone location;
                // otherwise parent folders are created first.
                Git cloned = cloneCommand(configuredDir);
                String actualDir;
                try {
                    File gitDir = cloned.getRepository().getDirectory();
                    File workTree = gitDir != null ? gitDir.getParentFile() : null;
                    // The same .git-to-working-tree derivation as above, applied to the new clone
                    // so the configured path and the real one can be compared in the log.
                    actualDir = workTree != null ? workTree.getAbsolutePath() : (gitDir != null ? gitDir.getAbsolutePath() : null);
                } catch (IllegalStateException ex) {
                    // If the new handle cannot report its directory, the configured path is taken
                    // on trust.
                    actualDir = configuredDir;
                }
                if (actualDir == null || actualDir.isBlank()) {
                    throw new RuntimeException("Failed to resolve local path after clone");
                }
                targetDir = Paths.get(actualDir).toAbsolutePath().normalize().toString();
                log.info("Clone completed. Initializing repository metadata");
            }
            String path = targetDir;
            // A repository registered without localPath keeps the folder its clone resolved.
            if (localGitRepositoryService.getRepositoryLocalPath() == null) {
                // Stores the resolved path on the documentation repository record only when none
                // was configured, so an explicit localPath is never overwritten.
                gitRepositoryService.updateLocalPath(localGitRepositoryService.getDocumentationRepositoryId(), path);
            }
            log.info("cloneProject() finished. Local repository path: {}", path);
            return path;
        } catch (RepositoryNotFoundException e) {
            log.error("Clone failed: repository not found: {}", e.getMessage());
            throw new CloneRepositoryNotFoundException(e.getMessage());
        } catch (BranchNotFoundException e) {
            log.error("Clone failed: branch not found: {}", e.getMessage());
            throw new CloneBranchNotFoundException(e.getMessage());
        } catch (TransportException e) {
            log.warn("Clone failed due to transport error: {}", e.getMessage());
            // Не помещаем полный текст стектрейса в сообщение для фронта
            throw new BadRequestException(AppCodeMessageKey.REPOSITORY_NOT_FOUND);
        } catch (IOException | GitAPIException | GitLabApiException e) {
            log.error("Clone failed with unexpected error ({}): {}", e.getClass().getSimpleName(), e.getMessage(), e);
            // The resolver gets the failure first; if it returns normally, a generic
            // GitCloneException with the original message follows.
            gitExceptionResolver.handleNetworkException(e);
            throw new GitCloneException("Failed to clone repository: %s".formatted(e.getMessage()));
        }
    }

    private String extractRepoName(String url) {
        if (url == null || url.isBlank()) return "documentation";
        String u = url.trim();
        if (u.endsWith(".git")) {
            u = u.substring(0, u.length() - 4);
        }
        int idx = u.lastIndexOf('/');
        return idx >= 0 ? u.substring(idx + 1) : u;
    }

    /**
     * A directory counts as a service directory when its name starts with a dot or is one of
     * node_modules, target, build, dist or out; for example .git and build match, while docs does
     * not.
     */
    private boolean isServiceDirectory(Path dir) {
        String name = dir.getFileName().toString();
        return name.startsWith(".")
                || name.equals("node_modules")
                || name.equals("target")
                || name.equals("build")
                || name.equals("dist")
                || name.equals("out");
    }

    /**
     * Guard called at the start of createMergeRequestCommand; a missing local clone becomes a
     * BadRequestException with REPOSITORY_NOT_CLONED.
     */
    private void checkExistence() {
        if (!localGitRepositoryService.isRepositoryExists()) {
            log.warn("Git repository is not cloned or disabled. Path: {}", localGitRepositoryService.getRepositoryLocalPath());
            throw new BadRequestException(AppCodeMessageKey.REPOSITORY_NOT_CLONED);
        }
    }

    /**
     * Every JGit command in the non-diff paths goes through this one handle from the repository
     * service.
     */
    private Git getLocalGit() {
        return localGitRepositoryService.getClonedLocalGit();
    }

    /**
     * Makes sure .gitattributes has a rule merging _index.json with the union driver, then stages
     * it so the next commit carries it. The new text starts the rule on its own line: an empty
     * file gets the rule plus a separator, and a file without a trailing separator gets one before
     * the rule. When the rule text is already present nothing is written or staged. IO and Git
     * failures both become RuntimeException.
     */
    @Override
    public void ensureGitAttributes() {
        Path repoPath = Paths.get(localGitRepositoryService.getRepositoryLocalPath());
        Path gitAttrs = repoPath.resolve(".gitattributes");
        String rule = "_index.json merge=union";
        try {
            String existing = "";
            if (Files.exists(gitAttrs)) {
                existing = Files.readString(gitAttrs, StandardCharsets.UTF_8);
            }
            // A plain substring check, so any occurrence of the rule text, even inside a longer
            // line, counts as present.
            if (!existing.contains(rule)) {
                String newContent;
                if (existing.isEmpty()) {
                    newContent = rule + System.lineSeparator();
                } else if (existing.endsWith(System.lineSeparator())) {
                    newContent = existing + rule + System.lineSeparator();
                } else {
                    newContent = existing + System.lineSeparator() + rule + System.lineSeparator();
                }
                Files.writeString(gitAttrs, newContent, StandardCharsets.UTF_8);

                getLocalGit().add().addFilepattern(".gitattributes").call();

                log.info("Добавлено правило '{}' в .gitattributes", rule);
            }
        } catch (GitAPIException | IOException e) {
            log.error("Ошибка при настройке .gitattributes: %s".formatted(e.getMessage()), e);
            throw new RuntimeException("Ошибка при настройке .gitattributes", e);
        }
    }

    /**
     * Only added, changed, removed and modified count as changes; a tree with only untracked or
     * missing files returns false.
     */
    @Override
    public boolean hasChanged() {
        log.info("Проверка незафиксированных изменений репозитория");
        try {
            getLocalGit();
            Status status = getLocalGit().status().call();
            return !status.getAdded().isEmpty() ||
                    !status.getChanged().isEmpty() ||
                    !status.getRemoved().isEmpty() ||
                    !status.getModified().isEmpty();
        } catch (GitAPIException e) {
            String msg = "Ошибка при проверке незафиксированных изменений репозитория: %s}".formatted(e.getMessage());
            log.error(msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Fetch that reports success as a boolean instead of throwing. prepareRepositoryInfo uses the
     * result as isSync, so a missing credentials provider (BadRequestException from
     * enrichByCredProvider) and any Git error both give false.
     */
    private boolean fetch(Git git) {
        try {
            enrichByCredProvider(git.fetch())
                    .call();
            return true;
        } catch (GitAPIException | BadRequestException e) {
            log.error("Ошибка при выполнении команды `fetch`", e);
            return false;
        }
    }

    /**
     * Wraps commitCommand and maps Git, GitLab and IO failures to RESP_ERROR_COMMIT_DOC with 400.
     * GitExceptionNoChanges is not in the catch list, so an attempt with nothing to commit keeps
     * its own key and HTTP 200.
     */
    @Override
    public void createCommit(String message) {
        log.info("Starting createCommit()");
        try {
            commitCommand(message);
            log.info("Commit created successfully");
        } catch (GitAPIException | GitLabApiException | IOException e) {
            log.error("Failed to create commit: {}", e.getMessage(), e);
            throw new GitException("Failed to create commit", AppCodeMessageKey.RESP_ERROR_COMMIT_DOC, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Wraps addCommand; like createCommit, the no-changes signal passes through unchanged and only
     * GitAPIException becomes RESP_ERROR_ADD_DOC with 400.
     */
    @Override
    public void addFile(String docPath) {
        log.info("Adding file to git index: {}", docPath);
        try {
            addCommand(docPath);
            log.info("File added to index: {}", docPath);
        } catch (GitAPIException e) {
            log.error("Failed to add file '{}': {}", docPath, e.getMessage(), e);
            throw new GitException("Failed to add file", AppCodeMessageKey.RESP_ERROR_ADD_DOC, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Stages a rename as removals of the old paths followed by additions of the new ones, then
     * stages the root _index.json. Each step is best effort, so one failing path is logged and the
     * rest still run. Null collections and null or blank entries are skipped.
     */
    @Override
    public void stageDocumentationRename(Collection<String> removedPaths, Collection<String> addedPaths) {
        if (removedPaths != null) {
            for (String path : removedPaths) {
                if (path != null && !path.isBlank()) {
                    stageRemovedPathBestEffort(path);
                }
            }
        }
        if (addedPaths != null) {
            for (String path : addedPaths) {
                if (path != null && !path.isBlank()) {
                    stageAddedPathBestEffort(path);
                }
            }
        }
        // The root _index.json is staged last on every call, after all per-path steps.
        stagePathBestEffort("_index.json");
    }

    /**
     * Same pattern as a rename without the additions: each deleted path is staged as removed, then
     * _index.json is staged.
     */
    @Override
    public void stageDocumentationDelete(Collection<String> deletedPaths) {
        if (deletedPaths != null) {
            for (String path : deletedPaths) {
                if (path != null && !path.isBlank()) {
                    stageRemovedPathBestEffort(path);
                }
            }
        }
        stagePathBestEffort("_index.json");
    }

    /**
     * Swallows both Git failures and the no-changes signal so a batch keeps going; the two differ
     * only in log level.
     */
    private void stageRemovedPathBestEffort(String docPath) {
        try {
            removeCommand(docPath);
        } catch (GitAPIException e) {
            log.warn("Не удалось застейджить удаление пути '{}': {}", docPath, e.getMessage());
        } catch (GitExceptionNoChanges e) {
            log.debug("Нет изменений для git rm: {}", docPath);
        }
    }

    private void stageAddedPathBestEffort(String docPath) {
        try {
            addCommand(docPath);
        } catch (GitAPIException e) {
            log.warn("Не удалось застейджить добавление пути '{}': {}", docPath, e.getMessage());
        } catch (GitExceptionNoChanges e) {
            log.debug("Нет изменений для git add: {}", docPath);
        }
    }

    /**
     * Stages a deletion. If the file is still on disk, git rm also deletes it from the working
     * tree; if it is already gone, cached mode drops only the index entry. The path is normalized
     * first and resolved against the configured local path, or against the process working
     * directory when none is configured.
     */
    private void removeCommand(String docPath) throws GitAPIException {
        docPath = normalizeRepositoryRelativePath(docPath);
        Git git = getLocalGit();
        String repoPath = localGitRepositoryService.getRepositoryLocalPath();
        Path filePath = repoPath != null && !repoPath.isBlank()
                ? Paths.get(repoPath, docPath)
                : Paths.get(docPath);
        if (Files.exists(filePath)) {
            git.rm().addFilepattern(docPath).call();
        } else {
            git.rm().setCached(true).addFilepattern(docPath).call();
        }
    }

    /**
     * Best-effort stage (не бросает исключения).
     */
    private void stagePathBestEffort(String docPath) {
        try {
            // Reuses addCommand, so a path missing on disk is staged as a removal and an existing
            // one as an addition.
            addCommand(docPath);
        } catch (GitAPIException e) {
            log.warn("Не удалось застейджить путь '{}': {}", docPath, e.getMessage());
        } catch (GitExceptionNoChanges e) {
            log.debug("Нет изменений для git stage: {}", docPath);
        }
    }

    /**
     * Unstages one path without touching the working copy. A null path returns silently, a blank
     * one logs a warning and returns, and Git failures are logged but not thrown, so callers never
     * learn whether the reset happened.
     */
    @Override
    public void resetFile(String filePath) {
        log.info("Сброс файла из Git index: {}", filePath);
        if (filePath == null) {
            return;
        }
        String path = filePath.trim();
        if (path.isEmpty()) {
            log.warn("Сброс из индекса: пустой путь к файлу");
            return;
        }
        try {
            Git git = getLocalGit();
            // Only one leading slash and one leading ./ are removed, and backslashes are left as
            // they are, unlike normalizeRepositoryRelativePath.
            if (path.charAt(0) == '/') {
                path = path.substring(1);
            }
            if (path.startsWith("./")) {
                path = path.substring(2);
            }
            // Убираем файл из индекса (MIXED), рабочая копия не меняется
            git.reset()
                    .setMode(ResetCommand.ResetType.MIXED)
                    .addPath(path)
                    .call();
            log.info("Файл сброшен из индекса: {}", path);
        } catch (GitAPIException e) {
            log.warn("Не удалось сбросить файл '{}' из индекса: {}", filePath, e.getMessage());
        }
    }

    /**
     * Pushes the current branch first, then creates or reuses a GitLab merge request and returns
     * its URL, or an empty string when source and target are the same branch. Refused push updates
     * arrive as TransportException because pushCommand throws them. Rejections that mean the
     * branch is outdated map to 400; other transport errors map to 500.
     */
    @Override
    public String createMergeRequest(String title, String targetBranch) {
        log.info("Starting createMergeRequest() with title='{}', targetBranch={}", title, targetBranch);
        try {
            // Push любые локальные коммиты перед созданием MR
            pushCommand();
            String url = createMergeRequestCommand(title, targetBranch);
            log.info("Merge request created or reused: {}", url);
            return url;
        } catch (TransportException e) {
            String msg = e.getMessage() != null ? e.getMessage() : "";
            log.warn("TransportException while creating MR: {}", msg);
            // These phrases cover JGit's own transport messages and the "update was rejected
            // (non-fast-forward)" text that pushCommand builds for a REJECTED_NONFASTFORWARD
            // update.
            if (msg.contains("non-fast-forward") || msg.contains("fetch first") || msg.contains("update was rejected") || msg.contains("stale info")) {
                // Локальная ветка не актуальна -> требуется подтянуть изменения
                throw new GitException("Failed to create merge request: local branch is outdated; pull required",
                        AppCodeMessageKey.RESP_ERROR_DOC_CREATE_MR, HttpStatus.BAD_REQUEST);
            }
            throw new GitException("Failed to create merge request: %s".formatted(e.getMessage()),
                    AppCodeMessageKey.RESP_ERROR_DOC_CREATE_MR, HttpStatus.INTERNAL_SERVER_ERROR);
        } catch (GitAPIException | GitLabApiException | IOException e) {
            log.error("Failed to create merge request: {}", e.getMessage(), e);
            // Попробуем вычислить HTTP статус и вернуть более информативный ответ фронту
            HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
            // Maps GitLab HTTP codes to the response status: 401 gives UNAUTHORIZED, 403
            // FORBIDDEN, 500 and above BAD_GATEWAY. A 404, any other code, a null code, or a Git
            // or IO error stays INTERNAL_SERVER_ERROR.
            if (e instanceof GitLabApiException gl) {
                Integer hs = gl.getHttpStatus();
                if (hs != null) {
                    if (hs == 401) {
                        status = HttpStatus.UNAUTHORIZED;
                        log.warn("GitLab authorization failed (401) during MR creation: invalid token or authentication failed");
                    } else if (hs == 403) {
                        status = HttpStatus.FORBIDDEN;
                        log.warn("GitLab authorization forbidden (403) during MR creation: insufficient permissions");
                    } else if (hs >= 500) {
                        status = HttpStatus.BAD_GATEWAY;
                    }
                }
            }

            // The resolver sees the raw exception before it is replaced by the generic
            // RESP_ERROR_DOC_CREATE_MR exception.
            gitExceptionResolver.handleNetworkException(e);
            throw new GitException("Failed to create merge request", AppCodeMessageKey.RESP_ERROR_DOC_CREATE_MR, status);
        }
    }

    /**
     * Builds a clone of all branches from the configured URL. With no credentials provider it
     * fails with ERROR_GIT_NO_CREDENTIALS before touching the disk, and a null or blank directory
     * leaves the location to JGit.
     */
    private Git cloneCommand(String targetDir) throws GitLabApiException, GitAPIException {
        String url = localGitRepositoryService.getRepositoryUrl();
        CloneCommand builder = localGitRepositoryService.getLocalCredentialsProvider()
                .map(p -> Git.cloneRepository()
                        .setURI(url)
                        .setCredentialsProvider(p)
                        .setCloneAllBranches(true))
                .orElseThrow(() -> new BadRequestException(AppCodeMessageKey.ERROR_GIT_NO_CREDENTIALS));

        if (targetDir != null && !targetDir.isBlank()) {
            File dir = new File(targetDir);
            // Создаём родительские директории, но не сам dir: целевая директория клона
            // должна отсутствовать или быть пустой.
            try {
                Path parent = dir.toPath().getParent();
                if (parent != null) Files.createDirectories(parent);
            } catch (IOException ex) {
                // A failure to create parent folders is wrapped in RuntimeException, which
                // cloneProject does not catch, so it reaches the caller unchanged.
                throw new RuntimeException("Failed to create parent directories for clone dir: " + targetDir, ex);
            }
            log.debug("Executing Git.cloneRepository into explicit dir: url='{}', dir='{}', allBranches=true", url, dir.getAbsolutePath());
            builder.setDirectory(dir);
        } else {
            log.debug("Executing Git.cloneRepository into default dir: url='{}', allBranches=true", url);
        }
        return builder.call();
    }

    /**
     * Stages one path, or "." for the whole tree; a path missing on disk is staged with git rm
     * instead. Success is judged by comparing status before and after. With no visible change it
     * throws GitExceptionNoChanges (HTTP 200), except for a path that is missing on disk, is not
     * staged as removed and is not in HEAD, which returns quietly as already deleted. docPath must
     * not be null or blank: trim() then charAt(0) fails on an empty string.
     */
    private void addCommand(String docPath) throws GitAPIException {
        log.debug("git add: {}", docPath);
        docPath = docPath.trim();
        if (docPath.charAt(0) == '/') {
            docPath = docPath.substring(1);
        }
        if (docPath.startsWith("./")) {
            docPath = docPath.substring(2);
        }
        log.debug("git add fixed docpath: {}", docPath);
        Git git = getLocalGit();
        // Status is taken before the add so an untracked file that becomes tracked can be
        // recognized afterwards.
        Status statusBefore = git.status().call();
        log.debug("Status before add: added={}, changed={}, removed={}, missing={}, modified={}, untracked={}",
                statusBefore.getAdded(), statusBefore.getChanged(), statusBefore.getRemoved(),
                statusBefore.getMissing(), statusBefore.getModified(), statusBefore.getUntracked());

        String repoPath = localGitRepositoryService.getRepositoryLocalPath();

        log.info("Checking file existence: repoPath='{}', docPath='{}'", repoPath, docPath);
        boolean fileExists;
        // File existence decides between add and rm, so it is checked against the configured local
        // path when there is one.
        if (repoPath != null && !repoPath.isBlank()) {
            Path filePath = Paths.get(repoPath, docPath);
            fileExists = Files.exists(filePath);
            log.info("File '{}' exists: {}", filePath.toAbsolutePath(), fileExists);
        } else {
            Path filePath = Paths.get(docPath);
            fileExists = Files.exists(filePath);
            log.warn("Repository local path is null, using relative path: '{}', exists: {}", docPath, fileExists);
        }
        // Если файл не существует, используем git rm вместо git add
        if (!fileExists) {
            git.rm().addFilepattern(docPath).call();
        } else {
            // Если файл существует и это специальный путь ".", используем git add .
            if (".".equals(docPath)) {
                git.add().addFilepattern(".").call();
            } else {
                // Для других существующих файлов тоже используем git add
                git.add().addFilepattern(docPath).call();
            }
        }

        // Проверяем результат операции для обоих случаев
        Status status = git.status().call();
        log.info("Status after add: added={}, changed={}, removed={}, missing={}, modified={}, untracked={}",
                status.getAdded(), status.getChanged(), status.getRemoved(), status.getMissing(),
                status.getModified(), status.getUntracked());
        // For a single path, being in any of added, changed, modified or removed counts as
        // success, and so does a path that was untracked before and is no longer untracked after.
        boolean successfullyAdded;
        if (".".equals(docPath)) {
            // Если это git add ".", то проверяем, что были отслеживаемые изменения
            successfullyAdded = !status.getAdded().isEmpty() ||
                    !status.getChanged().isEmpty() ||
                    !status.getRemoved().isEmpty() ||
                    !status.getModified().isEmpty();
        } else {
            // Для конкретного файла проверяем, что операция была успешной
            successfullyAdded = status.getAdded().contains(docPath) ||
                    status.getChanged().contains(docPath) ||
                    status.getModified().contains(docPath) ||
                    status.getRemoved().contains(docPath) ||
                    (statusBefore.getUntracked().contains(docPath) && !status.getUntracked().contains(docPath));
        }
        if (!successfullyAdded) {
            // Файл уже удален из репозитория - это не ошибка, просто нет изменений для добавления
            if (!fileExists && statusBefore.getRemoved().isEmpty() && status.getRemoved().isEmpty()) {
                // Файла нет на диске и в removed - проверяем, есть ли он в HEAD
                try {
                    String treePath = docPath.replace('\\', '/');
                    // The expression HEAD^{tree}:path resolves to null when the path is not in
                    // HEAD's tree; backslashes become slashes first so Windows-style input
                    // resolves.
                    if (git.getRepository().resolve("HEAD^{tree}:" + treePath) == null) {
                        log.info("File '{}' already deleted from repository, nothing to do", docPath);
                        return;
                    }
                } catch (IOException e) {
                    // If HEAD cannot be read, the code falls through to the no-changes exception
                    // instead of returning quietly.
                    log.debug("Could not check if file exists in HEAD: {}", e.getMessage());
                }
            }
            
            log.info("No changes detected for path '{}', skipping add.", docPath);
            throw new GitExceptionNoChanges("No changes to add", AppCodeMessageKey.RESP_ERROR_ADD_DOC, HttpStatus.OK);
        }
    }

    /**
     * Refuses to commit when added, changed, removed and modified are all empty, throwing
     * GitExceptionNoChanges with HTTP 200, so untracked files alone never produce a commit. A null
     * or blank message is replaced by a random UUID string; any other message is trimmed.
     */
    private void commitCommand(String customMessage) throws GitAPIException, GitLabApiException, IOException {
        Git git = getLocalGit();
        Status status = git.status().call();
        boolean isNotChanged = status.getAdded().isEmpty() &&
                status.getChanged().isEmpty() &&
                status.getRemoved().isEmpty() &&
                status.getModified().isEmpty();
        if (isNotChanged) {
            log.error(messageHelper.getMessage(AppCodeMessageKey.ERROR_COMMIT_DOC_NOT_CHANGES));
            throw new GitExceptionNoChanges("No changes for the commit", AppCodeMessageKey.ERROR_COMMIT_DOC_NOT_CHANGES, HttpStatus.OK);
        }
        String message = (customMessage == null || customMessage.isBlank()) ? String.valueOf(UUID.randomUUID()) : customMessage.trim();
        String branchName = getCurrentBranchSafe(git);
        log.debug("Creating commit on branch '{}' with message '{}'. Changed files: added={}, changed={}, removed={}, modified={}",
                branchName, message, status.getAdded(), status.getChanged(), status.getRemoved(), status.getModified());
        // setAll(true) works like git commit -a: modified and deleted tracked files are committed
        // even if they were not staged, but untracked files are not.
        git.commit()
                .setAll(true)
                .setMessage(message)
                .call();
    }

    private void pushCommand() throws GitLabApiException, GitAPIException {
        Git git = getLocalGit();
        pushCommand(git);
    }

    /**
     * Pushes with no explicit remote or refspec, so JGit's push defaults apply. JGit reports
     * refused ref updates in the result, so each update is checked and anything other than OK or
     * UP_TO_DATE is thrown as TransportException. The message always contains "update was
     * rejected", and a non-fast-forward refusal adds "non-fast-forward", which createMergeRequest
     * matches.
     */
    private void pushCommand(Git localGit) throws GitAPIException {
        String branch;
        try {
            branch = localGit.getRepository().getBranch();
        } catch (IOException e) {
            // The branch name is used only in log lines, so an unreadable HEAD does not stop the
            // push.
            branch = "<unknown>";
        }
        log.info("Pushing branch '{}' to remote 'origin'", branch);

        // Выполняем обычный push (fast-forward); JGit reports a refused update in its result, not
        // by throwing, so a refused update is thrown here as a transport failure.
        for (PushResult result : enrichByCredProvider(localGit.push()).call()) {
            for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                RemoteRefUpdate.Status status = update.getStatus();
                if (status != RemoteRefUpdate.Status.OK && status != RemoteRefUpdate.Status.UP_TO_DATE) {
                    throw new TransportException("%s: update was rejected (%s)".formatted(update.getRemoteName(),
                            status == RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD ? "non-fast-forward" : status));
                }
            }
        }
        log.info("Push completed for branch '{}'", branch);
    }

    /**
     * Tries the given handle first, then the service's repository, and falls back to the literal
     * "<unknown>". updateRepository passes the result to pullCommand, where "<unknown>" finds no
     * remote ref and ends in BranchNotFoundException.
     */
    private String getCurrentBranchSafe(Git git) {
        try {
            if (git != null && git.getRepository() != null) {
                return git.getRepository().getBranch();
            }
        } catch (IOException ignored) { }
        try {
            return localGitRepositoryService.getLocalGitRepository().getBranch();
        } catch (IOException e) {
            return "<unknown>";
        }
    }

    /**
     * Looks up origin's remote-tracking ref for the branch, which throws BranchNotFoundException
     * when it is missing, removes the refs/remotes/origin/ prefix, and pulls that remote branch
     * with rebase. Example: feature/x resolves to refs/remotes/origin/feature/x, which gives
     * feature/x back, so the lookup acts as an existence check.
     */
    private PullResult pullCommand(String pullBranch, Git localGit) throws GitLabApiException, GitAPIException {
        String remoteBranch = getRemoteBranch(pullBranch, localGit);
        String prefix = "%s/%s/".formatted(REFS_REMOTES, REMOTE_NAME);
        String branch = remoteBranch.replace(prefix, "");
        log.info("Pulling with rebase from remote branch '{}'", branch);
        return enrichByCredProvider(localGit.pull())
                .setRemoteBranchName(branch)
                .setRebase(true)
                .call();
    }

    /**
     * Source is the checked-out branch. Target is the trimmed requested branch, otherwise the
     * project's GitLab default branch, otherwise the locally configured default. The new request
     * has an empty description and is assigned to the current GitLab user, which the last argument
     * of createMergeRequest supplies.
     */
    private String createMergeRequestCommand(String title, String requestedTargetBranch) throws GitLabApiException, IOException, GitAPIException {
        checkExistence();
        GitLabApi gitLabApi = localGitRepositoryService.getGitLabApi();
        Project project = localGitRepositoryService.getGitLabApiProject();
        String source = localGitRepositoryService.getLocalGitRepository().getBranch();
        String defaultTarget = Optional.ofNullable(project.getDefaultBranch())
                .orElseGet(localGitRepositoryService::getDefaultBranch);
        String target = (requestedTargetBranch != null && !requestedTargetBranch.isBlank())
                ? requestedTargetBranch.trim()
                : defaultTarget;

        // A source equal to the target returns an empty string instead of a URL;
        // createMergeRequest passes that back to its caller unchanged.
        if (source.equals(target)) {
            log.info("Source branch '{}' equals default target branch '{}'. Skipping MR creation.", source, target);
            return "";
        }

        try {
            log.info("Creating merge request: source='{}' -> target='{}' with title='{}'",
                    source, target, title);
            MergeRequest mergeRequest = gitLabApi.getMergeRequestApi().createMergeRequest(
                    project.getId(),
                    source,
                    target,
                    title,
                    "",
                    gitLabApi.getUserApi().getCurrentUser().getId());
            String mrUrl = mergeRequest.getWebUrl();
            log.info("Merge request created: {}", mrUrl);
            return mrUrl;
        } catch (org.gitlab4j.api.GitLabApiException e) {
            // The only handled failure is GitLab refusing a second open merge request for the same
            // source branch; any other API error is rethrown and mapped to a status in
            // createMergeRequest.
            String errorMessage = e.getMessage() != null ? e.getMessage() : "";
            
            // Проверяем, существует ли уже открытый MR для этой ветки
            if (errorMessage.contains("Another open merge request already exists for this source branch")) {
                // Пытаемся извлечь номер существующего MR из сообщения об ошибке
                String mrNumber = extractMRNumber(errorMessage);
                
                // Ищем существующий MR через GitLab API
                List<MergeRequest> existingMRs = gitLabApi.getMergeRequestApi()
                        .getMergeRequests(project.getId(), Constants.MergeRequestState.OPENED);
                
                // Among open merge requests, the first with the same source and target branch is
                // reused; a request open against a different target does not match.
                Optional<MergeRequest> existingMR = existingMRs.stream()
                        .filter(mr -> mr.getSourceBranch().equals(source) && 
                                     mr.getTargetBranch().equals(target))
                        .findFirst();
                
                if (existingMR.isPresent()) {
                    String mrUrl = existingMR.get().getWebUrl();
                    log.info(messageHelper.getMessage("axenapi.info.merge.request.doc.already_exists", mrUrl));
                    return mrUrl;
                }
                
                // Если не нашли через API, но есть номер MR, используем его
                if (mrNumber != null) {
                    // Получаем базовый URL проекта
                    String baseUrl = project.getWebUrl();
                    String mrUrl = baseUrl + "/-/merge_requests/" + mrNumber;
                    log.info(messageHelper.getMessage("axenapi.info.merge.request.doc.already_exists", mrUrl));
                    return mrUrl;
                }
            }
            
            // Если не удалось обработать ошибку, пробрасываем исключение дальше
            log.error("GitLab API error while creating MR: {}", errorMessage, e);
            throw e;
        }
    }
    
    /**
     * Извлекает номер MR (цифры после последнего "!") из сообщения об ошибке GitLab API.
     */
    private String extractMRNumber(String errorMessage) {
        // Takes the digits right after the last "!": "... already exists: !42" gives 42. Text with
        // "!" at the very end, or "!" followed by a non-digit, gives null.
        if (errorMessage == null || !errorMessage.contains("!")) {
            return null;
        }
        
        // Ищем паттерн "!<число>" в сообщении
        int exclamationIndex = errorMessage.lastIndexOf('!');
        if (exclamationIndex >= 0 && exclamationIndex < errorMessage.length() - 1) {
            String afterExclamation = errorMessage.substring(exclamationIndex + 1);
            // Извлекаем только цифры после "!"
            StringBuilder number = new StringBuilder();
            for (char c : afterExclamation.toCharArray()) {
                if (Character.isDigit(c)) {
                    number.append(c);
                } else {
                    break;
                }
            }
            if (number.length() > 0) {
                return number.toString();
            }
        }
        
        return null;
    }

    /**
     * Определяет удалённую ветку origin, соответствующую локальному имени ветки источника.
     *
     * @param sourceBranch имя локальной ветки
     * @param localGit     текущий Git-клиент
     * @return полное имя remote-ref (например {@code refs/remotes/origin/feature/x}); используется как
     * start point в {@code CreateBranchCommand.setStartPoint(...)}
     */
    private String getRemoteBranch(String sourceBranch, Git localGit) {
        // Only the local remote-tracking ref is checked, so a branch pushed to origin after the
        // last fetch is not found. A missing ref becomes BranchNotFoundException, and a read error
        // becomes GitBranchesException with ERROR_BRANCH_INTERNAL.
        try {
            String prefix = "%s/%s/".formatted(REFS_REMOTES, REMOTE_NAME);
            String remoteBranchRef = prefix + sourceBranch;

            Ref ref = localGit.getRepository().exactRef(remoteBranchRef);
            if (ref == null) {
                log.error("Remote branch not found for source `{}`", sourceBranch);
                throw new BranchNotFoundException(sourceBranch);
            }
            log.info("Resolved remote branch for '{}': '{}'", sourceBranch, ref.getName());
            return ref.getName();
        } catch (IOException e) {
            log.error("Failed to read refs for remote branch resolution: {}", e.getMessage(), e);
            throw new GitBranchesException("IO error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        }
    }

    /**
     * Проверяет, существует ли локальная ветка с указанным именем.
     *
     * @param sourceBranch имя локальной ветки (например, {@code feature/x})
     * @param localGit     текущий Git-клиент
     * @return {@code true} если локальная ветка существует, {@code false} иначе
     */
    private boolean isLocalBranchExists(String sourceBranch, Git localGit) {
        // Lists local and remote-tracking branches but keeps only refs/heads names, so a branch
        // that exists only as origin/x counts as absent. The match is exact and case-sensitive.
        try {
            List<Ref> branches = localGit.branchList()
                    .setListMode(ListBranchCommand.ListMode.ALL)
                    .call();
            String branch = branches.stream()
                    .map(Ref::getName)
                    .filter(name -> name.startsWith("refs/heads/"))
                    .map(name -> name.substring("refs/heads/".length()))
                    .filter(branchName -> branchName.equals(sourceBranch))
                    .findFirst().orElse(null);

            boolean exists = branch != null;
            log.debug("Local branch '{}' exists: {}", sourceBranch, exists);
            return exists;
        } catch (GitAPIException e) {
            log.error("Git error checking local branch existence for '{}': {}", sourceBranch, e.getMessage(), e);
            throw new GitBranchesException("Git API error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        }
    }

    /**
     * Создаёт новую ветку с указанным именем и выполняет checkout
     *
     * @param branch имя создаваемой локальной ветки
     * @throws GitBranchesException если происходит ошибка Git API или создание ветки не удалось
     */
    @Override
    public void createAndCheckoutBranch(String branch) {
        // Passes needExists=false, so an existing local branch is refused with
        // BranchAlreadyExistsException and a new branch is created from the current HEAD.
        log.info("Выполнение перехода на ветку `{}`", branch);
        checkout(branch, false);
        log.info("Успешно выполнен переход на ветку `{}`", branch);
    }

    /**
     * Переключается на существующую ветку (локальную или удалённую) с указанным именем
     *
     * @param branch имя локальной или удалённой ветки
     * @throws GitBranchesException если происходит ошибка Git API или создание ветки не удалось
     */
    @Override
    public void checkout(String branch) {
        // Passes needExists=true: a local branch is simply checked out, and a branch known only on
        // origin gets a new local branch that tracks it.
        log.info("Выполнение перехода на существующую ветку `{}`", branch);
        checkout(branch, true);
        log.info("Успешно выполнен переход на существующую ветку `{}`", branch);
    }

    /**
     * Переключается на ветку с указанным именем
     *
     * @param branch     имя локальной или удалённой ветки
     * @param needExists если <code>true</code>, ветка должна существовать локально или на remote
     *                   (для удалённой создаётся tracking-ветка); если <code>false</code>, создаётся
     *                   новая ветка, а если она уже существует — выбрасывается ошибка
     * @throws GitBranchesException если происходит ошибка Git API или создание ветки не удалось
     */
    private void checkout(String branch, boolean needExists) {
        // Order: check that the branch exists, configure the checkout, stash everything including
        // untracked files, switch, reapply the stash on the target, then notify listeners. On a
        // Git or application failure the stash is applied back to the current branch and dropped,
        // unless the failure was a stash-drop error, because the stash had already been applied by
        // then.
        Git git = null;
        RevCommit stashCommit = null;
        try {
            git = getLocalGit();

            // The branch is checked before stashing, so a refused checkout leaves local edits in
            // place.
            boolean exists = isLocalBranchExists(branch, git);

            CheckoutCommand checkoutCommand = git.checkout()
                    .setName(branch);
            if (needExists) {
                if (!exists) {
                    // Needs origin's remote-tracking ref; when it is missing, getRemoteBranch
                    // throws BranchNotFoundException before anything is stashed.
                    String startPoint = getRemoteBranch(branch, git);
                    log.info("Найдена удаленная ветка для трекинга `{}`", startPoint);

                    // Создаем tracking branch
                    checkoutCommand.setCreateBranch(true)
                            .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.SET_UPSTREAM)
                            .setStartPoint(startPoint);
                }
            } else {
                if (exists) {
                    log.error(messageHelper.getMessage("axenapi.info.branch.already_exists", branch));
                    throw new BranchAlreadyExistsException(branch);
                }
                // No start point is set, so the new branch starts at the current HEAD.
                checkoutCommand.setCreateBranch(true);
            }
            // Сохраняем текущие изменения перед переключением ветки. The stash includes untracked
            // files, so the working tree is clean and checkout does not trip over local edits.
            stashCommit = stashCurrentBranchChanges(git);
            // The checkout runs after the stash, so the working tree is clean when branches
            // switch.
            checkoutCommand.call();

            applyStashToNewBranch(git, stashCommit, branch);

            GitRepo gitRepo = gitRepositoryService.getDocumentationGitRepository();
            // A missing repository record or id gives a null UUID;
            // sendRepositoryUpdateAfterRepositoryChange only logs it, so notification still
            // happens.
            UUID repositoryUuid = (gitRepo != null && gitRepo.getId() != null)
                    ? UUID.fromString(gitRepo.getId())
                    : null;
            sendRepositoryUpdateAfterRepositoryChange(repositoryUuid, branch, "BRANCH_SWITCH", false);
        } catch (BadRequestException e) {
            // Any BadRequestException is replaced by the generic BRANCHES_ERROR_BAD_REQUEST key,
            // so its original message key is lost.
            log.error("Bad request during createAndCheckout for '{}': {}", branch, e.getMessage());
            throw new BadRequestException(AppCodeMessageKey.BRANCHES_ERROR_BAD_REQUEST);
        } catch (GitAPIException | GitException e) {
            try {
                if (stashCommit != null &&
                        !(e instanceof GitException && ((GitException) e).getAppCodeMessageKey() == AppCodeMessageKey.ERROR_STASH_DROP)) {
                    // The stash commit id is used as the ref, so this exact stash is applied even
                    // when older stashes exist.
                    git.stashApply().setStashRef(stashCommit.getName()).call();
                    dropStash(stashCommit.getName());
                }
            } catch (Exception stashExc) {
                log.error("Failed to reapply stash to current branch: {}", stashExc.getMessage(), stashExc);
            }
            log.error("Failed to create and checkout branch '{}': {}", branch, e.getMessage(), e);
            throw new GitBranchesException("Failed to create and checkout branch: " + branch,
                    AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        }
    }

    /**
     * JGit returns null when there is nothing to stash; applyStashToNewBranch and the failure path
     * both treat null as nothing to restore.
     */
    private RevCommit stashCurrentBranchChanges(Git git) throws GitAPIException {
        return git.stashCreate()
                .setIncludeUntracked(true)
                .setIndexMessage("Change branch tmp stash")
                .call();
    }

    private void applyStashToNewBranch(
            Git git,
            RevCommit stashCommit,
            String targetBranch) throws GitAPIException {
        // Nothing was stashed, so there is nothing to apply or drop.
        if (stashCommit == null) {
            return;
        }
        try {
            // Восстанавливаем сохраненные изменения в новой ветке
            git.stashApply()
                    .setStashRef(stashCommit.getName())
                    .call();

            dropStash(stashCommit.getName());
            log.debug("Stash was applied successfully.");
        } catch (StashApplyFailureException e) {
            // A failed apply with conflicting paths registers a conflict resolution operation
            // between the stash commit and the target branch and throws it inside
            // GitMergeConflictException; the stash is not dropped then, so it stays available.
            // Without conflicting paths the original exception is rethrown.
            if (!git.status().call().getConflicting().isEmpty()) {
                log.warn("Merge conflicts encountered while applying stash changes to the new branch.");

                // Если конфликты при применении сохранённых файлов,
                // то создаём операцию решения конфликта между
                // текущей и заданной ветками.

                ConflictOperation conflictOperation =
                        gitConflictResolutionService.registerMergeConflictOperation(git, stashCommit.getName(), targetBranch,
                                true).body();

                throw new GitMergeConflictException(conflictOperation);
            } else {
                throw e;
            }
        }
    }

    /**
     * Удаляет stash в репозитории
     *
     * @param stashName имя stash для удаления
     */
    @Override
    public void dropStash(String stashName) {
        // stashDrop takes a position, not a name, so the stash list is searched for the commit id:
        // with stashes [s0, s1, s2] and stashName equal to s1's id, index 1 is dropped. An unknown
        // name drops nothing. Failures become GitException with ERROR_STASH_DROP, which the
        // checkout failure path checks.
        try {
            //Удаляем stash после применения
            Git git = getLocalGit();
            java.util.Collection<org.eclipse.jgit.revwalk.RevCommit> stashes = git.stashList().call();
            int indexToDrop = -1;
            int currentIndex = 0;
            for (org.eclipse.jgit.revwalk.RevCommit commit : stashes) {
                if (commit.getName().equals(stashName)) {
                    indexToDrop = currentIndex;
                    break;
                }
                currentIndex++;
            }

            if (indexToDrop >= 0) {
                git.stashDrop().setStashRef(indexToDrop).call();
            }
        } catch (GitAPIException e) {
            String msg = messageHelper.getMessage(AppCodeMessageKey.ERROR_STASH_DROP, stashName);
            log.error(msg);
            throw new GitException(msg, AppCodeMessageKey.ERROR_STASH_DROP, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Fetches all refs, runs pull --rebase on the current branch only, turns the rebase status
     * into success or GitRebaseException, and on success notifies listeners with type PULL. A
     * transport failure maps to REPOSITORY_NOT_FOUND, GitLab 401, 403 and 5xx map as in
     * createMergeRequest, and IllegalStateException goes through the resolver to a 500.
     */
    @Override
    public void updateRepository() {
        log.info("Starting updateRepository()");
        try {
            Git git = getLocalGit();
            // Обновляем все реф-ы, затем явно pull --rebase только для текущей ветки
            log.info("Fetching all refs from remote");
            // This fetch needs credentials and updates every remote-tracking ref, so pullCommand
            // can then find the current branch's ref.
            enrichByCredProvider(git.fetch()).call();
            String currentBranch = getCurrentBranchSafe(git);
            log.info("Updating current branch '{}' with rebase from its remote", currentBranch);
            PullResult pullResult = pullCommand(currentBranch, git);
            // Only the rebase status matters; pullCommand always asks for rebase, so the result
            // carries a rebase result.
            RebaseResult.Status status = pullResult.getRebaseResult().getStatus();
            log.info("Current branch '{}' pull --rebase status: {}", currentBranch, status);
            handleRebaseResult(status);

            // Отправляем обновление после успешного pull --rebase
            GitRepo gitRepo = gitRepositoryService.getDocumentationGitRepository();
            UUID repositoryUuid = (gitRepo != null && gitRepo.getId() != null)
                    ? UUID.fromString(gitRepo.getId())
                    : null;
            // merge=true and the repository id appear only in the log; listeners receive the
            // branch and the change type.
            sendRepositoryUpdateAfterRepositoryChange(repositoryUuid, currentBranch, "PULL", true);
        } catch (TransportException e) {
            log.warn("Update failed due to transport error: {}", e.getMessage());
            throw new BadRequestException(AppCodeMessageKey.REPOSITORY_NOT_FOUND);
        } catch (GitAPIException | GitLabApiException e) {
            log.info("Error update repository: {}", e.getMessage());

            HttpStatus status = HttpStatus.INTERNAL_SERVER_ERROR;
            if (e instanceof GitLabApiException gl) {
                Integer hs = gl.getHttpStatus();
                if (hs != null) {
                    if (hs == 401) {
                        status = HttpStatus.UNAUTHORIZED;
                        log.warn("GitLab authorization failed (401) during repository update: invalid token or authentication failed");
                    } else if (hs == 403) {
                        status = HttpStatus.FORBIDDEN;
                        log.warn("GitLab authorization forbidden (403) during repository update: insufficient permissions");
                    } else if (hs >= 500) {
                        status = HttpStatus.BAD_GATEWAY;
                    }
                }
            }

            gitExceptionResolver.handleNetworkException(e);
            throw new GitException("Failed update repository",
                    AppCodeMessageKey.RESP_ERROR_UPDATE_REPOSITORY, status);
        } catch (GitRebaseException e) {
            // A GitRebaseException from handleRebaseResult is rethrown as a new instance with the
            // same message, so only the message survives.
            throw new GitRebaseException(e.getMessage());
        } catch (IllegalStateException e) {
            log.info("Failed update repository: {}", e.getMessage());

            gitExceptionResolver.handleNetworkException(e);
            throw new GitException("Failed update repository",
                    AppCodeMessageKey.RESP_ERROR_UPDATE_REPOSITORY, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Publishes the working-tree-changed application event first, then sends the WebSocket update
     * with the branch and change type.
     */
    private void sendRepositoryUpdateAfterRepositoryChange(
            java.util.UUID repositoryUuid,
            String branchName,
            String changeType,
            boolean merge) {
        log.info("=== sendRepositoryUpdateAfterRepositoryChange: type={}, branch={}, merge={}, repositoryUuid={} ===",
                changeType, branchName, merge, repositoryUuid);

        applicationEventPublisher.publishEvent(
                new PageLinksService.DocumentationWorkingTreeChangedEvent(changeType));

        log.info("Sending repository update to frontend via WebSocket: branch={}, changeType={}", branchName, changeType);
        graphWebSocketSender.sendRepositoryUpdate(branchName, changeType);
        log.info("=== Repository update sent to frontend via WebSocket: action={} ===", changeType);
    }

    /**
     * Stages a directory pattern, then checks the status of the whole repository, not just the
     * directory, so any other pending added, changed, modified or removed file also counts as
     * success. With nothing pending anywhere it throws GitExceptionNoChanges with HTTP 200. Unlike
     * addCommand, deletions of missing files under the directory are not staged.
     */
    @Override
    public void addDirectory(String directory) {
        log.info("Adding directory to git index: {}", directory);
        try {
            Git git = getLocalGit();
            // Добавляем директорию через git add
            git.add()
                    .addFilepattern(directory)
                    .call();
            
            // Проверяем результат операции
            Status status = git.status().call();
            log.debug("Status after add directory: added={}, changed={}, removed={}, missing={}",
                    status.getAdded(), status.getChanged(), status.getRemoved(), status.getMissing());
            
            // Если нет изменений, бросаем исключение
            if (status.getAdded().isEmpty() && status.getChanged().isEmpty() && 
                status.getModified().isEmpty() && status.getRemoved().isEmpty()) {
                log.info("No changes detected for directory '{}', skipping add.", directory);
                // Со статусом 200 OK
                throw new GitExceptionNoChanges("No changes to add", AppCodeMessageKey.RESP_ERROR_ADD_DOC, HttpStatus.OK);
            }
            log.info("Directory '{}' added to index successfully", directory);
        } catch (GitAPIException e) {
            log.error("Failed to add directory '{}': {}", directory, e.getMessage(), e);
            throw new GitException("Failed to add file", AppCodeMessageKey.RESP_ERROR_ADD_DOC, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Commits all tracked changes with a random UUID message and then pushes. createCommit throws
     * GitException, which is not caught here, so a failed commit, including one with nothing to
     * commit, ends the call before the push. GitLab 401, 403 and 5xx map to matching statuses, and
     * other failures default to 400.
     */
    @Override
    public void pushDocumentation() {
        log.info("Starting pushDocumentation()");
        try {
            createCommit(null);
            pushCommand();
            log.info("pushDocumentation() completed successfully");
        } catch (TransportException e) {
            log.warn("Push failed due to transport error: {}", e.getMessage());
            throw new BadRequestException(AppCodeMessageKey.REPOSITORY_NOT_FOUND);
        } catch (GitLabApiException | GitAPIException e) {
            log.error("Push failed: {}", e.getMessage(), e);
            HttpStatus status = HttpStatus.BAD_REQUEST;
            if (e instanceof GitLabApiException gl) {
                Integer hs = gl.getHttpStatus();
                if (hs != null) {
                    if (hs == 401) {
                        status = HttpStatus.UNAUTHORIZED;
                        log.warn("GitLab authorization failed (401) during push: invalid token or authentication failed");
                    } else if (hs == 403) {
                        status = HttpStatus.FORBIDDEN;
                        log.warn("GitLab authorization forbidden (403) during push: insufficient permissions");
                    } else if (hs >= 500) {
                        status = HttpStatus.BAD_GATEWAY;
                    }
                }
            }

            gitExceptionResolver.handleNetworkException(e);
            throw new GitException("Push failed",
                    AppCodeMessageKey.RESP_ERROR_PUSH_DOC, status);
        } catch (IllegalStateException e) {
            log.error("Push failed: {}", e.getMessage(), e);
            gitExceptionResolver.handleNetworkException(e);
            throw new GitException("Push failed",
                    AppCodeMessageKey.RESP_ERROR_PUSH_DOC, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Pushes refs/heads/<name> to the same name on origin without force and checks only that ref's
     * update. A failing status comes back from handlePushStatuses as GitException and is rethrown
     * with the same summary and 400; transport errors become BadRequestException with
     * RESP_ERROR_PUSH_DOC.
     */
    @Override
    public void push(String branchName) {
        log.info("Pushing branch '{}'", branchName);
        try {
            Git localGit = getLocalGit();
            Iterable<PushResult> results = doPush(localGit, branchName);
            handlePushStatuses(branchName, results);
        } catch (GitException e) {
            throw new GitException(e.getMessage(),
                    AppCodeMessageKey.RESP_ERROR_PUSH_DOC, HttpStatus.BAD_REQUEST);
        } catch (TransportException e) {
            // TransportException must be caught before GitAPIException, which it extends, or Java
            // rejects the later catch.
            gitExceptionResolver.handleNetworkException(e);
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_PUSH_DOC);
        } catch (GitAPIException e) {
            gitExceptionResolver.handleNetworkException(e);
            throw new GitException("Push failed",
                    AppCodeMessageKey.RESP_ERROR_PUSH_DOC, HttpStatus.BAD_REQUEST);
        } catch (IllegalStateException e) {
            gitExceptionResolver.handleNetworkException(e);
            throw new GitException("Push failed",
                    AppCodeMessageKey.RESP_ERROR_PUSH_DOC, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        log.info("Push completed for branch '{}'", branchName);
    }

    /**
     * %1$s uses the one argument twice: branch feature/x gives refspec
     * refs/heads/feature/x:refs/heads/feature/x, so a local branch always goes to the same name on
     * origin.
     */
    private Iterable<PushResult> doPush(Git git, String branchName) throws GitAPIException {
        return enrichByCredProvider(git.push())
                .setRemote(REMOTE_NAME)
                .setRefSpecs(new RefSpec("refs/heads/%1$s:refs/heads/%1$s".formatted(branchName)))
                .setForce(false)
                .call();
    }

    /**
     * Collects every status other than OK and UP_TO_DATE for the branch ref into a space-separated
     * summary, for example "REJECTED_NONFASTFORWARD REJECTED_OTHER_REASON(hook declined)". Results
     * with no update for that ref are skipped, so a push that reports no update for the branch
     * counts as success.
     */
    private void handlePushStatuses(String branchName, Iterable<PushResult> pushResults) {
        boolean hasFailure = false;
        StringBuilder summary = new StringBuilder();
        for (PushResult result : pushResults) {
            RemoteRefUpdate refUpdate = result.getRemoteUpdate("refs/heads/%s".formatted(branchName));
            if (refUpdate == null) {
                continue;
            }
            RemoteRefUpdate.Status status = refUpdate.getStatus();
            if (status != RemoteRefUpdate.Status.OK && status != RemoteRefUpdate.Status.UP_TO_DATE) {
                hasFailure = true;
                summary.append(status.name());
                String msg = refUpdate.getMessage();
                if (msg != null && !msg.isBlank()) {
                    summary.append('(').append(msg).append(')');
                }
                summary.append(' ');
                log.warn("Push non-success status for branch '{}': {}{}",
                        branchName, status, msg != null ? (": " + msg) : "");
            } else {
                log.info("Push result for branch '{}': {}", branchName, status);
            }
        }
        if (hasFailure) {
            String exceptionMessage = (!summary.isEmpty() ? summary.toString().trim() : "unspecified failure");
            throw new GitException(exceptionMessage,
                    AppCodeMessageKey.RESP_ERROR_PUSH_DOC, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Only OK, FAST_FORWARD and UP_TO_DATE return normally. Every other status, including those
     * handled by the default branch such as NOTHING_TO_COMMIT, throws GitRebaseException with a
     * readable message. Unlike rebaseBranch, a stopped rebase is not aborted here.
     */
    private void handleRebaseResult(RebaseResult.Status rebaseStatus) throws GitAPIException, GitLabApiException {
        switch (rebaseStatus) {
            case OK, FAST_FORWARD -> {
                log.info("Rebase status {} - local branch updated from remote", rebaseStatus);
            }
            case UP_TO_DATE -> {
                log.info(messageHelper.getMessage("axenapi.info.update.repository.synced"));
            }
            case STOPPED, CONFLICTS -> {
                log.warn("Rebase conflicts detected");
                throw new GitRebaseException("Rebase conflicts detected");
            }
            case ABORTED -> {
                log.warn("Rebase was aborted");
                throw new GitRebaseException("Rebase was aborted");
            }
            case EDIT -> {
                log.warn("Rebase requires editing");
                throw new GitRebaseException("Rebase requires editing");
            }
            case FAILED -> {
                log.warn("Rebase failed");
                throw new GitRebaseException("Rebase failed");
            }
            case UNCOMMITTED_CHANGES -> {
                log.warn("Rebase cannot proceed: uncommitted changes present");
                throw new GitRebaseException("You have uncommitted changes");
            }
            default -> {
                log.warn("Unexpected rebase status: {}", rebaseStatus);
                throw new GitRebaseException("Unexpected rebase status: " + rebaseStatus);
            }
        }
    }

    @Override
    public void rebaseBranch(String branchName) {
        // Rejects null, empty and whitespace-only names before touching the repository.
        if (branchName == null || branchName.trim().isEmpty()) {
            throw new IllegalArgumentException("Branch name must not be null or empty");
        }
        log.info("Starting rebase of '{}' onto current branch", branchName);
        try {
            Git git = getLocalGit();
            // Проверяем, что ветка существует локально или удалённо
            boolean localExists = isLocalBranchExists(branchName, git);
            if (!localExists) {
                Collection<Ref> remoteRefs;
                try {
                    // Credentials are optional here, so a public remote can be listed without a
                    // provider. A listing failure gives an empty list, and the branch then counts
                    // as not found.
                    remoteRefs = withOptionalCredentials(git.lsRemote()).setRemote(REMOTE_NAME).setHeads(true).call();
                } catch (GitAPIException e) {
                    log.warn("Failed to fetch remote refs for branch validation: {}", e.getMessage());
                    remoteRefs = List.of();
                }
                // A suffix match on "/" plus the name: asking for x also matches
                // refs/heads/feature/x.
                boolean remoteExists = remoteRefs.stream()
                        .anyMatch(ref -> ref.getName().endsWith("/" + branchName));
                if (!remoteExists) {
                    log.error("Branch '{}' does not exist locally or remotely", branchName);
                    throw new IllegalArgumentException("Branch '" + branchName + "' not found");
                }
                // As in mergeBranch, a branch only on the remote is fetched into its remote-tracking ref.
                withOptionalCredentials(git.fetch())
                        .setRemote(REMOTE_NAME)
                        .setRefSpecs(new RefSpec("refs/heads/" + branchName + ":refs/remotes/" + REMOTE_NAME + "/" + branchName))
                        .call();
            }
            // Выполняем rebase: перемещаем текущую ветку (неявно HEAD) на вершину branchName
            // (its remote-tracking ref when the branch exists only on origin)
            RebaseResult result = git.rebase()
                    .setUpstream((localExists ? "refs/heads/" : REFS_REMOTES + "/" + REMOTE_NAME + "/") + branchName)
                    .call();
            // The rebase replays the current branch onto refs/heads/<name> when the branch is
            // local, otherwise onto refs/remotes/origin/<name> fetched just above. A
            // GitAPIException anywhere becomes RuntimeException with the Git message.
            RebaseResult.Status status = result.getStatus();
            log.info("Rebase completed with status: {}", status);
            // The successful statuses (OK, UP_TO_DATE, FAST_FORWARD, NOTHING_TO_COMMIT) return.
            // Conflicts (STOPPED on a conflicting commit, CONFLICTS on local files in the way)
            // first abort the rebase so the previous state returns; they and every other status
            // then end in IllegalStateException.
            if (status.isSuccessful()) {
                log.info("Rebase of '{}' completed successfully", branchName);
                return;
            } else if (status == RebaseResult.Status.STOPPED || status == RebaseResult.Status.CONFLICTS) {
                // Прерываем rebase, чтобы не оставлять состояние конфликта
                git.rebase().setOperation(RebaseCommand.Operation.ABORT).call();
                log.warn("Rebase of '{}' aborted due to conflicts", branchName);
                throw new IllegalStateException("Rebase failed: conflicts detected in branch '" + branchName + "'");
            } else if (status == RebaseResult.Status.UNCOMMITTED_CHANGES) {
                log.warn("Rebase of '{}' failed: uncommitted changes present", branchName);
                throw new IllegalStateException("Rebase failed: you have uncommitted changes");
            } else {
                log.warn("Rebase of '{}' ended with unexpected status: {}", branchName, status);
                throw new IllegalStateException("Rebase failed with status: " + status);
            }
        } catch (GitAPIException e) {
            log.error("Git API error during rebase of '{}': {}", branchName, e.getMessage(), e);
            throw new RuntimeException("Git rebase failed: " + e.getMessage(), e);
        }
    }


    @Override
    public void mergeBranch(String branchName) {
        // Same validation and remote lookup as rebaseBranch; a branch missing both locally and on
        // origin ends in IllegalArgumentException.
        if (branchName == null || branchName.trim().isEmpty()) {
            throw new IllegalArgumentException("Branch name must not be null or empty");
        }
        log.info("Starting merge of '{}' into current branch", branchName);
        try {

            Git git = getLocalGit();

            // Проверяем, существует ли ветка локально
            boolean localExists = isLocalBranchExists(branchName, git);
            if (!localExists) {
                Collection<Ref> remoteRefs;
                try {
                    remoteRefs = withOptionalCredentials(git.lsRemote())
                            .setRemote(REMOTE_NAME)
                            .setHeads(true)
                            .call();
                } catch (GitAPIException e) {
                    log.warn("Failed to fetch remote refs for branch validation: {}", e.getMessage());
                    remoteRefs = List.of();
                }

                // Ищем удалённую ветку
                boolean remoteExists = remoteRefs.stream()
                        .anyMatch(ref -> ref.getName().endsWith("/" + branchName));

                if (!remoteExists) {
                    log.error("Branch '{}' does not exist locally or remotely", branchName);
                    throw new IllegalArgumentException("Branch '" + branchName + "' not found");
                }
                // Если ветка только удалённая — fetch её в локальный remote-tracking branch
                log.info("Fetching remote branch '{}'", branchName);
                // The refspec copies origin's branch into refs/remotes/origin/<name>, the ref that
                // findRef resolves for the merge below.
                withOptionalCredentials(git.fetch())
                        .setRemote(REMOTE_NAME)
                        .setRefSpecs(new RefSpec("refs/heads/" + branchName + ":refs/remotes/" + REMOTE_NAME + "/" + branchName))
                        .call();
            }

            // Выполняем merge: включаем ветку branchName (или её remote-tracking ветку) в текущую
            MergeResult result = git.merge()
                    .include(git.getRepository().findRef(
                            (localExists ? "refs/heads/" : REFS_REMOTES + "/" + REMOTE_NAME + "/") + branchName))
                    .call();

            // A merge commit is created by JGit's defaults when the merge is not fast-forward. On
            // CONFLICTING the repository is left in the merging state, since nothing here aborts
            // it; abortMerge is a separate call.
            MergeResult.MergeStatus status = result.getMergeStatus();
            log.info("Merge completed with status: {}", status);

            if (status == MergeResult.MergeStatus.ALREADY_UP_TO_DATE
                    || status == MergeResult.MergeStatus.FAST_FORWARD
                    || status == MergeResult.MergeStatus.MERGED) {
                log.info("Merge of '{}' completed successfully", branchName);
            } else if (status == MergeResult.MergeStatus.CONFLICTING) {
                log.warn("Merge of '{}' resulted in conflicts", branchName);
                throw new GitMergeConflictException(AppCodeMessageKey.RESP_ERROR_MERGE_CONFLICT, branchName);
            } else if (status == MergeResult.MergeStatus.FAILED) {
                log.error("Merge of '{}' failed due to Git error", branchName);
                throw new IllegalStateException("Merge failed: " + result.toString());
            } else {
                log.warn("Merge of '{}' ended with unexpected status: {}", branchName, status);
                throw new IllegalStateException("Merge failed with status: " + status);
            }

        } catch (GitAPIException | IOException e) {
            log.error("Git API error during merge of '{}': {}", branchName, e.getMessage(), e);
            throw new RuntimeException("Git merge failed: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the git executable in the clone directory and returns its diff of the working tree
     * against the index, so git must be on the PATH. stderr goes into the same stream, so a
     * non-zero exit carries git's error text in the exception. The output is read fully before
     * waitFor, so a large diff cannot fill the pipe and block the process.
     */
    @Override
    public String getDiff() {
        try {
            // Получаем diff всех изменений через процесс
            ProcessBuilder diffPb = new ProcessBuilder("git", "diff").directory(new File(resolveCloneDirectory()));
            diffPb.redirectErrorStream(true);
            Process diffProcess = diffPb.start();

            String diffOutput = new String(diffProcess.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (diffProcess.waitFor() != 0) {
                throw new IOException("Failed to get diff. Output: " + diffOutput);
            }

            return diffOutput;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Error getting diff: " + e.getMessage(), e);
        }
    }

    @Override
    public FileDiff getDetailedDiffForFile(String filePath) {
        // Shows one file's working tree against HEAD as the whole file with +/- markers. Untracked
        // files are diffed against empty text, removed or missing ones as HEAD against empty text,
        // and others as HEAD against disk. Returns null for a blank or escaping path, an unborn
        // HEAD, or a clean path absent from both HEAD and disk, and an empty FileDiff when there
        // is nothing to show.
        String normalizedPath = normalizeRepositoryRelativePath(filePath);
        if (normalizedPath == null || normalizedPath.isBlank()) {
            return null;
        }
        try (Git git = localGitRepositoryService.getClonedLocalGit()) {
            org.eclipse.jgit.lib.Repository repository = git.getRepository();
            Status status = git.status().call();
            boolean isUntracked = containsNormalizedPath(status.getUntracked(), normalizedPath);
            boolean isDeleted = containsNormalizedPath(status.getRemoved(), normalizedPath)
                    || containsNormalizedPath(status.getMissing(), normalizedPath);
            boolean isAdded = containsNormalizedPath(status.getAdded(), normalizedPath);
            // Files staged as new also count as modified, so an added file takes the
            // HEAD-against-disk branch unless it has gone missing.
            boolean isModified = containsNormalizedPath(status.getModified(), normalizedPath)
                    || isAdded
                    || containsNormalizedPath(status.getChanged(), normalizedPath);
            Path workingTreeFile = resolveLocalRepositoryFile(normalizedPath);
            if (workingTreeFile == null) {
                return null;
            }
            boolean existsOnDisk = Files.exists(workingTreeFile);
            // A file staged as new and missing on disk: if HEAD lacks it too, the staged entry is
            // a leftover and an empty diff is returned; otherwise it is treated as deleted.
            if (isAdded && !existsOnDisk && !isDeleted) {
                if (!fileExistsInRepository(git, normalizedPath)) {
                    return emptyFileDiff(normalizedPath);
                }
                isDeleted = true;
            }
            // A tracked file with content changes that is gone from disk is shown as a deletion.
            if (isModified && !existsOnDisk && !isUntracked) {
                isDeleted = true;
            }
            // A clean path still returns an empty diff when HEAD or disk has it, so callers can
            // tell "no changes" (empty FileDiff) from "unknown file" (null).
            if (!isUntracked && !isDeleted && !isModified) {
                if (fileExistsInRepository(git, normalizedPath)) {
                    return emptyFileDiff(normalizedPath);
                }
                return null;
            }
            List<LineChange> lineChanges = List.of();
            String diffContent = "";

            if (isUntracked) {
                if (!existsOnDisk) {
                    return emptyFileDiff(normalizedPath);
                }
                byte[] newContent = normalizeLineEndings(Files.readAllBytes(workingTreeFile));
                RawText oldFile = new RawText(new byte[0]);
                RawText newFile = new RawText(newContent);
                org.eclipse.jgit.diff.DiffAlgorithm diffAlgorithm = new org.eclipse.jgit.diff.HistogramDiff();
                org.eclipse.jgit.diff.EditList editList = diffAlgorithm.diff(
                        org.eclipse.jgit.diff.RawTextComparator.DEFAULT, oldFile, newFile);

                lineChanges = editList.stream()
                        .map(GitCommandServiceImpl::toLineChange)
                        .toList();

                // Every line is rendered with a + marker here, because the old side is empty.
                diffContent = buildFullDiffWithMarkers(oldFile, newFile, editList);
            } else {
                ObjectId headId = repository.resolve("HEAD");
                if (headId == null) {
                    return null;
                }
                try (RevWalk revWalk = new RevWalk(repository)) {
                    RevCommit headCommit = revWalk.parseCommit(headId);
                    try (org.eclipse.jgit.treewalk.TreeWalk treeWalk = new org.eclipse.jgit.treewalk.TreeWalk(repository)) {
                        treeWalk.addTree(headCommit.getTree());
                        treeWalk.setRecursive(true);
                        // PathFilter matches the exact path and anything beneath it; the first
                        // entry found supplies the old blob.
                        treeWalk.setFilter(PathFilter.create(normalizedPath));
                        ObjectId oldBlobId = null;
                        if (treeWalk.next()) {
                            oldBlobId = treeWalk.getObjectId(0);
                        }
                        RawText oldFile;
                        RawText newFile;
                        if (isDeleted) {
                            if (oldBlobId == null) {
                                return emptyFileDiff(normalizedPath);
                            }
                            oldFile = new RawText(normalizeLineEndings(
                                    repository.open(oldBlobId).getBytes()));
                            newFile = new RawText(new byte[0]);
                        } else if (oldBlobId == null) {
                            if (!existsOnDisk) {
                                return emptyFileDiff(normalizedPath);
                            }
                            oldFile = new RawText(new byte[0]);
                            newFile = new RawText(normalizeLineEndings(Files.readAllBytes(workingTreeFile)));
                        } else {
                            if (!existsOnDisk) {
                                oldFile = new RawText(normalizeLineEndings(
                                        repository.open(oldBlobId).getBytes()));
                                newFile = new RawText(new byte[0]);
                            } else {
                                oldFile = new RawText(normalizeLineEndings(
                                        repository.open(oldBlobId).getBytes()));
                                newFile = new RawText(normalizeLineEndings(Files.readAllBytes(workingTreeFile)));
                            }
                        }
                        org.eclipse.jgit.diff.DiffAlgorithm diffAlgorithm = new org.eclipse.jgit.diff.HistogramDiff();
                        org.eclipse.jgit.diff.EditList editList = diffAlgorithm.diff(
                                org.eclipse.jgit.diff.RawTextComparator.DEFAULT, oldFile, newFile);
                        lineChanges = editList.stream()
                                .map(GitCommandServiceImpl::toLineChange)
                                .toList();
                        diffContent = buildFullDiffWithMarkers(oldFile, newFile, editList);
                    }
                }
            }

            // Empty rendered content, for example when both sides are empty files, is reported as
            // an empty diff rather than null.
            if (diffContent.isEmpty()) {
                return emptyFileDiff(normalizedPath);
            }

            return FileDiff.builder()
                    .filePath(normalizedPath)
                    .diff(diffContent)
                    .lineChanges(lineChanges)
                    .build();

        } catch (IOException | GitAPIException e) {
            log.error("Error getting detailed diff for file {}: {}", filePath, e.getMessage(), e);
            throw new GitRepositoryException("Ошибка получения детализированного diff для файла "
                    + filePath + ": " + e.getMessage(), e);
        }
    }

    @Override
    public ChangedFilesInfo getChangedFiles() {
        // Clears ghost entries first, then reports status. Missing files are merged into removed,
        // and missing is always sent empty, so the UI sees a single list of deletions.
        try (Git git = localGitRepositoryService.getClonedLocalGit()) {
            healCommitDialogGhostChanges(git);

            Status status = git.status().call();
            List<String> allRemoved = new ArrayList<>(status.getRemoved());
            allRemoved.addAll(status.getMissing());
            return ChangedFilesInfo.builder()
                    .changed(new ArrayList<>(status.getChanged()))
                    .modified(new ArrayList<>(status.getModified()))
                    .added(new ArrayList<>(status.getAdded()))
                    .untracked(new ArrayList<>(status.getUntracked()))
                    .removed(allRemoved)
                    .missing(List.of())
                    .conflicting(new ArrayList<>(status.getConflicting()))
                    .untrackedFolders(new ArrayList<>(status.getUntrackedFolders()))
                    .build();
        } catch (GitAPIException e) {
            log.error("Error getting changed files: {}", e.getMessage(), e);
            throw new GitRepositoryException("Ошибка получения списка изменённых файлов: " + e.getMessage(), e);
        } catch (IOException e) {
            log.error("Ошибка очистки ghost-изменений перед getChangedFiles: {}", e.getMessage(), e);
            throw new GitRepositoryException("Ошибка получения списка изменённых файлов: " + e.getMessage(), e);
        }
    }

    /**
     * Снимает ghost staged-add (файла нет на диске и в HEAD) и сбрасывает устаревшие записи index
     * для файлов, содержимое которых в рабочем дереве совпадает с HEAD.
     */
    private void healCommitDialogGhostChanges(Git git) throws GitAPIException, IOException {
        Status status = git.status().call();
        // Works on a copy of the added set, because the loop changes the index while iterating.
        for (String addedPath : new ArrayList<>(status.getAdded())) {
            String path = normalizeRepositoryRelativePath(addedPath);
            if (path == null || path.isBlank()) {
                continue;
            }
            Path workTreeFile = resolveWorkTreePathQuietly(git, path);
            boolean missingOnDisk = workTreeFile == null || !Files.exists(workTreeFile);
            // A staged-new entry is kept when the file exists on disk or in HEAD; only entries
            // with neither are unstaged.
            if (!missingOnDisk || readBytesFromHead(git, path) != null) {
                continue;
            }
            try {
                git.rm().setCached(true).addFilepattern(path).call();
                log.info("Очищен ghost staged-add (нет на диске и в HEAD): {}", path);
            } catch (GitAPIException ex) {
                log.warn("Не удалось снять ghost staged-add '{}': {}", path, ex.getMessage());
            }
        }

        // Status is read again, because the first pass may have changed the index.
        status = git.status().call();
        Set<String> indexSkewPaths = new LinkedHashSet<>();
        indexSkewPaths.addAll(status.getChanged());
        indexSkewPaths.addAll(status.getModified());
        for (String rawPath : indexSkewPaths) {
            String path = normalizeRepositoryRelativePath(rawPath);
            if (path == null || path.isBlank()) {
                continue;
            }
            Path workTreeFile = resolveWorkTreePathQuietly(git, path);
            if (workTreeFile == null || !Files.isRegularFile(workTreeFile)) {
                continue;
            }
            byte[] workTreeBytes = Files.readAllBytes(workTreeFile);
            // The comparison ignores CRLF against LF, so a file whose only difference from HEAD is
            // carriage returns counts as unchanged and its index entry is reset to HEAD.
            if (!contentMatchesHeadNormalized(git, path, workTreeBytes)) {
                continue;
            }
            try {
                git.reset().addPath(path).call();
                log.info("Сброшен устаревший index (working tree совпадает с HEAD): {}", path);
            } catch (GitAPIException ex) {
                log.warn("Не удалось сбросить устаревший index '{}': {}", path, ex.getMessage());
            }
        }
    }

    /**
     * Like resolveWorkTreeFilePath, but returns null instead of throwing when the normalized path
     * leaves the work tree, for example ../outside.txt.
     */
    private Path resolveWorkTreePathQuietly(Git git, String path) {
        java.nio.file.Path workTree = git.getRepository().getWorkTree().toPath().toAbsolutePath().normalize();
        java.nio.file.Path filePath = workTree.resolve(path.replace('\\', '/')).normalize();
        if (!filePath.startsWith(workTree)) {
            return null;
        }
        return filePath;
    }

    @Override
    public RevertChangesResponse revertChanges(RevertChangesRequest request) {
        // A null request is treated as an empty one, which reverts everything.
        RevertChangesRequest effectiveRequest = request != null ? request : new RevertChangesRequest();
        String path = normalizeRepositoryRelativePath(effectiveRequest.getPath());
        List<RestoreHunk> hunks = effectiveRequest.getHunks() != null
                ? effectiveRequest.getHunks()
                : List.of();

        // Hunks without a path are rejected with 400 before the repository is opened.
        if (!hunks.isEmpty() && (path == null || path.isBlank())) {
            throw new GitException("hunks without path", AppCodeMessageKey.ERROR_GIT_REVERT_HUNKS_WITHOUT_PATH,
                    HttpStatus.BAD_REQUEST);
        }

        log.info("Начало отката изменений: path={}, hunks={}", path, hunks.size());

        try (Git git = localGitRepositoryService.getClonedLocalGit()) {
            org.eclipse.jgit.lib.Repository repository = git.getRepository();
            // Reverts are refused with 409 while a merge or rebase is in progress, so the conflict
            // state is not mixed with restored files.
            ensureRevertNotBlocked(repository);

            if (path == null || path.isBlank()) {
                return revertAllChanges(git);
            }

            if (!hunks.isEmpty()) {
                return revertFileHunks(git, path, hunks);
            }

            return revertSingleFile(git, path);
        } catch (GitException e) {
            throw e;
        } catch (GitAPIException | IOException e) {
            log.error("Ошибка отката незакоммиченных изменений: {}", e.getMessage(), e);
            throw new GitRepositoryException("Ошибка отката незакоммиченных изменений: " + e.getMessage(), e);
        }
    }

    private void ensureRevertNotBlocked(org.eclipse.jgit.lib.Repository repository) {
        RepositoryState state = repository.getRepositoryState();
        if (state == RepositoryState.MERGING || state == RepositoryState.REBASING) {
            log.warn("Откат заблокирован: репозиторий в состоянии {}", state);
            throw new GitException(state.name(), AppCodeMessageKey.ERROR_GIT_REVERT_BLOCKED_MERGE_REBASE,
                    HttpStatus.CONFLICT);
        }
    }

    /**
     * Откат всех локальных изменений (staged и unstaged) без удаления untracked-файлов.
     *
     * <p>Порядок: {@code git reset --mixed} — сброс индекса до HEAD; tracked-файлы восстанавливаются в working tree;
     * untracked не трогаются.
     */
    private RevertChangesResponse revertAllChanges(Git git) throws GitAPIException, IOException {
        git.reset()
                .setMode(org.eclipse.jgit.api.ResetCommand.ResetType.MIXED)
                .call();
        log.info("Индекс сброшен до HEAD (unstage всех файлов)");

        Status status = git.status().call();
        // Paths are collected after the mixed reset, so staged-only changes appear as modified and
        // staged deletions as missing; untracked files never appear in this list.
        List<String> restoredFiles = collectTrackedChangedPaths(status);
        for (String changedPath : restoredFiles) {
            // Deleted files are checked out from HEAD, which restores both index and disk; other
            // files are rewritten from HEAD bytes, and the index is already at HEAD after the
            // reset.
            if (isDeletedInWorkingTree(status, changedPath)) {
                git.checkout().setStartPoint("HEAD").addPath(changedPath).call();
            } else {
                restoreWorkingTreeFromHead(git, changedPath);
            }
        }

        log.info("Откат всех незакоммиченных изменений: {} файлов", restoredFiles.size());
        return RevertChangesResponse.builder()
                .status(RevertChangesResultStatus.OK)
                .restoredFiles(normalizePathList(restoredFiles))
                .restoredHunks(0)
                .message(restoredFiles.isEmpty()
                        ? "No uncommitted changes to revert"
                        : "All uncommitted changes have been reverted")
                .build();
    }

    /**
     * Откат изменений в одном файле: новый staged-файл снимается с индекса, tracked-файл
     * снимается с индекса и восстанавливается из HEAD в рабочей области.
     */
    private RevertChangesResponse revertSingleFile(Git git, String path) throws GitAPIException, IOException {
        String normalizedPath = normalizeRepositoryRelativePath(path);
        Status status = git.status().call();

        // Both sides are normalized, so a request path with backslashes or a leading slash still
        // matches the status entry.
        boolean isStagedAsNew = status.getAdded().stream()
                .map(this::normalizeRepositoryRelativePath)
                .anyMatch(normalizedPath::equals);

        if (isStagedAsNew) {
            // A newly staged file is only unstaged; its content stays on disk as an untracked
            // file.
            git.rm().setCached(true).addFilepattern(normalizedPath).call();
            log.info("Новый файл снят с индекса (untracked): {}", path);
            return RevertChangesResponse.builder()
                    .status(RevertChangesResultStatus.OK)
                    .restoredFiles(normalizePathList(List.of(path)))
                    .restoredHunks(0)
                    .message("File '%s' has been unstaged and is now untracked".formatted(path))
                    .build();
        }

        // From here the file must exist in HEAD, otherwise ERROR_GIT_REVERT_FILE_NOT_IN_HEAD with
        // 400, so an untracked file that was never staged cannot be reverted this way.
        ensureFileExistsInHead(git, path);
        // Удаление из индекса → восстановление версии из HEAD в рабочей области.
        if (isDeletedInWorkingTree(status, normalizedPath)) {
            // A file deleted on disk or in the index is checked out from HEAD; any other file is
            // unstaged and rewritten from HEAD.
            git.checkout().setStartPoint("HEAD").addPath(normalizedPath).call();
        } else {
            syncTrackedFileToHead(git, normalizedPath);
        }
        log.info("Файл откачен из HEAD: {}", path);
        return RevertChangesResponse.builder()
                .status(RevertChangesResultStatus.OK)
                .restoredFiles(normalizePathList(List.of(path)))
                .restoredHunks(0)
                .message("File '%s' has been reverted".formatted(path))
                .build();
    }

    /**
     * Reverts selected hunks. It computes the working tree's line changes against HEAD, finds the
     * first change overlapping each requested range, and edits an in-memory list of lines. If the
     * result equals HEAD the file is fully restored and unstaged; otherwise the edited lines are
     * written with the original line endings and the file is staged. The status is PARTIAL when
     * any hunk matched no change.
     */
    private RevertChangesResponse revertFileHunks(Git git, String path, List<RestoreHunk> hunks)
            throws GitAPIException, IOException {
        ensureFileExistsInHead(git, path);
        java.nio.file.Path workTree = git.getRepository().getWorkTree().toPath();
        java.nio.file.Path filePath = workTree.resolve(path).normalize();

        // The startsWith check rejects paths that normalize outside the work tree, and
        // isRegularFile rejects directories and missing files; both give ERROR_GIT_FILE_NOT_FOUND.
        if (!filePath.startsWith(workTree) || !Files.isRegularFile(filePath)) {
            throw new GitException(path, AppCodeMessageKey.ERROR_GIT_FILE_NOT_FOUND, HttpStatus.BAD_REQUEST);
        }

        // HEAD lines come from a split on line breaks that keeps the trailing empty element, while
        // currentLines comes from readAllLines, which drops it. linesMatchHead accounts for that
        // difference.
        List<String> headLines = readLinesFromHead(git, path);
        byte[] originalWorkingTreeBytes = Files.readAllBytes(filePath);
        List<String> currentLines = new ArrayList<>(
                Files.readAllLines(filePath, StandardCharsets.UTF_8));
        // Line changes are computed once, against the unedited file, so every hunk is matched in
        // the original coordinates.
        List<LineChange> lineChanges = computeWorkingTreeLineChanges(git, path);

        int restoredHunks = 0;
        int requestedHunks = hunks.size();

        // Hunk'и без startLine идут первыми, чтобы проверка диапазона ниже отклонила их до изменений
        List<RestoreHunk> sortedHunks = hunks.stream()
                .sorted(Comparator.comparing(RestoreHunk::getStartLine,
                        Comparator.nullsFirst(Comparator.<Integer>reverseOrder())))
                .toList();

        // Start lines are sorted in descending order, so edits run bottom-up and never shift the
        // lines of hunks still waiting; hunks at 40 and 10 run as 40, then 10.
        for (RestoreHunk hunk : sortedHunks) {
            Integer startLine = hunk.getStartLine();
            Integer endLine = hunk.getEndLine();

            // A one-line hunk has endLine equal to startLine. A null bound, a start below 1, or an
            // end before the start stops the request before the file is written, so earlier
            // in-memory edits are discarded.
            if (startLine == null || endLine == null || startLine < 1 || endLine < startLine) {
                throw new GitException(startLine + "-" + endLine,
                        AppCodeMessageKey.ERROR_GIT_REVERT_INVALID_HUNK_RANGE, HttpStatus.BAD_REQUEST);
            }

            // Returns false when no change overlaps the range; that hunk is counted as not
            // restored, and the request still completes.
            if (applyHunkRevert(currentLines, headLines, lineChanges, startLine, endLine)) {
                restoredHunks++;
            }
        }

        // If the edited lines equal HEAD, the file is reset and rewritten from HEAD bytes, so it
        // ends fully unstaged instead of staged with no difference.
        if (shouldSyncFileToHeadAfterHunkRevert(git, path, currentLines, headLines)) {
            syncTrackedFileToHead(git, path);
        } else {
            writeWorkingTreeLinesPreservingEol(filePath, currentLines, originalWorkingTreeBytes);
            stageWorkingTreeFile(git, path);
        }

        // Example: 3 hunks requested and 2 matched gives PARTIAL and the message "2 of 3 hunks
        // restored in 'path'".
        RevertChangesResultStatus status = restoredHunks == requestedHunks
                ? RevertChangesResultStatus.OK
                : RevertChangesResultStatus.PARTIAL;
        String message = restoredHunks == requestedHunks
                ? "%d hunk(s) reverted in '%s'".formatted(restoredHunks, path)
                : "%d of %d hunks restored in '%s'".formatted(restoredHunks, requestedHunks, path);

        log.info("Откат hunk'ов в файле {}: {}/{}", path, restoredHunks, requestedHunks);

        return RevertChangesResponse.builder()
                .status(status)
                .restoredFiles(normalizePathList(List.of(path)))
                .restoredHunks(restoredHunks)
                .message(message)
                .build();
    }

    /**
     * Union of modified, changed, removed and missing, in that order, normalized and without
     * duplicates; null and empty entries are removed.
     */
    private List<String> collectTrackedChangedPaths(Status status) {
        Set<String> paths = new LinkedHashSet<>();
        status.getModified().stream().map(this::normalizeRepositoryRelativePath).forEach(paths::add);
        status.getChanged().stream().map(this::normalizeRepositoryRelativePath).forEach(paths::add);
        status.getRemoved().stream().map(this::normalizeRepositoryRelativePath).forEach(paths::add);
        status.getMissing().stream().map(this::normalizeRepositoryRelativePath).forEach(paths::add);
        paths.remove(null);
        paths.remove("");
        return new ArrayList<>(paths);
    }

    private boolean isDeletedInWorkingTree(Status status, String path) {
        String normalized = normalizeRepositoryRelativePath(path);
        return status.getRemoved().stream().map(this::normalizeRepositoryRelativePath).anyMatch(normalized::equals)
                || status.getMissing().stream().map(this::normalizeRepositoryRelativePath).anyMatch(normalized::equals);
    }

    private List<String> normalizePathList(List<String> paths) {
        return paths.stream()
                .map(this::normalizeRepositoryRelativePath)
                .filter(p -> p != null && !p.isBlank())
                .toList();
    }

    /**
     * Only whether the file exists in HEAD matters here; the lines themselves are discarded.
     */
    private void ensureFileExistsInHead(Git git, String path) throws IOException {
        if (readLinesFromHead(git, path) == null) {
            throw new GitException(path, AppCodeMessageKey.ERROR_GIT_REVERT_FILE_NOT_IN_HEAD, HttpStatus.BAD_REQUEST);
        }
    }

    /**
     * Восстанавливает файл в working tree из версии в HEAD.
     */
    private void restoreWorkingTreeFromHead(Git git, String path) throws IOException {
        byte[] headBytes = readBytesFromHead(git, path);
        if (headBytes == null) {
            throw new GitException(path, AppCodeMessageKey.ERROR_GIT_REVERT_FILE_NOT_IN_HEAD, HttpStatus.BAD_REQUEST);
        }
        java.nio.file.Path filePath = resolveWorkTreeFilePath(git, path);
        // Parent folders are created again, so a file whose whole directory was deleted can still
        // be restored.
        Files.createDirectories(filePath.getParent());
        // Writes the raw HEAD bytes, so the file gets the line endings stored in the repository
        // rather than those it had on disk.
        Files.write(filePath, headBytes);
    }

    /**
     * Снимает путь с индекса и восстанавливает рабочую версию tracked-файла из HEAD без {@code git add}
     * (полный откат файла в working tree и unstaged).
     */
    private void syncTrackedFileToHead(Git git, String path) throws GitAPIException, IOException {
        String normalizedPath = normalizeRepositoryRelativePath(path);
        // A path-limited reset keeps the default mixed mode, so only this file's index entry
        // returns to HEAD before its content is rewritten.
        git.reset().addPath(normalizedPath).call();
        restoreWorkingTreeFromHead(git, normalizedPath);
    }

    private void stageWorkingTreeFile(Git git, String path) throws GitAPIException {
        String normalizedPath = normalizeRepositoryRelativePath(path);
        git.add().addFilepattern(normalizedPath).call();
    }

    /**
     * Записывает строки hunk-отката в working tree, сохраняя EOL исходного файла
     * (CRLF или LF) и наличие финального перевода строки.
     */
    private void writeWorkingTreeLinesPreservingEol(
            java.nio.file.Path filePath,
            List<String> lines,
            byte[] originalBytes) throws IOException {
        // One CRLF pair anywhere makes CRLF the separator for every line, so a file with mixed
        // endings is written with CRLF throughout.
        String eol = containsCrlf(originalBytes) ? "\r\n" : "\n";
        boolean originalEndsWithNewline = originalBytes.length > 0
                && originalBytes[originalBytes.length - 1] == '\n';

        StringBuilder content = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                content.append(eol);
            }
            content.append(lines.get(i));
        }
        // Если оригинал заканчивался на перевод строки, а последний элемент списка не пустой,
        // добавляем один завершающий разделитель.
        boolean lastLineIsEmptySentinel = !lines.isEmpty() && lines.get(lines.size() - 1).isEmpty();
        // Example: lines [a, b] with an original ending in a newline give "a\nb\n"; lines [a, b,
        // ""] already end with a separator from the join and get no extra one.
        if (originalEndsWithNewline && !lastLineIsEmptySentinel) {
            content.append(eol);
        }
        Files.writeString(filePath, content.toString(), StandardCharsets.UTF_8);
    }

    private static boolean containsCrlf(byte[] bytes) {
        // Stops one byte before the end, so bytes[i + 1] stays in range; a lone trailing \r is not
        // CRLF.
        for (int i = 0; i < bytes.length - 1; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n') {
                return true;
            }
        }
        return false;
    }

    /**
     * Читает байты файла из HEAD; путь приводится к формату <code>HEAD:path</code> с прямыми слэшами.
     */
    private byte[] readBytesFromHead(Git git, String path) throws IOException {
        // Returns null when the path is not in HEAD's tree; callers treat null as "not in HEAD".
        ObjectId objectId = git.getRepository().resolve("HEAD:" + path.replace('\\', '/'));
        if (objectId == null) {
            return null;
        }
        try (ObjectReader reader = git.getRepository().newObjectReader()) {
            return reader.open(objectId).getBytes();
        }
    }

    private String readContentFromHead(Git git, String path) throws IOException {
        byte[] headBytes = readBytesFromHead(git, path);
        if (headBytes == null) {
            return null;
        }
        // Decoded as UTF-8, so line splitting in readLinesFromHead works on characters, not bytes.
        return new String(headBytes, StandardCharsets.UTF_8);
    }

    private java.nio.file.Path resolveWorkTreeFilePath(Git git, String path) {
        java.nio.file.Path workTree = git.getRepository().getWorkTree().toPath();
        java.nio.file.Path filePath = workTree.resolve(path.replace('\\', '/')).normalize();
        // Throws ERROR_GIT_FILE_NOT_FOUND with 400 when the normalized path leaves the work tree,
        // for example a/../../x.
        if (!filePath.startsWith(workTree)) {
            throw new GitException(path, AppCodeMessageKey.ERROR_GIT_FILE_NOT_FOUND, HttpStatus.BAD_REQUEST);
        }
        return filePath;
    }

    private boolean shouldSyncFileToHeadAfterHunkRevert(
            Git git,
            String path,
            List<String> currentLines,
            List<String> headLines) throws IOException {
        // First compares the line lists, ignoring one trailing empty element; if they differ, the
        // lines are joined with LF and compared with HEAD ignoring CRLF differences. Either match
        // means the hunks restored the whole file.
        if (linesMatchHead(currentLines, headLines)) {
            return true;
        }
        byte[] candidateBytes = String.join("\n", currentLines).getBytes(StandardCharsets.UTF_8);
        return contentMatchesHeadNormalized(git, path, candidateBytes);
    }

    private boolean contentMatchesHeadNormalized(Git git, String path, byte[] candidateBytes)
            throws IOException {
        // Equality means HistogramDiff finds no edits after CRLF is turned into LF on both sides;
        // a path missing from HEAD is never equal.
        byte[] headBytes = readBytesFromHead(git, path);
        if (headBytes == null) {
            return false;
        }
        RawText oldFile = new RawText(normalizeLineEndings(headBytes));
        RawText newFile = new RawText(normalizeLineEndings(candidateBytes));
        org.eclipse.jgit.diff.EditList edits = new org.eclipse.jgit.diff.HistogramDiff()
                .diff(org.eclipse.jgit.diff.RawTextComparator.DEFAULT, oldFile, newFile);
        return edits.isEmpty();
    }

    private List<String> readLinesFromHead(Git git, String path) throws IOException {
        String content = readContentFromHead(git, path);
        if (content == null) {
            return null;
        }
        // Empty HEAD content gives a one-element list [""], the same shape split with limit -1
        // gives for an empty string.
        if (content.isEmpty()) {
            return new ArrayList<>(List.of(""));
        }
        // The limit -1 keeps trailing empty strings. Example: "a\nb\n" gives ["a","b",""]. A
        // "\r" before "\n" is dropped with the separator.
        return new ArrayList<>(Arrays.asList(content.split("\r?\n", -1)));
    }

    private boolean applyHunkRevert(
            List<String> currentLines,
            List<String> headLines,
            List<LineChange> lineChanges,
            int startLine,
            int endLine) {
        // Returns true only when a matching change was found and applied to currentLines.
        Optional<LineChange> matchingChange = findLineChangeForHunk(lineChanges, startLine, endLine);
        if (matchingChange.isEmpty()) {
            return false;
        }
        revertLineChange(currentLines, headLines, matchingChange.get());
        return true;
    }

    private Optional<LineChange> findLineChangeForHunk(List<LineChange> lineChanges, int startLine, int endLine) {
        // The first overlapping change in diff order wins; a hunk that spans two changes reverts
        // only the first one.
        return lineChanges.stream()
                .filter(change -> hunkOverlapsLineChange(change, startLine, endLine))
                .findFirst();
    }

    private boolean hunkOverlapsLineChange(LineChange change, int hunkStart, int hunkEnd) {
        // A DELETED change has no lines in the working tree, so it is matched by its old (HEAD)
        // range; every other type is matched by its new range.
        if (change.getType() == LineChange.TypeEnum.DELETED) {
            return lineRangesOverlap(change.getOldStartLine(), change.getOldEndLine(), hunkStart, hunkEnd);
        }
        return lineRangesOverlap(change.getNewStartLine(), change.getNewEndLine(), hunkStart, hunkEnd);
    }

    private boolean lineRangesOverlap(int rangeStart, int rangeEnd, int hunkStart, int hunkEnd) {
        // A range whose end is before its start is treated as a single point at rangeStart.
        // Otherwise this is closed-interval overlap: 3–5 and 5–8 overlap, 3–5 and 6–8 do not.
        if (rangeEnd < rangeStart) {
            return hunkStart <= rangeStart && rangeStart <= hunkEnd;
        }
        return rangeStart <= hunkEnd && hunkStart <= rangeEnd;
    }

    private void revertLineChange(List<String> currentLines, List<String> headLines, LineChange change) {
        // New coordinates locate lines in currentLines, and old coordinates select lines to copy
        // from HEAD. ADDED removes the added lines; DELETED reinserts the HEAD lines at index
        // newStartLine − 1; MODIFIED replaces the new lines with the HEAD slice. Example: ADDED
        // with new range 4–5 clears indexes 3 and 4.
        switch (change.getType()) {
            case ADDED -> {
                int fromIndex = change.getNewStartLine() - 1;
                int lineCount = change.getNewEndLine() - change.getNewStartLine() + 1;
                currentLines.subList(fromIndex, fromIndex + lineCount).clear();
            }
            case DELETED -> {
                // For a deletion the new range is empty, and toInclusiveEndLine gives newStartLine
                // = beginB + 1, so insertAt is exactly beginB, the place where the lines were
                // removed.
                int insertAt = change.getNewStartLine() - 1;
                currentLines.addAll(insertAt,
                        sliceInclusiveLines(headLines, change.getOldStartLine(), change.getOldEndLine()));
            }
            case MODIFIED -> {
                int fromIndex = change.getNewStartLine() - 1;
                int newLineCount = change.getNewEndLine() - change.getNewStartLine() + 1;
                List<String> headSlice = sliceInclusiveLines(headLines, change.getOldStartLine(), change.getOldEndLine());
                currentLines.subList(fromIndex, fromIndex + newLineCount).clear();
                currentLines.addAll(fromIndex, headSlice);
            }
        }
    }

    /**
     * Возвращает копию строк диапазона <b>включительно с обеих сторон</b> (1-based), в нотации
     * {@link #toInclusiveStartLine(int)} и {@link #toInclusiveEndLine(int, int)}.
     */
    private List<String> sliceInclusiveLines(List<String> lines, int startLine, int endLine) {
        if (endLine < startLine) {
            return List.of();
        }
        // 1-based range 3..5 maps to subList(2, 5), which is indexes 2, 3 and 4.
        return new ArrayList<>(lines.subList(startLine - 1, endLine));
    }

    /**
     * Сравнивает строки рабочей копии и версии из HEAD без учёта завершающей пустой строки.
     */
    private boolean linesMatchHead(List<String> currentLines, List<String> headLines) {
        return normalizeLinesForComparison(currentLines).equals(normalizeLinesForComparison(headLines));
    }

    private List<String> normalizeLinesForComparison(List<String> lines) {
        List<String> normalized = new ArrayList<>(lines);
        // The size > 1 check keeps a lone [""] as it is, so an empty file still compares as one
        // empty line; [a, b, ""] becomes [a, b].
        if (normalized.size() > 1 && normalized.get(normalized.size() - 1).isEmpty()) {
            normalized.remove(normalized.size() - 1);
        }
        return normalized;
    }

    /**
     * Diffs HEAD's blob against the working-tree file after CRLF normalization, giving changes in
     * the same coordinates as getDetailedDiffForFile shows. A path missing from HEAD is diffed
     * against empty content, and an unborn HEAD gives no changes.
     */
    private List<LineChange> computeWorkingTreeLineChanges(Git git, String path) throws IOException {
        org.eclipse.jgit.lib.Repository repository = git.getRepository();
        ObjectId headId = repository.resolve("HEAD");
        if (headId == null) {
            return List.of();
        }

        // Существование файла проверено в revertFileHunks
        Path filePathObj = Paths.get(localGitRepositoryService.getRepositoryLocalPath(), path);

        RawText oldFile;
        RawText newFile;
        try (RevWalk revWalk = new RevWalk(repository)) {
            RevCommit headCommit = revWalk.parseCommit(headId);
            try (org.eclipse.jgit.treewalk.TreeWalk treeWalk =
                         org.eclipse.jgit.treewalk.TreeWalk.forPath(repository, path, headCommit.getTree())) {
                if (treeWalk == null) {
                    oldFile = new RawText(new byte[0]);
                } else {
                    oldFile = new RawText(normalizeLineEndings(
                            repository.open(treeWalk.getObjectId(0)).getBytes()));
                }
            }
            newFile = new RawText(normalizeLineEndings(Files.readAllBytes(filePathObj)));
        }

        org.eclipse.jgit.diff.EditList editList = new org.eclipse.jgit.diff.HistogramDiff()
                .diff(org.eclipse.jgit.diff.RawTextComparator.DEFAULT, oldFile, newFile);

        // EMPTY edits would get a null type, and a switch on a null enum throws
        // NullPointerException, so they are filtered out before revertLineChange sees them.
        return editList.stream()
                .filter(edit -> edit.getType() != org.eclipse.jgit.diff.Edit.Type.EMPTY)
                .map(GitCommandServiceImpl::toLineChange)
                .toList();
    }

    /**
     * Приводит путь от клиента к виду, пригодному для Git index (прямые слэши, без ведущего {@code /}).
     */
    private String normalizeRepositoryRelativePath(String rawPath) {
        if (rawPath == null) {
            return null;
        }
        // Example: " \docs\a.md " becomes "docs/a.md", "/x" and "./x" become "x", and blank input
        // gives null. Only one leading slash and then one leading ./ are removed.
        String path = rawPath.trim().replace('\\', '/');
        if (path.isEmpty()) {
            return null;
        }
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        if (path.startsWith("./")) {
            path = path.substring(2);
        }
        return path;
    }

    /**
     * An empty diff means the file is known but has nothing to show, which differs from null in
     * getDetailedDiffForFile.
     */
    private static FileDiff emptyFileDiff(String filePath) {
        return FileDiff.builder()
                .filePath(filePath)
                .diff("")
                .lineChanges(List.of())
                .build();
    }

    private boolean containsNormalizedPath(Set<String> paths, String normalizedPath) {
        // Every status entry is normalized before comparing, so the request and status can use
        // different separators.
        return paths.stream()
                .map(this::normalizeRepositoryRelativePath)
                .anyMatch(normalizedPath::equals);
    }

    private boolean fileExistsInRepository(Git git, String path) throws IOException {
        // A file counts as existing when HEAD has it or it is a regular file under the configured
        // local path.
        if (readBytesFromHead(git, path) != null) {
            return true;
        }
        Path workTreePath = resolveLocalRepositoryFile(path);
        return workTreePath != null && Files.isRegularFile(workTreePath);
    }

    private Path resolveLocalRepositoryFile(String path) {
        // Resolved against the configured local path rather than JGit's work tree; a path that
        // normalizes outside it gives null.
        Path base = Paths.get(localGitRepositoryService.getRepositoryLocalPath()).toAbsolutePath().normalize();
        Path filePath = base.resolve(path).normalize();
        if (!filePath.startsWith(base)) {
            return null;
        }
        return filePath;
    }

    @Override
    public pro.drarinia.axenapi.web.model.BranchCompareResult compareRevs(
            String source, String target, Boolean detectRenames, Integer renameLimit) {
        // Compares the trees of two commits. Source defaults to HEAD, target is required, and
        // rename detection is on by default with a limit of 100. Files are kept in a TreeSet keyed
        // by path, so they come out sorted, and two entries with the same effective path merge
        // into one.
        String sourceRev = normalizeRev(source, "HEAD");
        String targetRev = requireRevParameter(target, "target");
        boolean detect = detectRenames == null || detectRenames;
        int limit = renameLimit == null ? 100 : renameLimit;

        log.info("Сравнение ревов source='{}' и target='{}'", sourceRev, targetRev);

        try (Git git = localGitRepositoryService.getClonedLocalGit()) {
            ResolvedRev sourceResolved = resolveRev(git, sourceRev, "source");
            ResolvedRev targetResolved = resolveRev(git, targetRev, "target");

            List<DiffEntry> diffEntries = loadRevDiffEntries(
                    git, sourceResolved.commit(), targetResolved.commit(), null, detect, limit);

            Set<FileChangeInfo> files = new TreeSet<>(Comparator.comparing(FileChangeInfo::getFilePath));
            // DisabledOutputStream discards formatted output; the formatter is used only to build
            // edit lists for the line counts.
            try (DiffFormatter formatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
                formatter.setRepository(git.getRepository());
                for (DiffEntry entry : diffEntries) {
                    files.add(toFileChangeInfo(entry, formatter));
                }
            }

            log.info("Сравнение '{}' → '{}': {} изменённых файлов",
                    sourceRev, targetRev, files.size());
            return BranchCompareResult.builder()
                    .sourceRev(sourceResolved.rev())
                    .sourceCommitHash(sourceResolved.commitHash())
                    .targetRev(targetResolved.rev())
                    .targetCommitHash(targetResolved.commitHash())
                    .totalChanges(files.size())
                    .files(new ArrayList<>(files))
                    .build();
        } catch (GitAPIException | IOException e) {
            log.error("Ошибка сравнения ревов '{}' → '{}': {}",
                    sourceRev, targetRev, e.getMessage(), e);
            throw new GitRepositoryException("Ошибка сравнения ревов: " + e.getMessage(), e);
        }
    }


    @Override
    public FileDiff getFileDiff(String filePath, String source, String target) {
        // Without a target this falls back to the working-tree diff. With one, the two commits are
        // diffed for the path, the entry whose old, new or effective path equals the request is
        // chosen, and the whole file is rendered with markers. Returns null when the file did not
        // change between the revisions or both sides render empty.
        if (filePath == null || filePath.isBlank()) {
            throw new IllegalArgumentException("File path must not be null or empty");
        }
        // Only trims and converts backslashes; a leading slash is kept, unlike
        // normalizeRepositoryRelativePath.
        String normalizedPath = filePath.trim().replace('\\', '/');
        if (target == null || target.isBlank()) {
            return getDetailedDiffForFile(normalizedPath);
        }

        String sourceRev = normalizeRev(source, "HEAD");
        String targetRev = requireRevParameter(target, "target");

        log.info("Diff файла '{}' между '{}' и '{}'", normalizedPath, sourceRev, targetRev);

        try (Git git = localGitRepositoryService.getClonedLocalGit()) {
            ResolvedRev sourceResolved = resolveRev(git, sourceRev, "source");
            ResolvedRev targetResolved = resolveRev(git, targetRev, "target");

            // Rename detection is always on here with a limit of 100, so a renamed file is found
            // by either its old or its new name.
            List<DiffEntry> diffEntries = loadRevDiffEntries(
                    git, sourceResolved.commit(), targetResolved.commit(), normalizedPath, true, 100);

            Optional<DiffEntry> entry = diffEntries.stream()
                    .filter(diff -> matchesFilePath(diff, normalizedPath))
                    .findFirst();
            if (entry.isEmpty()) {
                return null;
            }

            Repository repository = git.getRepository();
            DiffEntry entryObj = entry.get();
            ObjectId oldBlobId = entryObj.getOldId().toObjectId();
            ObjectId newBlobId = entryObj.getNewId().toObjectId();

            RawText oldFile;
            // An added file has no old blob and a deleted file no new blob; that side is read as
            // empty text.
            if (ObjectId.zeroId().equals(oldBlobId)) {
                oldFile = new RawText(new byte[0]);
            } else {
                oldFile = new RawText(normalizeLineEndings(repository.open(oldBlobId).getBytes()));
            }

            RawText newFile;
            if (ObjectId.zeroId().equals(newBlobId)) {
                newFile = new RawText(new byte[0]);
            } else {
                newFile = new RawText(normalizeLineEndings(repository.open(newBlobId).getBytes()));
            }

            HistogramDiff diffAlgorithm = new HistogramDiff();
            EditList edits = diffAlgorithm.diff(RawTextComparator.DEFAULT, oldFile, newFile);
            List<LineChange> lineChanges = edits.stream().map(GitCommandServiceImpl::toLineChange).toList();

            String diffContent = buildFullDiffWithMarkers(oldFile, newFile, edits);
            if (diffContent.isEmpty()) {
                return null;
            }

            return FileDiff.builder()
                    .filePath(effectiveFilePath(entryObj))
                    .diff(diffContent)
                    .lineChanges(lineChanges)
                    .build();
        } catch (GitAPIException | IOException e) {
            log.error("Ошибка diff файла '{}' между '{}' и '{}': {}",
                    normalizedPath, sourceRev, targetRev, e.getMessage(), e);
            throw new GitRepositoryException("Ошибка получения diff: " + e.getMessage(), e);
        }
    }

    private static String normalizeRev(String rev, String defaultValue) {
        // A null or blank revision becomes the default; anything else is trimmed.
        if (rev == null || rev.isBlank()) {
            return defaultValue;
        }
        return rev.trim();
    }

    private static String requireRevParameter(String rev, String paramName) {
        // A missing required revision is a 400 whose placeholder 0 holds the parameter name, for
        // example "target".
        if (rev == null || rev.isBlank()) {
            throw new BadRequestException(
                    AppCodeMessageKey.ERROR_GIT_REV_PARAM_REQUIRED,
                    Map.of("0", paramName));
        }
        return rev.trim();
    }

    private ResolvedRev resolveRev(Git git, String rev, String paramName) throws IOException {
        Repository repository = git.getRepository();
        // Tries in order: HEAD (any case), anything repository.resolve understands such as a hash
        // or ref expression, then exact refs/heads, refs/tags and refs/remotes/origin names, then
        // an ls-remote lookup on origin. When all fail, GitRevNotFoundException names the
        // parameter. The returned rev is the caller's text, not the resolved ref name.
        if ("HEAD".equalsIgnoreCase(rev)) {
            return new ResolvedRev(rev, resolveHeadCommit(repository));
        }
        ObjectId objectId = repository.resolve(rev);
        if (objectId != null) {
            try (RevWalk walk = new RevWalk(repository)) {
                return new ResolvedRev(rev, walk.parseCommit(objectId));
            }
        }
        Ref ref = repository.exactRef("refs/heads/" + rev);
        if (ref == null) {
            ref = repository.exactRef("refs/tags/" + rev);
        }
        if (ref == null) {
            ref = repository.exactRef("refs/remotes/%s/%s".formatted(REMOTE_NAME, rev));
        }
        // The ls-remote match uses the remote ref's id, which is then parsed as a commit in the
        // local repository.
        if (ref == null || ref.getObjectId() == null) {
            ref = findRemoteBranchRef(git, rev);
        }
        if (ref != null && ref.getObjectId() != null) {
            try (RevWalk walk = new RevWalk(repository)) {
                return new ResolvedRev(rev, walk.parseCommit(ref.getObjectId()));
            }
        }
        log.warn("Не удалось разрешить рев '{}' (параметр {})", rev, paramName);
        throw new GitRevNotFoundException(paramName, rev);
    }

    private RevCommit resolveHeadCommit(Repository repository) throws IOException {
        // exactRef("HEAD") follows the symbolic ref; on an unborn branch the id is null and
        // GitRepositoryException follows.
        Ref head = repository.exactRef("HEAD");
        if (head == null || head.getObjectId() == null) {
            throw new GitRepositoryException("Не удалось определить HEAD репозитория");
        }
        try (RevWalk walk = new RevWalk(repository)) {
            return walk.parseCommit(head.getObjectId());
        }
    }

    private Ref findRemoteBranchRef(Git git, String branchName) {
        // Suffix match on "/" plus the name over origin's heads; any Git failure gives null, so
        // the caller ends in GitRevNotFoundException.
        try {
            Collection<Ref> remoteRefs = withOptionalCredentials(git.lsRemote())
                    .setRemote(REMOTE_NAME)
                    .setHeads(true)
                    .call();
            return remoteRefs.stream()
                    .filter(remoteRef -> remoteRef.getName().endsWith("/" + branchName))
                    .findFirst()
                    .orElse(null);
        } catch (GitAPIException e) {
            log.warn("Не удалось получить список веток с origin для '{}': {}", branchName, e.getMessage());
            return null;
        }
    }

    private List<DiffEntry> loadRevDiffEntries(
            Git git,
            RevCommit sourceCommit,
            RevCommit targetCommit,
            @Nullable String pathFilter,
            boolean detectRenames,
            int renameLimit) throws IOException, GitAPIException {
        // Source is the old tree and target the new one, so ADD means present only in the target.
        // Rename detection replaces matching delete and add pairs with RENAME or COPY entries,
        // within renameLimit, and is skipped for an empty list.
        Repository repository = git.getRepository();
        CanonicalTreeParser oldTree = new CanonicalTreeParser();
        oldTree.reset(repository.newObjectReader(), sourceCommit.getTree());
        CanonicalTreeParser newTree = new CanonicalTreeParser();
        newTree.reset(repository.newObjectReader(), targetCommit.getTree());

        DiffCommand diffCommand = git.diff()
                .setOldTree(oldTree)
                .setNewTree(newTree);
        if (pathFilter != null) {
            diffCommand.setPathFilter(PathFilter.create(pathFilter));
        }
        List<DiffEntry> entries = diffCommand.call();
        if (detectRenames && !entries.isEmpty()) {
            RenameDetector detector = new RenameDetector(repository);
            detector.setRenameLimit(renameLimit);
            detector.addAll(entries);
            entries = detector.compute();
        }
        return entries;
    }

    private FileChangeInfo toFileChangeInfo(DiffEntry entry, DiffFormatter formatter) throws IOException {
        int additions = 0;
        int deletions = 0;
        EditList edits = formatter.toFileHeader(entry).toEditList();
        if (edits != null) {
            for (Edit edit : edits) {
                deletions += edit.getEndA() - edit.getBeginA();
                additions += edit.getEndB() - edit.getBeginB();
            }
        }
        FileChangeInfo.Builder builder = FileChangeInfo.builder()
                .filePath(effectiveFilePath(entry))
                .changeType(mapChangeType(entry.getChangeType()))
                .additions(additions)
                .deletions(deletions);

        // The /dev/null side of an added or deleted file is left out of oldPath or newPath instead
        // of being sent as that literal text.
        String oldPath = toApiPath(entry.getOldPath());
        if (oldPath != null) {
            builder.oldPath(oldPath);
        }

        String newPath = toApiPath(entry.getNewPath());
        if (newPath != null) {
            builder.newPath(newPath);
        }
        return builder.build();
    }

    /**
     * Строит полный diff с маркерами + и - вместе,
     * показывая ВЕСЬ файл (и контекст, и изменения).
     */
    private static String buildFullDiffWithMarkers(RawText oldFile, RawText newFile, List<Edit> edits) {
        StringBuilder sb = new StringBuilder();
        // Both files are walked together: unchanged lines are copied from the new file without a
        // marker, and each edit writes its old lines with "-" and then its new lines with "+".
        // Example: old [a, b, c], new [a, x, c] with one edit (A 1–2, B 1–2) gives
        // "a\n-b\n+x\nc\n".
        int oldIdx = 0; // индекс строки в старом файле
        int newIdx = 0; // индекс строки в новом файле

        for (Edit edit : edits) {
            // 1. Строки ДО изменения (контекст, без маркера)
            while (oldIdx < edit.getBeginA() && newIdx < edit.getBeginB()) {
                sb.append(lineContent(newFile, newIdx));
                oldIdx++;
                newIdx++;
            }

            // 2. Удалённые строки (- в старом файле)
            for (int i = edit.getBeginA(); i < edit.getEndA(); i++) {
                sb.append('-').append(lineContent(oldFile, i));
                oldIdx++;
            }

            // 3. Добавленные строки (+ в новом файле)
            for (int i = edit.getBeginB(); i < edit.getEndB(); i++) {
                sb.append('+').append(lineContent(newFile, i));
                newIdx++;
            }
        }

        // 4. Оставшийся контекст после последнего изменения
        while (oldIdx < oldFile.size() && newIdx < newFile.size()) {
            sb.append(lineContent(newFile, newIdx));
            oldIdx++;
            newIdx++;
        }

        return sb.toString();
    }

    private static String lineContent(RawText text, int line) {
        // An index past the end gives a bare newline, so rendering never throws on a short file.
        if (line >= text.size()) return "\n";
        return text.getString(line) + "\n";
    }

    /**
     * Заменяет CRLF на LF, чтобы {@code RawText} не учитывал {@code \r} как часть строки
     * и файлы с разными окончаниями строк сравнивались одинаково.
     */
    private static byte[] normalizeLineEndings(byte[] content) {
        if (content == null || content.length == 0) return content;
        byte[] result = new byte[content.length];
        int j = 0;
        for (int i = 0; i < content.length; i++) {
            // \r перед \n пропускаем, LF будет скопирован на следующей итерации
            if (content[i] == '\r' && i + 1 < content.length && content[i + 1] == '\n') {
                continue;
            }
            result[j++] = content[i];
        }
        // Example: "a\r\nb\r" becomes "a\nb\r", since a lone CR stays. The array is copied only
        // when something was dropped, and null or empty input is returned as it is.
        return j == content.length ? result : Arrays.copyOf(result, j);
    }

    private static LineChange toLineChange(Edit edit) {
        // Turns Edit's half-open 0-based ranges into 1-based inclusive ones: an insert with A 2–2
        // and B 2–4 becomes ADDED with old 3–3 and new 3–4. EMPTY gets a null type.
        LineChange.Builder builder = LineChange.builder()
                .oldStartLine(toInclusiveStartLine(edit.getBeginA()))
                .oldEndLine(toInclusiveEndLine(edit.getBeginA(), edit.getEndA()))
                .newStartLine(toInclusiveStartLine(edit.getBeginB()))
                .newEndLine(toInclusiveEndLine(edit.getBeginB(), edit.getEndB()));
        return builder
                .type(switch (edit.getType()) {
                    case INSERT -> LineChange.TypeEnum.ADDED;
                    case DELETE -> LineChange.TypeEnum.DELETED;
                    case REPLACE -> LineChange.TypeEnum.MODIFIED;
                    case EMPTY -> null;
                })
                .build();
    }

    /**
     * Преобразует 0-based стартовый индекс диапазона из diff в 1-based инклюзивный номер строки.
     */
    private static int toInclusiveStartLine(int begin) {
        return begin + 1;
    }

    /**
     * Преобразует 0-based exclusive end из diff в 1-based инклюзивный end.
     * Для пустого диапазона возвращается {@code begin + 1}.
     */
    private static int toInclusiveEndLine(int begin, int end) {
        // Для пустого диапазона диапазон [begin, begin)
        if (begin == end) {
            return begin + 1; // соответствует той же строке, что и начало
        }
        return end; // 0-based exclusive end равен 1-based inclusive end
    }

    private static FileChangeType mapChangeType(DiffEntry.ChangeType changeType) {
        // Covers all five DiffEntry change types with no default branch.
        return switch (changeType) {
            case ADD -> FileChangeType.ADDED;
            case DELETE -> FileChangeType.DELETED;
            case MODIFY -> FileChangeType.MODIFIED;
            case RENAME -> FileChangeType.RENAMED;
            case COPY -> FileChangeType.COPIED;
        };
    }

    private static String toApiPath(String path) {
        // DiffEntry uses /dev/null for the side that does not exist in an add or a delete.
        return "/dev/null".equals(path) ? null : path;
    }

    /**
     * Путь для UI: для DELETE — old, иначе new (/dev/null нормализуется в null).
     */
    private static String effectiveFilePath(DiffEntry entry) {
        String path = entry.getChangeType() == DiffEntry.ChangeType.DELETE
                ? entry.getOldPath()
                : entry.getNewPath();
        return toApiPath(path);
    }

    /**
     * Сопоставление diff с запрошенным путём: старый, новый или effectiveFilePath.
     */
    private static boolean matchesFilePath(DiffEntry entry, String filePath) {
        return filePath.equals(toApiPath(entry.getOldPath()))
                || filePath.equals(toApiPath(entry.getNewPath()))
                || filePath.equals(effectiveFilePath(entry));
    }

    @Override
    public void abortMerge() {
        try {
            // Runs git merge --abort as an external process and waits for it. The exit code is
            // ignored, so an abort with nothing to abort passes silently; only a failure to start
            // or an interrupt is logged.
            ProcessBuilder abortPb = new ProcessBuilder("git", "merge", "--abort").directory(new File(resolveCloneDirectory()));
            abortPb.start().waitFor();
            log.info("Executed 'git merge --abort' to clean up repository state.");
        } catch (IOException | InterruptedException e) {
            log.warn("Could not abort merge, perhaps there was nothing to abort: {}", e.getMessage());
        }
    }

    @Override
    public DeleteBranchResponse deleteBranch(DeleteBranchRequest request) {
        // Validates the request, requires the branch to exist locally, switches away if it is
        // checked out, and deletes it locally, where force skips the unmerged check. With
        // LOCAL_AND_REMOTE it then deletes the branch on the remote. A remote failure after the
        // local delete becomes BranchDeleteConflictException carrying the error text, and the
        // local delete stays done.
        validateDeleteBranchRequest(request);
        String branchName = request.getBranchName().trim();
        DeleteBranchMode deleteMode = request.getDeleteMode();
        boolean force = Boolean.TRUE.equals(request.getForce());
        String remoteName = resolveDeleteRemoteName(request);

        log.info("Начало удаления ветки '{}' (режим: {}, remote: {}, force: {})",
                branchName, deleteMode, remoteName, force);
        try {
            Git git = getLocalGit();
            if (!isLocalBranchExists(branchName, git)) {
                log.warn("Ветка '{}' не найдена локально", branchName);
                throw new BranchNotFoundException(branchName);
            }

            boolean switchedFromDeletedBranch = false;
            String checkoutBranch = null;

            // getBranch gives a short name, so a name like feature/x compares directly with the
            // request.
            String currentBranch = git.getRepository().getBranch();
            if (branchName.equals(currentBranch)) {
                checkoutBranch = switchAwayFromCurrentBranch(git, branchName);
                switchedFromDeletedBranch = true;
            }

            // The local delete happens before any remote work, so a remote failure cannot stop it.
            deleteLocalBranch(git, branchName, force);

            boolean remoteDeleted = false;
            if (deleteMode == DeleteBranchMode.LOCAL_AND_REMOTE) {
                try {
                    remoteDeleted = deleteRemoteBranch(git, remoteName, branchName);
                } catch (GitAPIException e) {
                    log.error("Локальная ветка '{}' удалена, но remote-ветку удалить не удалось: {}",
                            branchName, e.getMessage());
                    throw new BranchDeleteConflictException(
                            AppCodeMessageKey.ERROR_BRANCH_DELETE_REMOTE_FAILED,
                            Map.of("0", branchName, "1", StringUtils.defaultString(e.getMessage())));
                }
            }

            log.info("Ветка '{}' успешно удалена (localDeleted=true, remoteDeleted={})",
                    branchName, remoteDeleted);

            return DeleteBranchResponse.builder()
                    .branchName(branchName)
                    .deleteMode(deleteMode)
                    .localDeleted(true)
                    .remoteDeleted(remoteDeleted)
                    .switchedFromDeletedBranch(switchedFromDeletedBranch)
                    .checkoutBranch(checkoutBranch)
                    .message("Branch deleted successfully")
                    .build();

        } catch (BranchNotFoundException | BadRequestException | BranchDeleteConflictException e) {
            // Exceptions already in the response vocabulary pass through; raw IO and Git errors
            // become ERROR_BRANCH_INTERNAL.
            throw e;
        } catch (IOException e) {
            log.error("Ошибка ввода-вывода при удалении ветки '{}': {}", branchName, e.getMessage(), e);
            throw new GitBranchesException("IO error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        } catch (GitAPIException e) {
            log.error("Ошибка Git API при удалении ветки '{}': {}", branchName, e.getMessage(), e);
            throw new GitBranchesException("Git API error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        }
    }

    private void validateDeleteBranchRequest(DeleteBranchRequest request) {
        if (request == null) {
            throw new BadRequestException(
                    AppCodeMessageKey.ERROR_BRANCH_DELETE_INVALID_REQUEST,
                    Map.of("0", "request"));
        }
        if (StringUtils.isBlank(request.getBranchName())) {
            throw new BadRequestException(
                    AppCodeMessageKey.ERROR_BRANCH_DELETE_INVALID_REQUEST,
                    Map.of("0", "branchName"));
        }
        if (request.getDeleteMode() == null) {
            throw new BadRequestException(
                    AppCodeMessageKey.ERROR_BRANCH_DELETE_INVALID_REQUEST,
                    Map.of("0", "deleteMode"));
        }
        // remoteName may be null and then defaults to origin, but an explicit blank string is
        // refused when remote deletion is requested; for a local-only delete, a blank name is
        // accepted and ignored.
        if (request.getDeleteMode() == DeleteBranchMode.LOCAL_AND_REMOTE
                && request.getRemoteName() != null
                && StringUtils.isBlank(request.getRemoteName())) {
            throw new BadRequestException(
                    AppCodeMessageKey.ERROR_BRANCH_DELETE_INVALID_REQUEST,
                    Map.of("0", "remoteName"));
        }
    }

    private String resolveDeleteRemoteName(DeleteBranchRequest request) {
        if (request.getRemoteName() != null && !request.getRemoteName().isBlank()) {
            return request.getRemoteName().trim();
        }
        return REMOTE_NAME;
    }

    private String switchAwayFromCurrentBranch(Git git, String branchToDelete) {
        String defaultBranch = localGitRepositoryService.getDefaultBranch();
        // The configured default branch is tried first, then the fixed fallback branch unless that
        // is the branch being deleted; each must exist locally. When neither works,
        // ERROR_BRANCH_DELETE_CURRENT_BRANCH follows.
        if (tryCheckoutLocalBranch(git, defaultBranch, branchToDelete)) {
            return defaultBranch;
        }
        if (!DELETE_BRANCH_FALLBACK.equals(branchToDelete)
                && tryCheckoutLocalBranch(git, DELETE_BRANCH_FALLBACK, branchToDelete)) {
            return DELETE_BRANCH_FALLBACK;
        }
        throw new BranchDeleteConflictException(AppCodeMessageKey.ERROR_BRANCH_DELETE_CURRENT_BRANCH);
    }

    private boolean tryCheckoutLocalBranch(Git git, String targetBranch, String branchToDelete) {
        // A blank target, or a target equal to the branch being deleted, is rejected without
        // trying.
        if (StringUtils.isBlank(targetBranch) || branchToDelete.equals(targetBranch)) {
            return false;
        }
        if (!isLocalBranchExists(targetBranch, git)) {
            return false;
        }
        try {
            // A plain checkout with no stash, unlike checkout(String, boolean), so local edits
            // that clash with the target make it fail, and the method returns false.
            git.checkout().setName(targetBranch).call();
            log.info("Переключение с ветки '{}' на '{}' перед удалением", branchToDelete, targetBranch);
            return true;
        } catch (GitAPIException e) {
            log.warn("Не удалось переключиться на ветку '{}' перед удалением: {}",
                    targetBranch, e.getMessage());
            return false;
        }
    }

    /**
     * NotMergedException can only come when force is false; it becomes a conflict naming the
     * branch.
     */
    private void deleteLocalBranch(Git git, String branchName, boolean force) throws GitAPIException {
        try {
            git.branchDelete()
                    .setBranchNames(branchName)
                    .setForce(force)
                    .call();
            log.info("Локальная ветка '{}' удалена (force={})", branchName, force);
        } catch (NotMergedException e) {
            log.warn("Ветка '{}' не может быть удалена: есть неслитые коммиты (force=false)", branchName);
            throw new BranchDeleteConflictException(
                    AppCodeMessageKey.ERROR_BRANCH_DELETE_NOT_MERGED,
                    Map.of("0", branchName));
        }
    }

    private boolean deleteRemoteBranch(Git git, String remoteName, String branchName)
            throws GitAPIException {
        // The empty source in ":refs/heads/<branch>" asks the remote to delete that branch. Unlike
        // enrichByCredProvider, credentials are optional here, and they go only to a configured
        // remote, never to a URL given as the remote name.
        PushCommand push = git.push()
                .setRemote(remoteName)
                .setRefSpecs(new RefSpec(":refs/heads/" + branchName));
        if (git.getRepository().getRemoteNames().contains(remoteName)) {
            withOptionalCredentials(push);
        }

        Iterable<PushResult> results = push.call();
        // Returns true only if some update reports OK. UP_TO_DATE alone, for example a branch
        // already gone on the remote, still ends in TransportException because nothing was
        // deleted, and deleteBranch turns that into a conflict.
        boolean remoteDeleted = false;
        for (PushResult result : results) {
            for (RemoteRefUpdate refUpdate : result.getRemoteUpdates()) {
                RemoteRefUpdate.Status status = refUpdate.getStatus();
                if (status == RemoteRefUpdate.Status.OK) {
                    remoteDeleted = true;
                    log.info("Remote-ветка '{}' удалена на remote '{}'", branchName, remoteName);
                } else if (status != RemoteRefUpdate.Status.UP_TO_DATE) {
                    String msg = refUpdate.getMessage();
                    throw new TransportException(
                            "Remote delete failed for branch '" + branchName + "': " + status
                                    + (msg != null ? " — " + msg : ""));
                }
            }
        }
        if (!remoteDeleted) {
            throw new TransportException(
                    "Remote branch '" + branchName + "' was not deleted on '" + remoteName + "'");
        }
        return true;
    }

    /* ---- Helpers ---- */

    private String resolveCloneDirectory() {
        // Gives the absolute, normalized configured path; an unparsable path string is returned
        // unchanged, and no configured path throws RuntimeException.
        String lp = localGitRepositoryService.getRepositoryLocalPath();
        if (lp != null && !lp.isBlank()) {
            try {
                return Paths.get(lp).toAbsolutePath().normalize().toString();
            } catch (InvalidPathException e) {
                return lp;
            }
        }
        throw new RuntimeException("Active documentation repository localPath is not configured in DB");
    }

    @Override
    public GitRepositoryInfo getRepositoryInfo(UUID repositoryId) {
        log.info("Запрос информации по репозиторию `{}`", repositoryId);
        // The repository is looked up by id, but the local state reported comes from the active
        // documentation repository's service.
        GitRepo repo = gitRepositoryService.getById(repositoryId.toString());
        GitRepositoryInfo result = prepareRepositoryInfo(repo);
        log.info("Подготовлена информация по репозиторию `{}`", repositoryId);
        log.debug("Prepared repository info: {}", result);
        return result;
    }

    @Override
    public GitRepositoryInfo getRepositoryInfo(String filePath) {
        log.info("Запрос информации по активному репозиторию документации");
        // Uses the active documentation repository; when there is none, NotFoundException with
        // REPOSITORY_NOT_FOUND.
        GitRepo repo = gitRepositoryService.getDocumentationGitRepository();
        if (repo == null) {
            throw new NotFoundException(AppCodeMessageKey.REPOSITORY_NOT_FOUND);
        }
        log.info("Найден активный репозиторий документации `{}`", repo.getId());

        GitRepositoryInfo result = prepareRepositoryInfo(repo);
        log.info("Подготовлена информация по активному репозиторию документации `{}`", repo.getId());
        log.debug("Prepared info for active repository: {}", result);
        return result;
    }

    private GitRepositoryInfo prepareRepositoryInfo(GitRepo repo) {
        // With a local clone, the path is derived from the .git directory, isSync is the result of
        // a fetch, and branches come from BranchService. Without one, the path comes from the
        // database record, isSync is false and the branch list is empty. isSync says only that the
        // fetch ran without error, not that local and remote branches agree.
        boolean hasLocal = localGitRepositoryService.isRepositoryExists();
        String localPath = null;
        boolean isSync = false;

        List<BranchInfo> branches = new ArrayList<>();

        if (hasLocal) {
            try (Git git = localGitRepositoryService.getClonedLocalGit()) {
                File gitDir = git.getRepository().getDirectory();
                if (gitDir != null) {
                    log.debug("found git by path {}", gitDir);
                    File workTree = gitDir.getParentFile();
                    localPath = workTree != null ? workTree.getAbsolutePath() : gitDir.getAbsolutePath();
                }
                // Each info request contacts the remote through this fetch.
                isSync = fetch(git);
                log.debug("fetch result is `isSync={}`", isSync);
            }
            // Получаем список локальных веток
            branches = branchService.getLocalBranches();
        } else {
            String repoLocalFromDb = repo.getLocalPath();
            if (!StringUtils.isBlank(repoLocalFromDb)) {
                localPath = repoLocalFromDb;
            }
        }

        return GitRepositoryInfo.builder()
                .repositoryName(extractRepoName(repo.getUrl()))
                .repositoryId(parseUuidOrNull(repo.getId()))
                .hasLocalRepository(hasLocal)
                .localRepositoryPath(localPath)
                .branches(branches)
                .isSync(isSync)
                .build();
    }

    @Override
    public boolean isSafe(UUID repositoryId) {
        // True only when status is clean, meaning no staged, modified, missing, untracked or
        // conflicting files, and the repository state is SAFE, meaning no merge or rebase in
        // progress. The repository opens at the database path; a null path gives
        // ERROR_GIT_REPO_PATH_EMPTY, a Git failure ERROR_GIT_REPO_SAFETY_CHECK_FAILED.
        log.info("Проверка состояния репозитория {} на готовность к опасным операциям", repositoryId);

        GitRepo repo = gitRepositoryService.getById(repositoryId.toString());
        if (repo.getLocalPath() == null) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_GIT_REPO_PATH_EMPTY);
        }

        Path localPath = Path.of(repo.getLocalPath());

        // The repository opened for this check is closed when the block ends.
        try (var rep = localGitRepositoryService.getLocalGitRepository(localPath)) {
            Status status = Git.wrap(rep).status().call();
            RepositoryState state = rep.getRepositoryState();

            boolean isClean = status.isClean();
            boolean isSafe = state.equals(RepositoryState.SAFE);

            if (!isClean) {
                log.warn("Репозиторий {} не готов к опасным операциям: обнаружены незафиксированные изменения. " +
                                "added={}, changed={}, modified={}, removed={}, missing={}, untracked={}, conflicting={}",

                        repositoryId,
                        status.getAdded(),
                        status.getChanged(),
                        status.getModified(),
                        status.getRemoved(),
                        status.getMissing(),
                        status.getUntracked(),
                        status.getConflicting());
            }
            if (!isSafe) {
                log.warn("Репозиторий {} не находится в безопасном состоянии (текущее состояние: {}), " +
                        "опасные операции запрещены", repositoryId, state);
            }

            return isClean && isSafe;
        } catch (GitAPIException e) {
            log.error("Ошибка при проверке статуса репозитория на готовность к опасным операциям", e);
            throw new BadRequestException(
                    AppCodeMessageKey.ERROR_GIT_REPO_SAFETY_CHECK_FAILED,
                    Map.of("0", repositoryId.toString()));
        }
    }

    @Override
    public void addToGitIgnore(String path) {
        // Adds the path as its own .gitignore line when no identical line exists, stages
        // .gitignore, and removes the path from the index while leaving the file on disk. IO and
        // Git errors are only logged, so callers get no failure signal.
        log.info("Добавление файла {} в .gitignore", path);
        Path gitignorePath = Path.of(localGitRepositoryService.getRepositoryLocalPath()).resolve(".gitignore");

        try {
            List<String> lines = Files.exists(gitignorePath)
                    ? Files.readAllLines(gitignorePath)
                    : new ArrayList<>();

            String entry = path + "\n";
            // trim() removes the newline just appended, so both the comparison and the stored line
            // are the bare path; Files.write adds the separators when rewriting the whole file.
            if (!lines.contains(entry.trim())) {
                lines.add(entry.trim());
                Files.write(gitignorePath, lines, StandardCharsets.UTF_8);
            }

            Git git = localGitRepositoryService.getClonedLocalGit();
            // фиксируем изменение в индексе
            git.add().addFilepattern(".gitignore").call();

            // удаляем файл из индекса без удаления с диска
            git.rm().setCached(true).addFilepattern(path).call();

        } catch (IOException e) {
            log.error("Не удалось обновить .gitignore для пути {}", path, e);
        } catch (GitAPIException e) {
            log.error("Не удалось выполнить Git-операции для пути {}", path, e);
        }
    }

    /**
     * Парсит строку в {@link UUID}.
     *
     * @param id строковое представление UUID
     * @return UUID или {@code null}, если строка пустая или невалидная
     */
    private UUID parseUuidOrNull(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String getCurrentBranch() {
        // For a detached HEAD, JGit's getBranch returns the commit id; on a read error the literal
        // "main" is returned.
        try {
            return localGitRepositoryService.getClonedLocalGit().getRepository().getBranch();
        } catch (IOException e) {
            log.warn("Failed to get current branch: {}", e.getMessage());
            return "main";
        }
    }

    @Override
    public String getLatestCommitHash() {
        // Returns HEAD's full commit id, or "unknown" when HEAD is unborn or unreadable.
        try {
            Git git = localGitRepositoryService.getClonedLocalGit();
            Ref head = git.getRepository().findRef("HEAD");
            if (head == null || head.getObjectId() == null) {
                return "unknown";
            }
            return head.getObjectId().getName();
        } catch (IOException e) {
            log.warn("Failed to get commit hash: {}", e.getMessage());
            return "unknown";
        }
    }

    /**
     * Обогащает транспортную команду Git (fetch, pull, push) учётными данными локального
     * репозитория документации; без учётных данных выбрасывает {@link BadRequestException}.
     */
    private <T extends TransportCommand> T enrichByCredProvider(T command) {
        // Sets the provider on the same command and returns it, so calls can chain.
        return localGitRepositoryService.getLocalCredentialsProvider()
                .map(p -> {
                    command.setCredentialsProvider(p);
                    return command;
                })
                .orElseThrow(() -> new BadRequestException(AppCodeMessageKey.ERROR_GIT_NO_CREDENTIALS));
    }

    private <T extends TransportCommand> T withOptionalCredentials(T command) {
        // Without a provider the command runs anonymously instead of failing, which suits
        // read-only lookups against public remotes.
        localGitRepositoryService.getLocalCredentialsProvider()
                .ifPresent(command::setCredentialsProvider);
        return command;
    }

    /**
     * Pairs the caller's revision text with its parsed commit; commitHash shortens the id to 14
     * hex characters for the compare result.
     */
    private record ResolvedRev(String rev, RevCommit commit) {
        private static final int COMMIT_HASH_LENGTH = 14;

        String commitHash() {
            return commit.getId().abbreviate(COMMIT_HASH_LENGTH).name();
        }
    }
}
