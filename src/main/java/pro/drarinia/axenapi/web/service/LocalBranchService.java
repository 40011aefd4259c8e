/*
 * Builds branch listings for the documentation repository under the "local" profile, working on a
 * clone managed by LocalGitRepositoryService. Every public entry point first calls getGitRepo,
 * which re-clones the repository when it is missing or does not match settings. It then opens a
 * Git handle in try-with-resources, so the handle is closed after the call. getLocalBranches reads
 * only refs/heads. getBranches fetches from the remote first, merges local and origin branches,
 * marks each as LOCAL, REMOTE or PUBLISHED, and compares local ones against the default branch.
 * Both listing paths map JGit and IO failures onto the application's exceptions with message keys.
 */
package pro.drarinia.axenapi.web.service;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.git.GitAuthorizationException;
import pro.drarinia.axenapi.web.exception.git.GitBranchesException;
import pro.drarinia.axenapi.web.model.BranchInfo;
import pro.drarinia.axenapi.web.service.git.GitExceptionResolver;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;

/**
 * The bean exists only when the Spring profile "local" is active; Lombok generates the constructor
 * that injects all final fields.
 */
@Slf4j
@Service
@Profile("local")
@RequiredArgsConstructor
public class LocalBranchService implements BranchService {

    private final GitRepositoryService gitRepositoryService;
    private final MessageHelper messageHelper;
    /**
     * Receives Git and unexpected failures before they are wrapped into GitBranchesException.
     */
    private final GitExceptionResolver gitExceptionResolver;
    /**
     * Supplies the cloned Git handle, the re-clone checks, the credentials used for fetch and the
     * repository's default branch.
     */
    private final LocalGitRepositoryService localGitRepositoryService;

    /**
     * Lists refs/heads only, without contacting the remote; the Git handle is closed when the
     * method returns or throws.
     */
    @Override
    public List<BranchInfo> getLocalBranches() {
        log.info("Получение информации по локальным веткам репозитория документации");
        try(Git git = getGitRepo()) {
            return getLocalBranchesInfo(git);
        }
    }

    /**
     * Always passes needFetch = true, so each call performs a network fetch before listing.
     */
    @Override
    public List<BranchInfo> getBranches() {
        log.info("Получение информации по веткам репозитория документации, с актуальным remote состоянием");
        try(Git git = getGitRepo()) {
            return getBranchesInfo(git, true);
        }
    }

    /**
     * Получает информацию только о локальных ветках репозитория документации.
     * <p>
     * Метод отличается от {@link #getBranchesInfo(Git, boolean)}:
     * <ul>
     *   <li>Получает и возвращает информацию ТОЛЬКО по локальным веткам (refs/heads/*)</li>
     *   <li>НЕ получает информацию по удалённым веткам</li>
     *   <li>Возвращает только локальные ветки, даже если существуют удалённые</li>
     * </ul>
     * <p>
     * Заполняемые поля:
     * <ul>
     *   <li>name - название ветки (без префикса refs/heads/)</li>
     *   <li>current - признак текущей ветки работы</li>
     *   <li>remoteStatus - статус ветки относительно remote: только LOCAL</li>
     *   <li>baseStatus - не определяется, всегда UNKNOWN</li>
     *   <li>lastCommitTime - время последнего коммита локальной ветки</li>
     * </ul>
     *
     * @param git объект для работы с Git репозиторием
     * @return список информации о локальных ветках
     * @throws NotFoundException если ветки не найдены
     * @throws GitAuthorizationException при отсутствии прав
     * @throws GitBranchesException при ошибке получения веток
     */
    private List<BranchInfo> getLocalBranchesInfo(Git git) {
        // Branch names are the ref names with "refs/heads/" removed, so "refs/heads/feature/x"
        // becomes "feature/x"; collecting into a set gives no guaranteed order for the result.
        try {
            // Получаем все локальные ветки
            Set<String> localBranches = git.branchList().call().stream()
                    .map(ref -> ref.getName().replace("refs/heads/", ""))
                    .collect(Collectors.toSet());

            log.debug("Found {} local branches: {}", localBranches.size(), localBranches);

            // A repository with no local branch yet is reported as not found rather than returned
            // as an empty list.
            if (localBranches.isEmpty()) {
                log.error("No local branches found in repository");
                throw new NotFoundException(AppCodeMessageKey.BRANCHES_ERROR_NOT_FOUND);
            }

            // Получаем текущую ветку
            String currentBranch = git.getRepository().getBranch();
            log.debug("Current branch: {}", currentBranch);

            // Формируем результат
            List<BranchInfo> result = new ArrayList<>();
            // Every local branch gets LOCAL and UNKNOWN, since no remote or base comparison is
            // made here; the commit time comes from getLastCommitTime and is null when it cannot
            // be read.
            for (String branch : localBranches) {
                BranchInfo info = new BranchInfo(
                        branch,
                        branch.equals(currentBranch),
                        BranchInfo.RemoteStatusEnum.LOCAL,
                        BranchInfo.BaseStatusEnum.UNKNOWN,
                        getLastCommitTime(git, branch)
                );
                result.add(info);
            }

            log.info("Successfully retrieved {} local branches", result.size());
            return result;

        } catch (NotFoundException e) {
            // Rethrown as-is so the final catch does not turn it into a generic
            // GitBranchesException.
            throw e;
        } catch (BadRequestException e) {
            throw e;
        } catch (IOException e) {
            log.warn("IO error while fetching local branches");
            throw new GitBranchesException("IO error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        } catch (GitAPIException e) {
            // The message is lowercased and matched by substring, and a null message becomes empty
            // and falls through to the generic error. For example, "...: 401 Unauthorized"
            // contains " 401" and yields the "unauthorized" variant.
            String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (msg.contains("not authorized") || msg.contains("authentication failed") || msg
                    .contains("auth fail") || msg.contains(" 401")) {
                throw new GitAuthorizationException("unauthorized", AppCodeMessageKey.ERROR_BRANCH_UNAUTHORIZED);
            }
            // Forbidden-style messages use the same message key as the unauthorized case and
            // differ only in the exception text.
            if (msg.contains("forbidden") || msg.contains("permission denied") ||
                    msg.contains("access denied") || msg.contains("insufficient") || msg.contains(" 403")) {
                throw new GitAuthorizationException("forbidden", AppCodeMessageKey.ERROR_BRANCH_UNAUTHORIZED);
            }
            // If the resolver returns without throwing, the failure ends as an internal branch
            // error.
            gitExceptionResolver.handleNetworkException(e);
            log.warn("Git API error while fetching local branches");
            throw new GitBranchesException("Git API error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        } catch (Exception e) {
            // Takes any remaining exception; the resolver sees it first, then it is reported as an
            // internal branch error.
            log.error("Unexpected error while fetching local branches");
            gitExceptionResolver.handleNetworkException(e);
            throw new GitBranchesException("Unexpected error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        }
    }

    /**
     * Получает информацию о ветках ТОЛЬКО документационного репозитория.
     * <p>
     * Возвращает информацию обо ВСЕХ ветках: локальных и удалённых.
     * <p>
     * Заполняемые поля:
     * <ul>
     *   <li>name - название ветки (без префикса refs/heads/ или origin/)</li>
     *   <li>current - признак текущей ветки работы</li>
     *   <li>remoteStatus - статус ветки относительно remote: LOCAL, REMOTE, PUBLISHED</li>
     *   <li>baseStatus - статус ветки относительно базовой ветки (actual/outdated)</li>
     *   <li>lastCommitTime - время последнего коммита ветки</li>
     * </ul>
     *
     * @param git объект для работы с Git репозиторием
     * @return список информации о ветках
     * @throws NotFoundException если ветки не найдены
     * @throws GitAuthorizationException при отсутствии прав
     * @throws GitBranchesException при ошибке получения веток
     */
    private List<BranchInfo> getBranchesInfo(Git git, boolean needFetch) {
        try {
            // Fetch достаточно сделать лишь к удаленным веткам. С локальными ни чего не происходит.
            if (needFetch) {
                // setRemoveDeletedRefs prunes remote-tracking refs deleted on the server, so a
                // branch removed remotely no longer appears as REMOTE. An empty credentials
                // Optional becomes null and the fetch runs without credentials.
                git.fetch()
                        .setCredentialsProvider(localGitRepositoryService.getLocalCredentialsProvider().orElse(null))
                        .setRemoveDeletedRefs(true)
                        .call();
            }

            // Получаем локальные ветки
            Set<String> localBranches = git.branchList().call().stream()
                    .map(ref -> ref.getName().replace("refs/heads/", ""))
                    .collect(Collectors.toSet());

            log.debug("Found {} local branches: {}", localBranches.size(), localBranches);

            // Получаем remote ветки
            Set<String> remoteBranches = git.branchList()
                    .setListMode(ListBranchCommand.ListMode.REMOTE)
                    .call().stream()
                    .map(ref -> ref.getName().replace("refs/remotes/origin/", ""))
                    .collect(Collectors.toSet());

            // Remote names drop only the "refs/remotes/origin/" prefix, so
            // "refs/remotes/origin/main" becomes "main" and can be matched against a local "main".
            log.debug("Found {} remote branches: {}", remoteBranches.size(), remoteBranches);

            // Все уникальные ветки (locals + remotes)
            Set<String> allBranches = new TreeSet<>();
            // The TreeSet merges names present on both sides into one entry and sorts them
            // alphabetically, so the result is ordered by name.
            allBranches.addAll(localBranches);
            allBranches.addAll(remoteBranches);

            // With the fetch already done, an empty set means neither local nor origin branches
            // exist.
            if (allBranches.isEmpty()) {
                log.error("No branches found in repository");
                throw new NotFoundException(AppCodeMessageKey.BRANCHES_ERROR_NOT_FOUND);
            }

            // Базовая ветка репозитория
            String baseBranch = localGitRepositoryService.getDefaultBranch(git);

            // Получаем коммит базовой ветки (сначала пробуем локальную, затем удалённую)
            ObjectId baseId = git.getRepository().resolve("refs/heads/" + baseBranch);
            // Base commit resolution falls back in order: the local ref, then any revision string
            // JGit can resolve, then refs/remotes/origin/<base>, then origin/<base>. Only if all
            // fail is NotFoundException raised, with the branch name as a parameter.
            if (baseId == null) {
                baseId = git.getRepository().resolve(baseBranch);
            }
            if (baseId == null) {
                // Пробуем удалённую ветку origin/<baseBranch>
                Ref remoteRef = git.getRepository().findRef("refs/remotes/origin/" + baseBranch);
                if (remoteRef == null) {
                    remoteRef = git.getRepository().findRef("origin/" + baseBranch);
                }
                if (remoteRef != null) {
                    baseId = remoteRef.getObjectId();
                }
            }
            if (baseId == null) {
                log.error("Base branch '{}' not found in repository", baseBranch);
                throw new NotFoundException(AppCodeMessageKey.BRANCHES_ERROR_NOT_FOUND,
                        Map.of("branchName", baseBranch));
            }

            // Текущая ветка
            String currentBranch = git.getRepository().getBranch();
            log.debug("Current branch: {}", currentBranch);

            // Формируем результат для всех веток
            List<BranchInfo> result = new ArrayList<>();
            for (String branch : allBranches) {
                boolean localExists = localBranches.contains(branch);
                boolean remoteExists = remoteBranches.contains(branch);

                // Определяем remoteStatus
                BranchInfo.RemoteStatusEnum remoteStatus;
                // Example: "main" in both sets gives PUBLISHED, "draft" only locally gives LOCAL,
                // and "release" only on origin gives REMOTE.
                if (localExists && remoteExists) {
                    remoteStatus = BranchInfo.RemoteStatusEnum.PUBLISHED;
                } else if (localExists) {
                    remoteStatus = BranchInfo.RemoteStatusEnum.LOCAL;
                } else {
                    remoteStatus = BranchInfo.RemoteStatusEnum.REMOTE;
                }

                // Определяем baseStatus только для локальных веток
                BranchInfo.BaseStatusEnum baseStatus = BranchInfo.BaseStatusEnum.UNKNOWN;
                // Remote-only branches keep UNKNOWN, because the base comparison starts from a
                // local tip.
                if (localExists) {
                    try (RevWalk walk = new RevWalk(git.getRepository())) {
                        ObjectId resolved = git.getRepository().resolve(branch);
                        if (resolved != null) {
                            RevCommit branchCommit = walk.parseCommit(resolved);
                            RevCommit baseCommit = walk.parseCommit(baseId);

                            // Проверяем: есть ли в базовой ветке коммиты, отсутствующие в текущей
                            walk.markStart(baseCommit);
                            // Walks commits reachable from the base tip but not from the branch
                            // tip. For example, if the base is at C3 and its parent C2 is the
                            // branch tip, C3 remains in the walk and the branch is OUTDATED; once
                            // the branch contains C3, the walk is empty and it is ACTUAL. Commits
                            // that exist only on the branch do not affect the result.
                            walk.markUninteresting(branchCommit);
                            RevCommit base = walk.next();

                            baseStatus = (base != null) ?
                                    BranchInfo.BaseStatusEnum.OUTDATED :
                                    BranchInfo.BaseStatusEnum.ACTUAL;
                        } else {
                            log.warn("Failed to resolve ref for branch '{}'", branch);
                        }
                    } catch (Exception e) {
                        // A failure here only logs and leaves UNKNOWN, so one unreadable branch
                        // does not fail the whole listing.
                        log.warn("Failed to determine base status for branch '{}': {}",
                                branch, e.getMessage());
                    }
                }

                // Получаем время последнего коммита для ветки
                Instant lastCommit = null;
                // Local branches take their own tip even when they are also published; remote-only
                // ones are looked up as "origin/<name>".
                Ref ref = localExists ?
                        git.getRepository().findRef(branch) :
                        git.getRepository().findRef("origin/" + branch);
                if (ref != null) {
                    try (RevWalk walk = new RevWalk(git.getRepository())) {
                        RevCommit commit = walk.parseCommit(ref.getObjectId());
                        // Uses the author timestamp, not the committer one, converted to an
                        // Instant.
                        lastCommit = commit.getAuthorIdent().getWhen().toInstant();
                    } catch (Exception e) {
                        log.warn("Failed to get last commit time for branch '{}': {}", branch, e.getMessage());
                    }
                }

                // The time is serialized with Instant.toString, an ISO-8601 UTC string ending in
                // "Z", or is null when unavailable.
                BranchInfo info = new BranchInfo(
                        branch,
                        branch.equals(currentBranch),
                        remoteStatus,
                        baseStatus,
                        lastCommit != null ? lastCommit.toString() : null
                );
                result.add(info);
            }

            log.info("Successfully retrieved {} branches", result.size());
            return result;

        } catch (GitBranchesException e) {
            // A GitBranchesException raised inside the try passes through unchanged instead of
            // being rewrapped as "Unexpected error".
            throw e;
        } catch (NotFoundException e) {
            throw e;
        } catch (BadRequestException e) {
            throw e;
        } catch (IOException e) {
            // IO failures, such as ones from resolving or finding the base branch refs, become an
            // internal branch error without calling the resolver.
            log.warn("IO error while fetching branches");
            throw new GitBranchesException("IO error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        } catch (GitAPIException e) {
            // Uses the same classification as the local listing; here it also covers fetch
            // failures, which is where authentication problems from the remote appear.
            String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
            if (msg.contains("not authorized") || msg.contains("authentication failed") || msg
                    .contains("auth fail") || msg.contains(" 401")) {
                throw new GitAuthorizationException("unauthorized", AppCodeMessageKey.ERROR_BRANCH_UNAUTHORIZED);
            }
            if (msg.contains("forbidden") || msg.contains("permission denied") ||
                    msg.contains("access denied") || msg.contains("insufficient") || msg.contains(" 403")) {
                throw new GitAuthorizationException("forbidden", AppCodeMessageKey.ERROR_BRANCH_UNAUTHORIZED);
            }
            gitExceptionResolver.handleNetworkException(e);
            log.warn("Git API error while fetching branches");
            throw new GitBranchesException("Git API error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        } catch (Exception e) {
            log.error("Unexpected error while fetching branches");
            gitExceptionResolver.handleNetworkException(e);
            throw new GitBranchesException("Unexpected error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        }
    }

    /**
     * Получает время последнего коммита для ветки.
     */
    private String getLastCommitTime(Git git, String branchName) {
        // Tries the short name first, then the full refs/heads path; a missing ref returns null
        // instead of throwing.
        try {
            // Сначала пробуем по короткому имени ветки
            Ref ref = git.getRepository().findRef(branchName);
            if (ref == null) {
                ref = git.getRepository().findRef("refs/heads/" + branchName);
            }
            if (ref == null) {
                return null;
            }

            // The RevWalk is closed after reading the single tip commit.
            try (RevWalk walk = new RevWalk(git.getRepository())) {
                RevCommit commit = walk.parseCommit(ref.getObjectId());
                Instant lastCommit = commit.getAuthorIdent().getWhen().toInstant();
                return lastCommit.toString();
            }
        } catch (Exception e) {
            // Any failure is logged and converted to null, so callers that build BranchInfo never
            // fail over the timestamp.
            log.warn("Failed to get last commit time for branch '{}': {}",
                    branchName, e.getMessage());
            return null;
        }
    }

    /**
     * Must run before any Git access. It re-clones when the repository folder is missing or the
     * active clone does not match configuration, and the returned Git is owned and closed by the
     * caller.
     */
    private Git getGitRepo() {
        // Проверяем состояние репозитория и при необходимости переклонируем
        if (!localGitRepositoryService.isRepositoryExists() || !localGitRepositoryService
                .isActiveRepositoryClonedAndMatches()) {
            log.warn("Локальный репозиторий не существует или не совпадает с настройками. Попытка повторного клонирования...");

            // Перед получением инфо по веткам, проверяем репозиторий
            try {
                localGitRepositoryService.recloneRepository();
            } catch (IOException e) {
                log.error("Не удалось переклонировать репозиторий: {}", e.getMessage(), e);
                // An IOException during re-cloning is reported as a bad request with
                // REPOSITORY_NOT_CLONED.
                throw new BadRequestException(AppCodeMessageKey.REPOSITORY_NOT_CLONED);
            }
        }

        // Получаем клонированный репозиторий
        return localGitRepositoryService.getClonedLocalGit();
    }

    /**
     * Reports HEAD's branch with current = true and LOCAL/UNKNOWN status, without listing branches
     * or fetching.
     */
    @Override
    public BranchInfo getCurrentBranch() {
        try (Git git = getGitRepo()) {
            String branch = git.getRepository().getBranch();
            return new BranchInfo(branch, true, BranchInfo.RemoteStatusEnum.LOCAL, BranchInfo.BaseStatusEnum.UNKNOWN,
                    getLastCommitTime(git, branch));
        } catch (IOException e) {
            // Only an IOException from reading HEAD is mapped here; the BadRequestException from
            // getGitRepo passes through.
            throw new GitBranchesException("IO error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        }
    }

    @Override
    public String getLastCommitHash() {
        try (Git git = getGitRepo()) {
            ObjectId head = git.getRepository().resolve("HEAD");
            // Returns the full hexadecimal commit id of HEAD, or the literal "unknown" when HEAD
            // does not resolve, as in a repository with no commits.
            return head == null ? "unknown" : head.getName();
        } catch (IOException e) {
            throw new GitBranchesException("IO error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        }
    }

    @Override
    public void setCurrentBranch(String branch) {

    }
}
