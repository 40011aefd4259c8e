/*
 * Branch checkout and repository info, each supplied by a profile-specific provider.
 */
package pro.drarinia.axenapi.web.service.git;

import java.util.UUID;

import pro.drarinia.axenapi.web.model.GitRepositoryInfo;

public interface GitCommandServiceProvider {
    void checkoutBranch(String branchName);

    GitRepositoryInfo getRepositoryInfo(UUID repositoryId);
}
