/*
 * Under the local profile, passes checkout and repository info straight to GitCommandService.
 * Unlike the cloud provider, it adds no branch check, cache invalidation or exception translation
 * here.
 */
package pro.drarinia.axenapi.web.service.git;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.model.GitRepositoryInfo;

@Component
@Profile("local")
@RequiredArgsConstructor
@Slf4j
public class LocalGitCommandServiceProvider implements GitCommandServiceProvider {

    private final GitCommandService gitCommandService;

    @Override
    public void checkoutBranch(String branchName) {
        gitCommandService.checkout(branchName);
    }

    @Override
    public GitRepositoryInfo getRepositoryInfo(UUID repositoryId) {
        return gitCommandService.getRepositoryInfo(repositoryId);
    }
}
