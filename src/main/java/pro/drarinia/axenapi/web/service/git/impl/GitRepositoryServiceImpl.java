/*
 * Manages repository records through the GitRepository store. create and put validate the DTO
 * against the stored rows, map it, trim the URL and switch off the other documentation
 * repositories before writing; activation uses the same switch-off step. Local paths are checked
 * for uniqueness on create, put and updateLocalPath. changeActivationAndSync adds a reclone
 * through the local repository service when the enabled documentation clone is absent or does not
 * match.
 */
package pro.drarinia.axenapi.web.service.git.impl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.transport.URIish;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.GitRepoType;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.git.GitRepositoryException;
import pro.drarinia.axenapi.web.mapper.GitRepoMapper;
import pro.drarinia.axenapi.web.model.ActivationResultDto;
import pro.drarinia.axenapi.web.model.GitRepoDto;
import pro.drarinia.axenapi.web.repository.GitRepository;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;

/**
 * Repositories registered in the local table gitrepo. At most one DOCUMENTATION repository is
 * enabled: enabling one disables the others.
 */
@Slf4j
@Service
@NonCloudProfile
@RequiredArgsConstructor
public class GitRepositoryServiceImpl implements GitRepositoryService {

    /**
     * Checked only when URIish reports a scheme. Scp-like URLs such as git@host:repo.git have no
     * scheme and are judged by their host instead.
     */
    private static final Set<String> URL_SCHEMES = Set.of("http", "https", "ssh", "git", "file");

    private final GitRepository gitRepository;
    private final GitRepoMapper gitRepoMapper;
    private final LocalGitRepositoryService localGitRepositoryService;

    @Override
    public GitRepo getDocumentationGitRepository() {
        return gitRepository.findFirstByTypeAndEnabled(GitRepoType.DOCUMENTATION, true);
    }

    @Override
    public List<GitRepo> getList() {
        return gitRepository.findAll();
    }

    @Override
    public GitRepo getById(String id) {
        return gitRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(AppCodeMessageKey.REPOSITORY_NOT_FOUND, id));
    }

    @Override
    public void delete(String id) {
        // Called only so that an unknown id throws NotFoundException before the delete.
        getById(id);
        gitRepository.deleteById(id);
    }

    @Override
    public GitRepo put(String id, GitRepoDto dto) {
        GitRepo repo = getById(id);
        // Validation runs before the mapper overwrites the entity, so current.getUrl() is still
        // the stored URL when duplicates are checked.
        validate(dto, repo);
        gitRepoMapper.fillEntity(dto, repo);
        // Stored trimmed, the same form validate checked for uniqueness.
        repo.setUrl(dto.getUrl().trim());
        // Runs before the update, so this row's own enabled value is written after the bulk
        // switch-off.
        disableOtherDocumentationRepositories(repo);
        return gitRepository.update(repo);
    }

    @Override
    public GitRepo create(GitRepoDto dto) {
        validate(dto, null);
        GitRepo repo = gitRepoMapper.toGitRepo(dto);
        repo.setUrl(dto.getUrl().trim());
        disableOtherDocumentationRepositories(repo);
        return gitRepository.save(repo);
    }

    private void disableOtherDocumentationRepositories(GitRepo repo) {
        // Only an enabled DOCUMENTATION repository triggers the bulk switch-off; disabling one, or
        // saving another type, changes no other rows.
        if (Boolean.TRUE.equals(repo.getEnabled()) && repo.getType() == GitRepoType.DOCUMENTATION) {
            gitRepository.updateEnabledByType(GitRepoType.DOCUMENTATION, false);
        }
    }

    /**
     * The URL must be a git URL (http, https, ssh, git, file or scp-like) that no other repository
     * has; a local path, when given, must be unique too. {@code current} is the repository being
     * edited, null for a new one.
     */
    private void validate(GitRepoDto dto, GitRepo current) {
        String url = dto.getUrl() == null ? "" : dto.getUrl().trim();
        if (!isGitUrl(url)) {
            throw new GitRepositoryException("Repository URL is not a valid URL: " + url);
        }
        // A match is allowed only when it is the edited repository's own stored URL; for a new
        // repository any match fails.
        if (gitRepository.existsByUrl(url) && (current == null || !url.equals(current.getUrl()))) {
            throw new GitRepositoryException("Repository with this URL already exists: " + url);
        }
        checkLocalPathFree(dto.getLocalPath(), current);
    }

    private void checkLocalPathFree(String localPath, GitRepo current) {
        // Blank paths skip the check, so any number of repositories may leave it empty.
        if (StringUtils.isNotBlank(localPath) && gitRepository.existsByLocalPath(localPath)
                && (current == null || !localPath.equals(current.getLocalPath()))) {
            throw new GitRepositoryException("local_path must be unique: " + localPath);
        }
    }

    private static boolean isGitUrl(String url) {
        if (url.isEmpty()) {
            return false;
        }
        try {
            URIish uri = new URIish(url);
            return uri.getScheme() != null ? URL_SCHEMES.contains(uri.getScheme()) : uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @Override
    public ActivationResultDto changeActivation(String id, boolean toEnabled) {
        GitRepo repo = activate(id, toEnabled);
        return new ActivationResultDto().id(repo.getId()).enabled(repo.getEnabled());
    }

    @Override
    public void updateLocalPath(String id, String localPath) {
        GitRepo repo = getById(id);
        // Passing the repository itself lets it keep its own path; a path held by another
        // repository throws.
        checkLocalPathFree(localPath, repo);
        repo.setLocalPath(localPath);
        gitRepository.update(repo);
    }

    /**
     * Enabling a documentation repository disables the other ones.
     */
    private GitRepo activate(String id, boolean toEnabled) {
        GitRepo repo = getById(id);
        // Set on the entity first, so disableOtherDocumentationRepositories sees the requested
        // value.
        repo.setEnabled(toEnabled);
        disableOtherDocumentationRepositories(repo);
        // Runs after the bulk switch-off, which also disabled this row, so the requested value is
        // what stays stored.
        gitRepository.updateEnabled(id, toEnabled);
        return repo;
    }

    /**
     * As changeActivation, then an enabled documentation repository is cloned unless a matching
     * clone is already there.
     */
    @Override
    public GitRepo changeActivationAndSync(String id, boolean toEnabled) {
        GitRepo repo = activate(id, toEnabled);
        // Disabling never syncs, and neither does enabling a repository of another type.
        if (toEnabled && repo.getType() == GitRepoType.DOCUMENTATION
                && !localGitRepositoryService.isActiveRepositoryClonedAndMatches()) {
            try {
                localGitRepositoryService.recloneRepository();
            } catch (IOException | RuntimeException e) {
                log.warn("Repository {} enabled, but its clone failed: {}", id, e.getMessage());
            }
        }
        return repo;
    }
}
