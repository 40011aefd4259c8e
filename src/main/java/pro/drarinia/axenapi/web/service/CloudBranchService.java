/*
 * Serves branch data for the cloud profile through the admin API instead of a local checkout. The
 * current branch is only a name held in memory, starting as main, and it is sent with every branch
 * listing request. Branches are listed for whichever documentation repository the repository
 * service reports, and only while that repository is enabled.
 */
package pro.drarinia.axenapi.web.service;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.client.AdminApiClient;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.model.BranchInfo;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;

/**
 * Branch service for cloud profile.
 * Uses Admin API instead of direct Git operations.
 */
@Component
@Profile("cloud")
@RequiredArgsConstructor
public class CloudBranchService implements BranchService {

    private final AdminApiClient adminClient;
    private final GitRepositoryService gitRepositoryService;

    /**
     * Held per bean instance and never persisted; setCurrentBranch overwrites it as given, null
     * included.
     */
    private String currentBranch = "main";

    @Override
    public void setCurrentBranch(String branch) {
        this.currentBranch = branch;
    }

    @Override
    public BranchInfo getCurrentBranch() {
        // Reports the held name as current and published, with base status unknown and null for
        // the last argument.
        return new BranchInfo(currentBranch, true, BranchInfo.RemoteStatusEnum.PUBLISHED,
                BranchInfo.BaseStatusEnum.UNKNOWN, null);
    }

    /**
     * The admin API lists branches without commit ids.
     */
    @Override
    public String getLastCommitHash() {
        return "unknown";
    }

    @Override
    public List<BranchInfo> getLocalBranches() {
        // Local and full listings are the same admin API call here.
        return getBranches();
    }

    @Override
    public List<BranchInfo> getBranches() {
        GitRepo repo = gitRepositoryService.getDocumentationGitRepository();
        // A missing repository, or one whose enabled flag is null or false, stops the call before
        // the admin API is reached.
        if (repo == null || !Boolean.TRUE.equals(repo.getEnabled())) {
            throw new IllegalStateException("No active documentation repository configured");
        }
        return adminClient.getRepositoryBranchesWithMetadata(repo.getUrl(), repo.getToken(), currentBranch);
    }
}
