/*
 * Calls an admin service over HTTP for repository data: tree listings, raw file content, branch
 * lists and a user's repositories. Every repository call builds a fresh WebClient that carries the
 * caller's GitLab token in an X-GitLab-Token header and blocks for the reply, so callers get plain
 * values, not reactive types. Branch calls page through the endpoint in pages of 100 and map each
 * GitLabBranch to a BranchInfo. getUserRepositories uses a separate shared client without the
 * token header. The bean exists only under the cloud profile.
 */
package pro.drarinia.axenapi.web.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

import pro.drarinia.axenapi.web.config.AppProperties;
import pro.drarinia.axenapi.web.entity.GitLabTreeEntry;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.model.BranchInfo;
import pro.drarinia.axenapi.web.model.GitLabBranch;

@Component
@Profile("cloud")
@RequiredArgsConstructor
public class AdminApiClient {

    /**
     * Cloned on every call, never configured directly, so one user's token header is not added to
     * the injected builder.
     */
    private final WebClient.Builder webClientBuilder;
    private final AppProperties appProperties;
    /**
     * Built by WebClientConfig against the admin base URL; only getUserRepositories uses it.
     */
    private final WebClient adminServiceWebClient;

    /**
     * clone() matters because defaultHeader and baseUrl change the builder in place, and without
     * it tokens would pile up on the injected builder.
     */
    private WebClient getWebClient(String gitLabToken) {
        return webClientBuilder.clone()
            .defaultHeader("X-GitLab-Token", gitLabToken)
            .baseUrl(appProperties.admin().baseUrl())
            .build();
    }

    /**
     * A null recursive is sent as false, and a null path leaves the query parameter out rather
     * than sending an empty one; HTTP errors are thrown from block() as
     * WebClientResponseException.
     */
    public List<GitLabTreeEntry> getRepositoryTree(String repositoryUrl, String gitLabToken, String ref, String path, Boolean recursive) {
        return getWebClient(gitLabToken)
            .get()
            .uri(uriBuilder -> uriBuilder
                .path("/repository/tree")
                .queryParam("repositoryUrl", repositoryUrl)
                .queryParam("ref", ref)
                .queryParamIfPresent("path", Optional.ofNullable(path))
                .queryParam("recursive", recursive != null ? recursive : false)
                .build())
            .retrieve()
            .bodyToFlux(GitLabTreeEntry.class)
            .collectList()
            .block();
    }

    public String getFileContentRaw(String repositoryUrl, String gitLabToken, String filePath, String ref) {
        // Leading slashes are stripped, so "//docs/api.yaml" becomes "docs/api.yaml" before it
        // fills the {filePath} path variable.
        if (filePath != null) filePath = filePath.replaceAll("^/+", "");

        // The lambda below needs an effectively final variable, and filePath may have been
        // reassigned above.
        String finalFilePath = filePath;
        return getWebClient(gitLabToken)
            .get()
            .uri(uriBuilder -> uriBuilder
                .path("/repository/files/{filePath}/raw")
                .queryParam("repositoryUrl", repositoryUrl)
                .queryParam("ref", ref)
                .build(Map.of("filePath", finalFilePath)))
            .retrieve()
            .bodyToMono(String.class)
            // A missing file answers null, which the callers take for "not found".
            .onErrorResume(WebClientResponseException.NotFound.class, e -> Mono.empty())
            .block();
    }

    /**
     * Page size is capped at 100 and defaults to 100, and page defaults to 1; for example perPage
     * 250 sends 100 and perPage 20 sends 20.
     */
    public List<BranchInfo> getRepositoryBranches(String repositoryUrl, String gitLabToken, Integer perPage, Integer page) {
        List<GitLabBranch> gitLabBranches = getWebClient(gitLabToken)
            .get()
            .uri(uriBuilder -> uriBuilder
                .path("/repository/branches")
                .queryParam("repositoryUrl", repositoryUrl)
                .queryParam("perPage", perPage != null ? Math.min(perPage, 100) : 100)
                .queryParam("page", page != null ? page : 1)
                .build())
            .retrieve()
            .bodyToFlux(GitLabBranch.class)
            .collectList()
            .block();

        if (gitLabBranches == null) {
            return new ArrayList<>();
        }

        List<BranchInfo> branchInfos = new ArrayList<>();
        for (GitLabBranch gitLabBranch : gitLabBranches) {
            BranchInfo branchInfo = convertToBranchInfo(gitLabBranch);
            branchInfos.add(branchInfo);
        }

        return branchInfos;
    }

    /**
     * Keeps asking for the next page while a page comes back exactly full; 230 branches take three
     * requests (100, 100, 30), while exactly 200 need a third request that returns none.
     */
    public List<BranchInfo> getAllRepositoryBranches(String repositoryUrl, String gitLabToken) {
        List<BranchInfo> allBranches = new ArrayList<>();
        int page = 1;
        int perPage = 100;
        List<BranchInfo> pageBranches;

        do {
            pageBranches = getRepositoryBranches(repositoryUrl, gitLabToken, perPage, page);
            allBranches.addAll(pageBranches);
            page++;
        } while (pageBranches != null && pageBranches.size() == perPage);

        return allBranches;
    }

    /**
     * getBaseBranch fetches the full branch list again on its own, so the branch endpoint is paged
     * through twice for each call.
     */
    public List<BranchInfo> getRepositoryBranchesWithMetadata(String repositoryUrl, String gitLabToken, String currentBranch) {
        List<GitLabBranch> gitLabBranches = getAllGitLabBranches(repositoryUrl, gitLabToken);
        String baseBranch = getBaseBranch(repositoryUrl, gitLabToken);
        return convertToBranchInfoWithMetadata(gitLabBranches, currentBranch, baseBranch);
    }

    private List<GitLabBranch> getAllGitLabBranches(String repositoryUrl, String gitLabToken) {
        List<GitLabBranch> allBranches = new ArrayList<>();
        int page = 1;
        int perPage = 100;
        List<GitLabBranch> pageBranches;

        do {
            // Copied for the URI lambda, which can capture only effectively final locals while
            // page changes each pass.
            final int finalPage = page;
            pageBranches = getWebClient(gitLabToken)
                .get()
                .uri(uriBuilder -> uriBuilder
                    .path("/repository/branches")
                    .queryParam("repositoryUrl", repositoryUrl)
                    .queryParam("perPage", perPage)
                    .queryParam("page", finalPage)
                    .build())
                .retrieve()
                .bodyToFlux(GitLabBranch.class)
                .collectList()
                .block();

            if (pageBranches != null) {
                allBranches.addAll(pageBranches);
            }
            page++;
        } while (pageBranches != null && pageBranches.size() == perPage);

        return allBranches;
    }


    /**
     * Returns the first of "main" or "develop" in the order the service lists branches, so when
     * both exist the one listed earlier wins.
     */
    private String getBaseBranch(String repositoryUrl, String gitLabToken) {
        List<GitLabBranch> branches = getAllGitLabBranches(repositoryUrl, gitLabToken);
        for (GitLabBranch branch : branches) {
            if ("main".equals(branch.getName()) || "develop".equals(branch.getName())) {
                return branch.getName();
            }
        }
        return "main"; // default fallback
    }

    /**
     * Statuses are fixed here, with current false, REMOTE and UNKNOWN; lastCommit stays unset when
     * the commit or its date is missing.
     */
    private BranchInfo convertToBranchInfo(GitLabBranch gitLabBranch) {
        BranchInfo branchInfo = new BranchInfo();
        branchInfo.setName(gitLabBranch.getName());
        branchInfo.setCurrent(false);
        branchInfo.setRemoteStatus(BranchInfo.RemoteStatusEnum.REMOTE);
        branchInfo.setBaseStatus(BranchInfo.BaseStatusEnum.UNKNOWN);

        if (gitLabBranch.getCommit() != null && gitLabBranch.getCommit().getCommittedDate() != null) {
            try {
                java.time.OffsetDateTime committedDate = gitLabBranch.getCommit().getCommittedDate();
                // Moving to an Instant writes the time in UTC with a trailing Z, so 10:00+03:00
                // turns into 07:00Z.
                java.time.Instant instant = committedDate.toInstant();
                branchInfo.setLastCommit(instant.toString());
            } catch (Exception e) {
                branchInfo.setLastCommit(null);
            }
        }

        return branchInfo;
    }

    /**
     * A branch is current only when its non-null name equals currentBranch, so a null
     * currentBranch marks none; every entry gets PUBLISHED and ACTUAL.
     */
    private List<BranchInfo> convertToBranchInfoWithMetadata(List<GitLabBranch> gitLabBranches, String currentBranch, String baseBranch) {
        List<BranchInfo> result = new ArrayList<>();
        for (GitLabBranch gitLabBranch : gitLabBranches) {
            BranchInfo branchInfo = new BranchInfo();
            branchInfo.setName(gitLabBranch.getName());
            branchInfo.setCurrent(gitLabBranch.getName() != null && gitLabBranch.getName().equals(currentBranch));
            branchInfo.setRemoteStatus(BranchInfo.RemoteStatusEnum.PUBLISHED);
            branchInfo.setBaseStatus(BranchInfo.BaseStatusEnum.ACTUAL);
            if (gitLabBranch.getCommit() != null && gitLabBranch.getCommit().getCommittedDate() != null) {
                try {
                    java.time.OffsetDateTime committedDate = gitLabBranch.getCommit().getCommittedDate();
                    java.time.Instant instant = committedDate.toInstant();
                    branchInfo.setLastCommit(instant.toString());
                } catch (Exception e) {
                    branchInfo.setLastCommit(null);
                }
            }
            result.add(branchInfo);
        }
        return result;
    }

    public List<GitRepo> getUserRepositories(String userId) {
        // Blank or null IDs are rejected before any request is made.
        if (userId == null || userId.isBlank()) {
            throw new IllegalArgumentException("User ID is required");
        }
        
        return adminServiceWebClient.get()
            .uri(appProperties.admin().baseUrl() + "/api/v1/user/{userId}/repositories", userId)
            .retrieve()
            .bodyToFlux(GitRepo.class)
            .collectList()
            .blockOptional()
            .orElse(new ArrayList<>());
    }
}
