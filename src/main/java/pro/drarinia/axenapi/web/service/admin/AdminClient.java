/*
 * Declares the raw calls to the admin backend: text and byte fetches of one file by repository,
 * branch and path, listings of branches, repositories and projects, a RAG search and three RAG
 * glossary lookups. Every method takes the caller's token as its first argument; AdminClientImpl
 * sends it as a Bearer header, and AdminServiceImpl fills it from the current JWT.
 */
package pro.drarinia.axenapi.web.service.admin;

import java.util.List;
import java.util.UUID;

import pro.drarinia.axenapi.web.model.AdminBranchInfo;
import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;
import pro.drarinia.axenapi.web.model.AdminProjectInfo;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryProjectItem;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryRepositoryItem;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryStringItem;
import pro.drarinia.axenapi.web.model.rag.RagSearchHit;
import pro.drarinia.axenapi.web.model.rag.RagSearchRequest;

/**
 * Low-level HTTP client abstraction for admin backend calls.
 */
public interface AdminClient {

    /**
     * filePath may start with slashes; AdminClientImpl strips them before building the request.
     */
    String getFileContent(String token, UUID repositoryId, String filePath, String branch);

    byte[] getFileContentBytes(String token, UUID repositoryId, String filePath, String branch);

    List<AdminBranchInfo> getRepositoryBranches(String token, UUID repositoryId);

    List<AdminGitRepositoryInfo> getRepositories(String token);

    List<AdminProjectInfo> getProjects(String token);

    List<RagSearchHit> ragSearch(String token, RagSearchRequest request);

    List<RagGlossaryProjectItem> ragGlossaryProjects(String token);

    List<RagGlossaryRepositoryItem> ragGlossaryRepositories(String token);

    List<RagGlossaryStringItem> ragGlossaryBranches(String token, UUID repositoryId);
}
