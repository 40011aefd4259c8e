package pro.drarinia.axenapi.web.service.documentation;

import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;

/**
 * The repository and branch that a {@link DocumentationRepositoryContext} was resolved to.
 */
public record ResolvedDocumentationScope(AdminGitRepositoryInfo repository, String branchName) {
}
