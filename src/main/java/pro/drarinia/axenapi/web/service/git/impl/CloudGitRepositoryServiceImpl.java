/*
 * Supplies git repository lookups, active only under the "cloud" profile, by asking the admin API
 * client for a user's repositories rather than keeping them locally. The user-id methods validate
 * the id and fetch the list. The no-argument variants take the id from the current JWT's subject
 * and delegate to them.
 */
package pro.drarinia.axenapi.web.service.git.impl;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.client.AdminApiClient;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.model.ActivationResultDto;
import pro.drarinia.axenapi.web.model.GitRepoDto;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;
import pro.drarinia.axenapi.web.util.JwtUtil;

@Slf4j
@Component
@RequiredArgsConstructor
@Profile("cloud")
public class CloudGitRepositoryServiceImpl implements GitRepositoryService {

    /**
     * Final, so it is injected through the Lombok-generated constructor.
     */
    private final AdminApiClient adminApiClient;


    public List<GitRepo> getList(String userId) {
        // Null or blank ids such as "  " are rejected before any remote call.
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("User ID is required");
        }

        log.debug("Fetching repositories for user: {}", userId);
        return adminApiClient.getUserRepositories(userId);
    }

    public GitRepo getDocumentationGitRepository(String userId) {
        // Returns the first repository in list order whose enabled flag is exactly TRUE. A null
        // flag counts as disabled, and the result is null when none qualify.
        return getList(userId).stream()
                .filter(r -> Boolean.TRUE.equals(r.getEnabled()))
                .findFirst()
                .orElse(null);
    }

    /**
     * The calling user's, who is the subject of the request's token.
     */
    @Override
    public GitRepo getDocumentationGitRepository() {
        return getDocumentationGitRepository(JwtUtil.getCurrentJwt().getSubject());
    }

    @Override
    public List<GitRepo> getList() {
        // A blank subject fails here with IllegalArgumentException from getList(String).
        return getList(JwtUtil.getCurrentJwt().getSubject());
    }

    @Override
    public GitRepo getById(String id) {
        return null;
    }

    @Override
    public void delete(String id) {

    }

    @Override
    public GitRepo put(String id, GitRepoDto gitRepoDto) {
        return null;
    }

    @Override
    public GitRepo create(GitRepoDto gitRepoDto) {
        return null;
    }

    @Override
    public ActivationResultDto changeActivation(String id, boolean activate) {
        return null;
    }

    @Override
    public void updateLocalPath(String id, String localPath) {

    }

    @Override
    public GitRepo changeActivationAndSync(String id, boolean activate) {
        return null;
    }
}
