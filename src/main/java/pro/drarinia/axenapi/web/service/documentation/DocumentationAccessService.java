/*
 * Contract for turning a requested documentation context into a permitted scope.
 */
package pro.drarinia.axenapi.web.service.documentation;

/**
 * Resolves the documentation repository and branch that a caller may read, or refuses access.
 */
public interface DocumentationAccessService {

    ResolvedDocumentationScope resolve(DocumentationRepositoryContext context);
}
