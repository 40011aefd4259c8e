/*
 * Holds the requested repository id, project id and branch exactly as given, without validation.
 * of and empty are plain factories, and resolve uses empty in place of a null context.
 */
package pro.drarinia.axenapi.web.service.documentation;

import java.util.UUID;

/**
 * The repository, project and branch a documentation call asks for; a null part means the active
 * one.
 */
public record DocumentationRepositoryContext(UUID repositoryId, UUID projectId, String branch) {

    public static DocumentationRepositoryContext of(UUID repositoryId, UUID projectId, String branch) {
        return new DocumentationRepositoryContext(repositoryId, projectId, branch);
    }

    public static DocumentationRepositoryContext empty() {
        return new DocumentationRepositoryContext(null, null, null);
    }
}
