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

/**
 * Read access to the documentation tree, its pages, search results and raw files.
 */
public interface DocumentationProvider {
    DocumentationPageInfo getPageInfoByContentPath(String contentPath);
    DocumentationTreeResponse getTreeByPath(String path) throws JsonProcessingException;
    DocumentationPageByUuidResponse getPageByUuid(UUID pageUuid) throws IOException;
    DocumentationTreeLevel getLevel(String path);
    boolean hasChildren(String path);
    /**
     * Paged search that also reports the total number of matches.
     */
    SearchResultWithTotal searchPagesWithTotal(String query, int offset, int limit);
    Path getBaseDir();
    byte[] getFileContent(String path);
    String getContentType(String path);
}
