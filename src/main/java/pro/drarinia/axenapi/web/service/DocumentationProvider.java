/*
 * Nine abstract read operations form the contract. Seven default overloads add a repository
 * context argument, and getBaseDir and getContentType have no such overload.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import pro.drarinia.axenapi.web.entity.SearchResultWithTotal;
import pro.drarinia.axenapi.web.model.DocumentationPageByUuidResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.DocumentationTreeResponse;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;

/**
 * Read access to the documentation tree, its pages, search results and raw files.
 * <p>
 * The forms with a {@link DocumentationRepositoryContext} read the same as the plain forms unless
 * an implementation overrides them.
 */
public interface DocumentationProvider {
    DocumentationPageInfo getPageInfoByContentPath(String contentPath);
    DocumentationTreeResponse getTreeByPath(String path) throws JsonProcessingException;
    DocumentationPageByUuidResponse getPageByUuid(UUID pageUuid) throws IOException;
    DocumentationTreeLevel getLevel(String path);
    boolean hasChildren(String path);
    /**
     * Takes an offset and a limit; the context overload names them page and size but passes them
     * on in the same positions, so callers of either form supply the same values.
     */
    SearchResultWithTotal searchPagesWithTotal(String query, int offset, int limit);
    /**
     * With no context overload, this interface offers one base directory whatever repository a
     * caller has in mind.
     */
    Path getBaseDir();
    byte[] getFileContent(String path);
    String getContentType(String path);

    /**
     * An implementation serving several repositories must override each context overload it needs;
     * any left as default quietly reads from whatever its plain form reads.
     */
    default DocumentationPageInfo getPageInfoByContentPath(String contentPath, DocumentationRepositoryContext ctx) {
        return getPageInfoByContentPath(contentPath);
    }

    default DocumentationTreeResponse getTreeByPath(String path, DocumentationRepositoryContext ctx)
            throws JsonProcessingException {
        return getTreeByPath(path);
    }

    /**
     * Keeps the IOException of the plain form, so an I/O failure while reading a page reaches the
     * caller.
     */
    default DocumentationPageByUuidResponse getPageByUuid(UUID pageUuid, DocumentationRepositoryContext ctx)
            throws IOException {
        return getPageByUuid(pageUuid);
    }

    default DocumentationTreeLevel getLevel(String path, DocumentationRepositoryContext ctx) {
        return getLevel(path);
    }

    default boolean hasChildren(String path, DocumentationRepositoryContext ctx) {
        return hasChildren(path);
    }

    default SearchResultWithTotal searchPagesWithTotal(String query, int page, int size, DocumentationRepositoryContext ctx) {
        return searchPagesWithTotal(query, page, size);
    }

    default byte[] getFileContent(String path, DocumentationRepositoryContext ctx) {
        return getFileContent(path);
    }
}
