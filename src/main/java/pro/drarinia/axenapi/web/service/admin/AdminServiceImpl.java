/*
 * Serves admin data for the current authenticated request: each method takes the bearer token from
 * the current JWT through getAuthToken, passes it with its arguments to the injected AdminClient,
 * logs the result size at debug level and returns the result. Exceptions thrown by the client pass
 * through unchanged. Null file content is replaced by an empty string or an empty byte array, and
 * getActiveRepository reduces the repository list to its first enabled entry.
 */
package pro.drarinia.axenapi.web.service.admin;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.annotation.CloudProfile;
import pro.drarinia.axenapi.web.model.AdminBranchInfo;
import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;
import pro.drarinia.axenapi.web.model.AdminProjectInfo;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryProjectItem;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryRepositoryItem;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryStringItem;
import pro.drarinia.axenapi.web.model.rag.RagSearchHit;
import pro.drarinia.axenapi.web.model.rag.RagSearchRequest;
import pro.drarinia.axenapi.web.util.JwtUtil;

/**
 * High-level client-facing AdminService, reusing injected AdminClient.
 */
@Service
@Slf4j
@CloudProfile
@RequiredArgsConstructor
public class AdminServiceImpl implements AdminService {

    /**
     * All backend traffic goes through this client; the service keeps no other state, so each call
     * makes a fresh request.
     */
    private final AdminClient adminClient;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileContentRaw(UUID repositoryId, String filePath, String branch) {
        String token = getAuthToken();
        String content = adminClient.getFileContent(token, repositoryId, filePath, branch);

        // The client returns the body as is, so an empty response arrives as null; it is replaced
        // with "" so callers need no null check.
        if (content == null) {
            log.debug("Содержимое файла пустое: {}", filePath);
            return "";
        }

        log.debug("Содержимое файла получено: {} байт", content.length());
        return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getFileContentBytes(UUID repositoryId, String filePath, String branch) {
        String token = getAuthToken();
        byte[] content = adminClient.getFileContentBytes(token, repositoryId, filePath, branch);

        // Same rule for bytes: null becomes a new zero-length array.
        if (content == null) {
            log.debug("Бинарное содержимое файла пустое: {}", filePath);
            return new byte[0];
        }

        log.debug("Бинарное содержимое файла получено: {} байт", content.length);
        return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AdminBranchInfo> getRepositoryBranches(UUID repositoryId) {
        String token = getAuthToken();
        List<AdminBranchInfo> result = adminClient.getRepositoryBranches(token, repositoryId);
        // size() cannot fail on null here, because the client maps a null body to an empty list.
        log.debug("Ветки репозитория получены: {} записей", result.size());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AdminGitRepositoryInfo> getRepositories() {
        String token = getAuthToken();
        List<AdminGitRepositoryInfo> result = adminClient.getRepositories(token);
        log.debug("Репозитории пользователя получены: {} записей", result.size());
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * <p>Fetches all repositories from Admin and selects the first one with {@code enabled == true}.
     */
    @Override
    public AdminGitRepositoryInfo getActiveRepository() {
        // Fetches the full list on every call, with no caching, and keeps the backend's order.
        // Boolean.TRUE.equals treats a null enabled flag like false. Example: [A disabled, B
        // enabled, C enabled] gives B; an empty list, or one with no enabled entry, throws
        // IllegalStateException.
        String token = getAuthToken();
        return adminClient.getRepositories(token).stream()
                .filter(r -> Boolean.TRUE.equals(r.getEnabled()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "No active documentation repository configured"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AdminProjectInfo> getProjects() {
        String token = getAuthToken();
        List<AdminProjectInfo> result = adminClient.getProjects(token);
        log.debug("Проекты пользователя получены: {} записей", result.size());
        return result;
    }

    @Override
    public java.util.List<RagSearchHit> ragSearch(RagSearchRequest request) {
        String token = getAuthToken();
        // A 403 arrives as DocumentationAccessDeniedException and a 503 as
        // RagServiceUnavailableException, both thrown by the client.
        java.util.List<RagSearchHit> result = adminClient.ragSearch(token, request);
        log.debug("RAG-поиск выполнен: {} результатов", result.size());
        return result;
    }

    @Override
    public java.util.List<RagGlossaryProjectItem> ragGlossaryProjects() {
        String token = getAuthToken();
        java.util.List<RagGlossaryProjectItem> result = adminClient.ragGlossaryProjects(token);
        log.debug("RAG-глоссарий проектов: {} записей", result.size());
        return result;
    }

    @Override
    public java.util.List<RagGlossaryRepositoryItem> ragGlossaryRepositories() {
        String token = getAuthToken();
        java.util.List<RagGlossaryRepositoryItem> result = adminClient.ragGlossaryRepositories(token);
        log.debug("RAG-глоссарий репозиториев: {} записей", result.size());
        return result;
    }

    @Override
    public java.util.List<RagGlossaryStringItem> ragGlossaryBranches(UUID repositoryId) {
        String token = getAuthToken();
        // repositoryId may be null; the client then omits the query parameter.
        java.util.List<RagGlossaryStringItem> result = adminClient.ragGlossaryBranches(token, repositoryId);
        log.debug("RAG-глоссарий веток: {} записей", result.size());
        return result;
    }

    private String getAuthToken() {
        // The token is read on each call, not stored. getTokenValue is called without a null
        // check, so a null Jwt from JwtUtil.getCurrentJwt() ends in a NullPointerException.
        Jwt jwt = JwtUtil.getCurrentJwt();
        return jwt.getTokenValue();
    }
}
