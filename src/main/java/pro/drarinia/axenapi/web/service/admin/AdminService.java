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
 * High-level service for accessing the admin backend on behalf of the client.
 */
public interface AdminService {

    /**
     * Each call is made with the JWT of the current request. In AdminServiceImpl an empty body
     * comes back as "" or an empty array, never null.
     */
    String getFileContentRaw(UUID repositoryId, String filePath, String branch);

    byte[] getFileContentBytes(UUID repositoryId, String filePath, String branch);

    List<AdminBranchInfo> getRepositoryBranches(UUID repositoryId);

    List<AdminGitRepositoryInfo> getRepositories();

    /**
     * Returns the first enabled documentation repository.
     * Throws {@link IllegalStateException} if there is no active repository in Admin.
     */
    AdminGitRepositoryInfo getActiveRepository();

    List<AdminProjectInfo> getProjects();

    List<RagSearchHit> ragSearch(RagSearchRequest request);

    List<RagGlossaryProjectItem> ragGlossaryProjects();

    List<RagGlossaryRepositoryItem> ragGlossaryRepositories();

    /**
     * repositoryId may be null, in which case the request carries no repository filter.
     */
    List<RagGlossaryStringItem> ragGlossaryBranches(UUID repositoryId);
}
