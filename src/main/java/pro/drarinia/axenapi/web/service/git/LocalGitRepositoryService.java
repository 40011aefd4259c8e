/*
 * Finds the enabled documentation repository record and derives from it what Git work needs: the
 * local work tree, the remote URL, credentials, the default branch and a cached GitLab client.
 * Every getter queries the table again through active(), so changes to the record take effect on
 * the next call. A caller typically runs ensureRepositoryExists first, then opens the clone with
 * getClonedLocalGit or getLocalGitRepository and closes it itself. getRepositoryUrl,
 * getRepositoryLocalPath and getLocalCredentialsProvider check the per-thread overrides before the
 * stored record, and most other methods reach the record through those three.
 */
package pro.drarinia.axenapi.web.service.git;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.FileUtils;
import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.Project;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.GitRepoAuthType;
import pro.drarinia.axenapi.web.entity.GitRepoType;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.repository.GitRepository;

/**
 * The active documentation repository (table gitrepo: type DOCUMENTATION, enabled) on this machine:
 * its settings, its local clone and the GitLab project behind its URL. With no such repository
 * (e.g. in the cloud profile) the getters answer null or false.
 *
 * <p>The URL and credentials overrides hold for the calling thread only, until cleared with null;
 * while a URL override is set, the clone lives in a directory of its own under java.io.tmpdir, so
 * the documentation clone is left alone.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LocalGitRepositoryService {

    /**
     * The refs/remotes/origin/ prefix of remote-tracking refs, used by getDefaultBranch.
     */
    private static final String ORIGIN_REFS = Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/";

    private final GitRepository gitRepository;

    /**
     * The service is one shared bean, so overrides apply per thread. A value stays on that thread
     * until it is set back to null.
     */
    private final ThreadLocal<String> repositoryUrlOverride = new ThreadLocal<>();
    private final ThreadLocal<CredentialsProvider> credentialsProviderOverride = new ThreadLocal<>();
    /**
     * The cached client and the host-and-token key it was built for. Both are read and replaced
     * only inside the synchronized getGitLabApi.
     */
    private GitLabApi gitLabApi;
    private String gitLabApiKey;

    /**
     * Returns the first enabled DOCUMENTATION record, or null when there is none. Each getter
     * calls it again.
     */
    private GitRepo active() {
        return gitRepository.findFirstByTypeAndEnabled(GitRepoType.DOCUMENTATION, true);
    }

    public String getDocumentationRepositoryId() {
        GitRepo repo = active();
        return repo == null ? null : repo.getId();
    }

    public String getRepositoryLocalPath() {
        String override = repositoryUrlOverride.get();
        if (override != null) {
            // With a URL override, the clone goes to the system temp folder under axenapi-import
            // and is named by the URL's humanish name, so a URL ending in group/docs.git gives
            // docs.
            return Path.of(System.getProperty("java.io.tmpdir"), "axenapi-import", uri(override).getHumanishName()).toString();
        }
        GitRepo repo = active();
        // A blank stored path counts as none, which makes workTree fall back to the humanish name.
        return repo == null || StringUtils.isBlank(repo.getLocalPath()) ? null : repo.getLocalPath();
    }

    public String getRepositoryUrl() {
        String override = repositoryUrlOverride.get();
        if (override != null) {
            return override;
        }
        GitRepo repo = active();
        return repo == null ? null : repo.getUrl();
    }

    public void setRepositoryUrlOverride(String url) {
        // Null or blank clears the override; any other value is trimmed.
        repositoryUrlOverride.set(StringUtils.isBlank(url) ? null : url.trim());
    }

    public void setLocalCredentialsProviderOverride(CredentialsProvider credentialsProvider) {
        credentialsProviderOverride.set(credentialsProvider);
    }

    /**
     * The override while one is set (no stored credentials go to an overriding URL); else TOKEN
     * gives the token as password, LOGIN gives login and password; else empty.
     */
    public Optional<CredentialsProvider> getLocalCredentialsProvider() {
        CredentialsProvider override = credentialsProviderOverride.get();
        // A URL override without a credentials override yields empty, so the stored credentials
        // are never sent to another URL.
        if (override != null || repositoryUrlOverride.get() != null) {
            return Optional.ofNullable(override);
        }
        GitRepo repo = active();
        if (repo == null || repo.getAuthType() == null) {
            return Optional.empty();
        }
        // TOKEN sends oauth2 as the user name with the token as password. Any other auth type uses
        // login and password. Null values become empty strings.
        return Optional.of(repo.getAuthType() == GitRepoAuthType.TOKEN
                ? new UsernamePasswordCredentialsProvider("oauth2", StringUtils.defaultString(repo.getToken()))
                : new UsernamePasswordCredentialsProvider(StringUtils.defaultString(repo.getLogin()),
                        StringUtils.defaultString(repo.getPassword())));
    }

    /**
     * The configured local path, or where a clone without one lands (the URL's humanish name under
     * the working directory, as JGit chooses).
     */
    private File workTree() {
        // Tries the override path, then the stored path, then the humanish name relative to the
        // process working directory. Returns null when there is no URL either.
        String localPath = getRepositoryLocalPath();
        if (localPath != null) {
            return new File(localPath);
        }
        String url = getRepositoryUrl();
        return StringUtils.isBlank(url) ? null : new File(uri(url).getHumanishName());
    }

    public boolean isRepositoryExists() {
        File workTree = workTree();
        // Looks for a .git folder inside the work tree, so a bare repository at that path does not
        // count.
        return workTree != null && RepositoryCache.FileKey.isGitRepository(new File(workTree, Constants.DOT_GIT), FS.DETECTED);
    }

    /**
     * The local clone exists and its origin is the repository's URL (a trailing "/" or ".git"
     * ignored).
     */
    public boolean isActiveRepositoryClonedAndMatches() {
        if (!isRepositoryExists()) {
            return false;
        }
        // The handle is opened only to read origin's URL and is closed at the end of the block.
        try (Repository repo = getLocalGitRepository()) {
            String origin = repo.getConfig().getString("remote", Constants.DEFAULT_REMOTE_NAME, "url");
            return origin != null && sameUrl(origin, getRepositoryUrl());
        }
    }

    private static boolean sameUrl(String a, String b) {
        // The trailing slash is removed before .git, so docs.git/ and docs compare equal. A null
        // URL never matches.
        return b != null && StringUtils.removeEnd(StringUtils.removeEnd(a.trim(), "/"), ".git")
                .equals(StringUtils.removeEnd(StringUtils.removeEnd(b.trim(), "/"), ".git"));
    }

    /**
     * A new handle on the local clone for each call; the caller closes it.
     */
    public Git getClonedLocalGit() {
        // Fails with IllegalStateException both when nothing is configured and when the folder
        // holds no repository.
        File workTree = workTree();
        if (workTree == null) {
            throw new IllegalStateException("Active documentation repository is not configured");
        }
        try {
            return Git.open(workTree);
        } catch (IOException e) {
            throw new IllegalStateException("Local documentation repository not found at " + workTree + ": " + e.getMessage(), e);
        }
    }

    public Repository getLocalGitRepository() {
        // The Git wrapper is not kept, so closing the returned Repository is the caller's job.
        return getClonedLocalGit().getRepository();
    }

    public Repository getLocalGitRepository(Path localPath) {
        try {
            // Opens any folder, independent of the active record and of the overrides.
            return Git.open(localPath.toFile()).getRepository();
        } catch (IOException e) {
            throw new IllegalStateException("Git repository not found at " + localPath + ": " + e.getMessage(), e);
        }
    }

    public String getDefaultBranch() {
        // Opens and closes its own handle.
        try (Git git = getClonedLocalGit()) {
            return getDefaultBranch(git);
        }
    }

    /**
     * The branch origin/HEAD points to; else the first of main, master, develop that exists locally
     * or on origin; else "main".
     */
    public String getDefaultBranch(Git git) {
        Repository repo = git.getRepository();
        try {
            Ref head = repo.exactRef(ORIGIN_REFS + Constants.HEAD);
            // Used only when origin/HEAD is symbolic and points into origin's refs: a target of
            // refs/remotes/origin/develop gives develop.
            if (head != null && head.isSymbolic() && head.getTarget().getName().startsWith(ORIGIN_REFS)) {
                return head.getTarget().getName().substring(ORIGIN_REFS.length());
            }
            for (String branch : List.of("main", "master", "develop")) {
                // A local branch and a remote-tracking branch both count.
                if (repo.exactRef(Constants.R_HEADS + branch) != null || repo.exactRef(ORIGIN_REFS + branch) != null) {
                    return branch;
                }
            }
        } catch (IOException e) {
            // A read error is logged and the method falls through to main.
            log.warn("Failed to determine the default branch: {}", e.getMessage());
        }
        return "main";
    }

    public void deleteLocalRepository() throws IOException {
        File workTree = workTree();
        if (workTree != null) {
            log.info("Deleting local repository at {}", workTree.getAbsolutePath());
            // Deletes recursively and tolerates a missing folder, so deleting twice does not fail.
            FileUtils.delete(workTree, FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
        }
    }

    /**
     * Deletes the local clone and clones every branch of the repository again.
     *
     * @return the absolute folder of the clone
     */
    public String recloneRepository() throws IOException {
        String url = getRepositoryUrl();
        File workTree = workTree();
        if (url == null || workTree == null) {
            throw new IOException("No active documentation repository configured");
        }
        // Credentials are checked before deleting, so missing credentials leave the existing clone
        // in place.
        CredentialsProvider credentials = getLocalCredentialsProvider()
                .orElseThrow(() -> new BadRequestException(AppCodeMessageKey.ERROR_GIT_NO_CREDENTIALS));
        // From here on the old clone is gone, and a failed clone below leaves no clone at all.
        deleteLocalRepository();
        log.info("Cloning '{}' into '{}' (all branches)", url, workTree.getAbsolutePath());
        // The handle returned by the clone is closed at once; callers reopen the clone through
        // getClonedLocalGit.
        try (Git ignored = Git.cloneRepository()
                .setURI(url)
                .setDirectory(workTree)
                .setCredentialsProvider(credentials)
                .setCloneAllBranches(true)
                .call()) {
            log.info("Documentation repository cloned into {}", workTree.getAbsolutePath());
            return workTree.toPath().toAbsolutePath().normalize().toString();
        } catch (GitAPIException e) {
            throw new IOException("Failed to clone " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * Clones the repository when there is no matching local clone.
     *
     * @throws BadRequestException REPOSITORY_NOT_CLONED when none is configured or the clone fails
     */
    public void ensureRepositoryExists() {
        // A matching clone is reused without fetching.
        if (isActiveRepositoryClonedAndMatches()) {
            return;
        }
        if (getRepositoryUrl() == null) {
            throw new BadRequestException(AppCodeMessageKey.REPOSITORY_NOT_CLONED);
        }
        try {
            recloneRepository();
        } catch (IOException | RuntimeException e) {
            log.warn("Documentation repository is not available: {}", e.getMessage());
            throw new BadRequestException(AppCodeMessageKey.REPOSITORY_NOT_CLONED);
        }
    }

    /**
     * GitLab at the scheme, host and port of the repository URL (https for ssh URLs), with the
     * repository's token.
     */
    public synchronized GitLabApi getGitLabApi() throws GitLabApiException {
        // Synchronized because the cached client and its key are shared between threads.
        URIish uri = uri(getRepositoryUrl());
        if (uri.getHost() == null) {
            throw new GitLabApiException("Repository URL names no GitLab host: " + getRepositoryUrl());
        }
        // Only http and https keep their scheme and port. Any other URL, such as an ssh or
        // scp-style URL, gets https on the default port.
        boolean web = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        String hostUrl = (web ? uri.getScheme() : "https") + "://" + uri.getHost()
                + (web && uri.getPort() > 0 ? ":" + uri.getPort() : "");
        GitRepo repo = active();
        String token = repo == null ? null : repo.getToken();
        // A change of host or token changes the key. The old client is then closed and a new one
        // built; otherwise the cached client is returned.
        String key = hostUrl + "\n" + token;
        if (!key.equals(gitLabApiKey)) {
            if (gitLabApi != null) {
                gitLabApi.close();
            }
            gitLabApi = new GitLabApi(hostUrl, token);
            gitLabApiKey = key;
        }
        return gitLabApi;
    }

    /**
     * The project whose path is the repository URL's path without ".git", e.g. "group/docs".
     */
    public Project getGitLabApiProject() throws GitLabApiException {
        // Leading and trailing slashes and a final .git are removed, so /group/docs.git gives
        // group/docs.
        String path = StringUtils.removeEnd(StringUtils.strip(uri(getRepositoryUrl()).getPath(), "/"), ".git");
        return getGitLabApi().getProjectApi().getProject(path);
    }

    private static URIish uri(String url) {
        // A blank URL means no repository is configured and raises IllegalStateException. Text
        // that URIish cannot parse raises IllegalArgumentException.
        if (StringUtils.isBlank(url)) {
            throw new IllegalStateException("Active documentation repository is not configured");
        }
        try {
            return new URIish(url.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Not a git repository URL: " + url, e);
        }
    }
}
