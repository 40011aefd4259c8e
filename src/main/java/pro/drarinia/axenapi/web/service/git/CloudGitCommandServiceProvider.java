/*
 * Under the cloud profile, handles branch checkout and repository info through the admin API
 * rather than a local clone. checkoutBranch reads the active documentation repository and checks
 * the requested name against the branch list the admin API returns. It then records that name as
 * the current branch in the branch service and drops the documentation cache, so later reads use
 * the new branch. getRepositoryInfo builds its summary from the same repository record, with
 * branches taken from the branch service. Failures are turned into application exceptions that
 * carry message keys.
 */
package pro.drarinia.axenapi.web.service.git;

import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.client.AdminApiClient;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.git.BranchAlreadyExistsException;
import pro.drarinia.axenapi.web.exception.git.BranchNotFoundException;
import pro.drarinia.axenapi.web.exception.git.GitBranchesException;
import pro.drarinia.axenapi.web.model.GitRepositoryInfo;
import pro.drarinia.axenapi.web.service.BranchService;
import pro.drarinia.axenapi.web.service.CloudBranchService;
import pro.drarinia.axenapi.web.service.CloudDocumentationProvider;
import pro.drarinia.axenapi.web.service.DocumentationProvider;

/**
 * Only the bean whose profile is active serves GitCommandServiceProvider, so this class and the
 * local one are never used together.
 */
@Component
@Profile("cloud")
@RequiredArgsConstructor
@Slf4j
public class CloudGitCommandServiceProvider implements GitCommandServiceProvider {

    private final AdminApiClient adminClient;
    /**
     * checkoutBranch casts this to CloudBranchService, so under this profile it must be that type;
     * otherwise the ClassCastException ends up in the generic catch as an internal error.
     */
    private final BranchService branchService;
    private final DocumentationProvider documentationProvider;
    private final GitRepositoryService gitRepositoryService;

    /**
     * Фактически переключает текущую «выбранную» ветку для документации,
     * не используя локальный gitCommandService
     */
    @Override
    public void checkoutBranch(String branchName) {
        log.info("Checking out to branch '{}' in cloud mode", branchName);
        try {
            // 1) Fetch active documentation repo
            var repo = gitRepositoryService.getDocumentationGitRepository();
            // Boolean.TRUE.equals treats a null enabled flag as disabled. This
            // IllegalStateException is not caught specifically below, so callers see it as an
            // internal branch error.
            if (repo == null || !Boolean.TRUE.equals(repo.getEnabled())) {
                throw new IllegalStateException("No active documentation repository configured");
            }

            // 2) Load list of branches from admin API and validate branch existence
            var branches = adminClient.getAllRepositoryBranches(repo.getUrl(), repo.getToken());
            // The match is exact and case-sensitive, and branches with no name are skipped, so
            // "Main" does not match "main".
            boolean branchExists = branches.stream().anyMatch(b -> b.getName() != null && b.getName().equals(branchName));
            if (!branchExists) {
                log.error("Branch '{}' not found in repository", branchName);
                throw new BranchNotFoundException("Branch not found: " + branchName);
            }

            // 3) Set selected branch and invalidate documentation cache
            ((CloudBranchService) branchService).setCurrentBranch(branchName);

            // The cache is cleared only when the provider is the cloud one; with any other
            // provider the branch switch happens without invalidation.
            if (documentationProvider instanceof CloudDocumentationProvider) {
                ((CloudDocumentationProvider) documentationProvider).invalidateCache();
            }

            log.info("Successfully switched to branch '{}'", branchName);
        } catch (BranchNotFoundException e) {
            log.error("Branch '{}' not found during checkout", branchName);
            // The missing branch becomes a NotFoundException whose placeholder "0" holds the
            // requested name.
            throw new NotFoundException(AppCodeMessageKey.BRANCH_ERROR_NOT_FOUND, Map.of("0", branchName));
        } catch (BranchAlreadyExistsException e) {
            throw e;
        } catch (BadRequestException e) {
            log.error("Bad request during branch checkout '{}': {}", branchName, e.getMessage());
            // The original message is only logged; the caller gets the generic bad-request key.
            throw new BadRequestException(AppCodeMessageKey.BRANCHES_ERROR_BAD_REQUEST);
        } catch (Exception e) {
            // Any other failure, including the missing-repository case and admin API errors, is
            // reported as a GitBranchesException with the internal-error key.
            log.error("Internal error during branch checkout '{}': {}", branchName, e.getMessage(), e);
            throw new GitBranchesException("Internal error", AppCodeMessageKey.ERROR_BRANCH_INTERNAL);
        }
    }

    /**
     * The active documentation repository as the admin service sees it: no local clone, branches
     * from the admin API.
     */
    @Override
    public GitRepositoryInfo getRepositoryInfo(UUID repositoryId) {
        var repo = gitRepositoryService.getDocumentationGitRepository();
        // The id matches when the UUID's string form equals the stored id; no repository or
        // another id gives REPOSITORY_NOT_FOUND.
        if (repo == null || !repositoryId.toString().equals(repo.getId())) {
            throw new NotFoundException(AppCodeMessageKey.REPOSITORY_NOT_FOUND);
        }
        // The name is the last path segment of the URL without ".git": "host/group/docs.git"
        // becomes "host/group/docs" and then "docs". The summary always reports no local
        // repository and in sync.
        return GitRepositoryInfo.builder()
                .repositoryName(StringUtils.substringAfterLast(StringUtils.removeEnd(repo.getUrl(), ".git"), "/"))
                .repositoryId(repositoryId)
                .hasLocalRepository(false)
                .branches(branchService.getBranches())
                .isSync(true)
                .build();
    }
}
