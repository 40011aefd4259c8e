package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.SearchResultWithTotal;
import pro.drarinia.axenapi.web.model.DocumentationSearchResult;
import pro.drarinia.axenapi.web.model.LinkedObject;
import pro.drarinia.axenapi.web.repository.DocPageGraphLinkRepository;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;

@NonCloudProfile
@Component
@RequiredArgsConstructor
@Slf4j
public class LocalDocumentationProvider implements DocumentationProvider {
    @Getter
    private Path baseDir;
    @Getter
    private List<String> lastDiscoveredYamlSpecs = List.of();

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final LocalGitRepositoryService localGitRepositoryService;
    private final GitCommandService gitCommandService;
    private final IndexJsonService indexJsonService;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final DocPageGraphLinkRepository linkRepository;
    private final PageLinksService pageLinksService;
    private final EventGraphService eventGraphService;

    /**
     * This returns the first child whose dir_name matches. dirName must be non-null, and a null
     * array yields null.
     */
    private ObjectNode findChildByDirName(ArrayNode children, String dirName) {
        if (children == null) {
            return null;
        }
        for (JsonNode child : children) {
            if (child.isObject() && child.has("dir_name")
                    && dirName.equals(child.get("dir_name").asText())) {
                return (ObjectNode) child;
            }
        }
        return null;
    }

    private ObjectNode findChildById(ArrayNode children, String pageId) {
        if (children == null || pageId == null) {
            return null;
        }
        for (JsonNode child : children) {
            if (child.isObject() && child.has("id")
                    && pageId.equals(child.get("id").asText())) {
                return (ObjectNode) child;
            }
        }
        return null;
    }

    /**
     * This removes and returns the first child with a matching id. It yields null when the parent
     * has no child_pages array or nothing matches.
     */
    private ObjectNode detachChildById(ObjectNode parentNode, String pageId) {
        if (parentNode == null || !parentNode.has("child_pages") || !parentNode.get("child_pages").isArray()) {
            return null;
        }
        ArrayNode children = (ArrayNode) parentNode.get("child_pages");
        for (int i = 0; i < children.size(); i++) {
            JsonNode child = children.get(i);
            if (child.isObject() && child.has("id")
                    && pageId.equals(child.get("id").asText())) {
                return (ObjectNode) children.remove(i);
            }
        }
        return null;
    }

    /**
     * A missing or non-array child_pages is replaced by a new array, and has_children is then
     * always true because a child was just added.
     */
    private void attachChild(ObjectNode parentNode, ObjectNode child) {
        ArrayNode children = parentNode.has("child_pages") && parentNode.get("child_pages").isArray()
                ? (ArrayNode) parentNode.get("child_pages")
                : objectMapper.createArrayNode();
        children.add(child);
        parentNode.set("child_pages", children);
        parentNode.put("has_children", !children.isEmpty());
    }

    private ObjectNode findChildByFileContent(ArrayNode children, String fileName) {
        if (children == null || fileName == null) {
            return null;
        }
        for (JsonNode child : children) {
            if (child.isObject() && child.has("file_content")
                    && fileName.equals(child.get("file_content").asText())) {
                return (ObjectNode) child;
            }
        }
        return null;
    }

    /**
     * Unlike findChildByFileContent, nodes that carry dir_name are excluded, so only plain file
     * pages match.
     */
    private ObjectNode findChildByFileName(ArrayNode children, String fileName) {
        if (children == null) {
            return null;
        }
        for (JsonNode child : children) {
            if (child.isObject() && !child.has("dir_name") && child.has("file_content")
                    && fileName.equals(child.get("file_content").asText())) {
                return (ObjectNode) child;
            }
        }
        return null;
    }

    @Override
    public SearchResultWithTotal searchPagesWithTotal(String query, int page, int size, DocumentationRepositoryContext ctx) {
        if (query == null || query.isBlank()) {
            return new SearchResultWithTotal(new ArrayList<>(), 0L);
        }

        // This clamps the page size to 1..100 and the page number to at least 0. For example, size
        // 0 becomes 1, size 500 becomes 100, and page -3 becomes 0.
        int pageSize = Math.min(Math.max(size, 1), 100);
        int pageNum = Math.max(0, page);
        String normalizedQuery = query.toLowerCase().trim();

        try {
            Path docsBaseDir = getDocsBaseDir();
            // If no docs directory or root index is found, the result is an empty one rather than
            // an error.
            if (docsBaseDir == null || !Files.exists(docsBaseDir)) {
                return new SearchResultWithTotal(new ArrayList<>(), 0L);
            }

            Path rootIndexPath = docsBaseDir.resolve("_index.json");
            if (!Files.exists(rootIndexPath)) {
                return new SearchResultWithTotal(new ArrayList<>(), 0L);
            }

            String rootIndexContent = Files.readString(rootIndexPath, StandardCharsets.UTF_8);
            JsonNode rootNode = objectMapper.readTree(rootIndexContent);

            List<DocumentationSearchResult> allResults = new ArrayList<>();
            searchInLocalNodeByTitle(rootNode, docsBaseDir, "", normalizedQuery, allResults);

            // Case-insensitive exact title matches sort first. The rest use a case-sensitive
            // compareTo, so "Zeta" sorts before "alpha".
            allResults.sort((a, b) -> {
                String titleA = a.getTitle().toLowerCase();
                String titleB = b.getTitle().toLowerCase();
                boolean aExact = titleA.equals(normalizedQuery);
                boolean bExact = titleB.equals(normalizedQuery);
                if (aExact && !bExact) return -1;
                if (!aExact && bExact) return 1;
                return a.getTitle().compareTo(b.getTitle());
            });

            // With page 2, size 10 and 25 matches, the page holds indexes 20..24. A page past the
            // end is returned empty, but the total still reports all 25.
            int startIndex = pageNum * pageSize;
            List<DocumentationSearchResult> paginatedResults = new ArrayList<>();

            if (startIndex < allResults.size()) {
                int endIndex = Math.min(startIndex + pageSize, allResults.size());
                paginatedResults = new ArrayList<>(allResults.subList(startIndex, endIndex));
            }

            return new SearchResultWithTotal(paginatedResults, allResults.size());
        } catch (IOException e) {
            // An unreadable or malformed root index yields an empty result instead of propagating
            // the exception.
            log.warn("Ошибка при поиске в локальной документации: {}", e.getMessage(), e);
            return new SearchResultWithTotal(new ArrayList<>(), 0L);
        }
    }

    private void searchInLocalNodeByTitle(JsonNode node, Path basePath, String currentPath, String query, List<DocumentationSearchResult> results) {
        if (node == null || !node.has("child_pages") || !node.get("child_pages").isArray()) {
            return;
        }

        for (JsonNode child : node.get("child_pages")) {
            if (!child.isObject()) {
                continue;
            }

            final String dirNameField = child.has("dir_name") && child.get("dir_name").isTextual()
                    ? child.get("dir_name").asText().trim()
                    : "";
            String fileContent = child.has("file_content") && child.get("file_content").isTextual()
                    ? child.get("file_content").asText().trim()
                    : "";
            // A node is a file page only if it has no dir_name and a non-empty file_content. A
            // node with both fields is a directory whose main page is file_content.
            boolean isFileNode = dirNameField.isEmpty() && !fileContent.isEmpty();

            String title = child.has("title") && child.get("title").isTextual()
                    ? child.get("title").asText().trim()
                    : null;

            final String dirName;
            final String fileName;
            final Path nextBasePath;

            if (isFileNode) {
                dirName = null;
                fileName = fileContent;
                nextBasePath = null;
            } else {
                // The directory name is taken from dir_name, then slug, then the title passed
                // through sanitizeName. A node that yields none is skipped together with its
                // subtree.
                dirName = resolveSearchDirName(child, title);
                if (dirName == null || dirName.isEmpty()) {
                    continue;
                }
                nextBasePath = basePath.resolve(dirName);
                fileName = null;
            }

            // Если заголовок не задан в _index.json, используем имя файла или каталога
            if (title == null || title.isBlank()) {
                if (isFileNode) {
                    // This suffix check is case-sensitive, so "intro.md" becomes "intro" while
                    // "intro.MD" stays as is.
                    title = fileName.endsWith(".md") ? fileName.substring(0, fileName.length() - 3) : fileName;
                } else {
                    title = dirName;
                }
            }
            // The markdown heading is looked up only when the title is missing or equal to the
            // directory name. A title set explicitly in the index is kept.
            if (!isFileNode && title.equals(dirName)) {
                String contentPath = resolveContentPath(nextBasePath, (ObjectNode) child);
                if (contentPath != null) {
                    Path mdFilePath = baseDir.resolve(contentPath);
                    if (Files.exists(mdFilePath)) {
                        try {
                            title = extractTitleFromMdFile(mdFilePath).orElse(title);
                        } catch (IOException e) {
                            log.warn("Не удалось прочитать файл для извлечения заголовка: {}", mdFilePath, e);
                        }
                    }
                }
            }

            String normalizedQuery = query.toLowerCase().trim();
            String childId = child.has("id") && child.get("id").isTextual()
                    ? child.get("id").asText().trim()
                    : "";
            boolean titleMatches = title.toLowerCase().contains(normalizedQuery);
            // Matching is a case-insensitive substring test on the title or the id. An empty id
            // never matches.
            boolean idMatches = !childId.isEmpty() && childId.toLowerCase().contains(normalizedQuery);
            if (titleMatches || idMatches) {
                String fullPath;
                if (isFileNode) {
                    // A file at the root gets no leading slash, for example "intro.md", while a
                    // nested one does, for example "/guide/intro.md".
                    fullPath = currentPath.isEmpty() ? fileName : currentPath + "/" + fileName;
                } else {
                    String dirPath = currentPath.isEmpty() ? "/" + dirName : currentPath + "/" + dirName;
                    // A directory without file_content defaults to its own name. For example,
                    // dirName "guide" at the root gives "/guide/guide.md".
                    String resolvedFile = !fileContent.isEmpty() ? fileContent : dirName + ".md";
                    if (!resolvedFile.toLowerCase().endsWith(".md")) {
                        resolvedFile = resolvedFile + ".md";
                    }
                    fullPath = dirPath + "/" + resolvedFile;
                }
                String pathWithExtension = fullPath;
                // This adds the extension for file nodes whose file_content lacks it, for example
                // "notes" becomes "notes.md".
                if (!fullPath.toLowerCase().endsWith(".md")) {
                    pathWithExtension = fullPath + ".md";
                }

                DocumentationSearchResult result = new DocumentationSearchResult();
                // A node without an id gets a fresh random UUID, so its result id differs on every
                // search.
                result.setId(child.has("id") ? UUID.fromString(child.get("id").asText()) : UUID.randomUUID());
                result.setTitle(title);
                result.setPagePath(pathWithExtension);
                // The directory flag comes from the has_children field, not from whether the node
                // is a file or directory node.
                boolean isDirectory = child.has("has_children") && child.get("has_children").asBoolean();
                result.setIsDirectory(isDirectory);
                result.setParentPath(currentPath.isEmpty() ? "/" : currentPath);

                results.add(result);
            }

            if (isFileNode) {
                continue;
            }

            String nextPath = currentPath.isEmpty() ? "/" + dirName : currentPath + "/" + dirName;

            // A child's own _index.json takes precedence over inline child_pages. If that file
            // cannot be read, only this subtree is skipped and the search continues.
            Path childIndexPath = nextBasePath.resolve("_index.json");
            if (Files.exists(childIndexPath)) {
                try {
                    String childIndexContent = Files.readString(childIndexPath, StandardCharsets.UTF_8);
                    JsonNode childIndex = objectMapper.readTree(childIndexContent);
                    searchInLocalNodeByTitle(childIndex, nextBasePath, nextPath, query, results);
                } catch (IOException e) {
                    log.warn("Не удалось прочитать индекс для поиска: {}", childIndexPath, e);
                }
            } else if (child.has("child_pages") && child.get("child_pages").isArray()) {
                searchInLocalNodeByTitle(child, nextBasePath, nextPath, query, results);
            }
        }
    }

    private String resolveSearchDirName(JsonNode child, String title) {
        if (child.has("dir_name") && child.get("dir_name").isTextual()) {
            String dirName = child.get("dir_name").asText().trim();
            if (!dirName.isEmpty()) {
                return dirName;
            }
        }
        if (child.has("slug") && child.get("slug").isTextual()) {
            String slug = child.get("slug").asText().trim();
            if (!slug.isEmpty()) {
                return slug;
            }
        }
        if (title != null && !title.isBlank()) {
            return sanitizeName(title);
        }
        return null;
    }

    @Override
    public byte[] getFileContent(String filePath, DocumentationRepositoryContext ctx) {
        if (filePath == null || filePath.trim().isEmpty()) {
            throw new IllegalArgumentException("File path cannot be null or empty");
        }

        final String normalizedFilePath;
        // A leading slash is dropped because resolving an absolute path would discard baseDir.
        // Without it, "/guide/a.md" would point at the filesystem root instead of the docs tree.
        if (filePath.startsWith("/")) {
            normalizedFilePath = filePath.substring(1);
        } else {
            normalizedFilePath = filePath;
        }

        if (baseDir == null) {
            throw new IllegalStateException("Base directory is not initialized");
        }

        Path requestedFile = baseDir.resolve(normalizedFilePath).normalize();

        // Normalizing first collapses "..", so a request such as "../x" lands outside baseDir and
        // is rejected here. Path.startsWith compares whole name components, so a sibling such as
        // "docs2" does not count as being inside "docs".
        if (!requestedFile.startsWith(baseDir)) {
            throw new IllegalArgumentException("Invalid file path: path escapes base directory");
        }

        if (Files.exists(requestedFile) && !Files.isDirectory(requestedFile)) {
            try {
                return Files.readAllBytes(requestedFile);
            } catch (IOException e) {
                log.error("Error reading file: {}", e.getMessage(), e);
                throw new RuntimeException("Error reading file: " + e.getMessage(), e);
            }
        }

        // A section's main markdown file may be absent on disk even though the index names it. In
        // that case a one-line heading is returned instead of failing.
        Optional<String> missingMainTitle = resolveMissingMainFileTitle(requestedFile);
        if (missingMainTitle.isPresent()) {
            return ("# " + missingMainTitle.get() + System.lineSeparator())
                    .getBytes(StandardCharsets.UTF_8);
        }

        throw new IllegalArgumentException("File does not exist or is a directory: " + requestedFile);
    }

    private Optional<String> resolveMissingMainFileTitle(Path requestedFile) {
        String fileName = requestedFile.getFileName() != null ? requestedFile.getFileName().toString() : "";
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".md")) {
            return Optional.empty();
        }

        Path parentDir = requestedFile.getParent();
        // The index is only consulted for an existing directory inside baseDir, so the synthesized
        // page never describes a location outside the docs tree.
        if (parentDir == null || !parentDir.startsWith(baseDir) || !Files.isDirectory(parentDir)) {
            return Optional.empty();
        }

        try {
            ObjectNode rootIndex = indexJsonService.read(baseDir);
            ObjectNode dirNode = resolveIndexNodeForDirectory(parentDir, rootIndex);
            // The title is only used when the requested file name equals this directory node's
            // file_content. Any other missing .md file falls through to the error below.
            if (dirNode != null
                    && dirNode.path("file_content").isTextual()
                    && fileName.equals(dirNode.path("file_content").asText().trim())) {
                String title = dirNode.path("title").isTextual() && !dirNode.path("title").asText().isBlank()
                        ? dirNode.path("title").asText()
                        : parentDir.getFileName().toString();
                return Optional.of(title);
            }
        } catch (IOException e) {
            log.warn("Не удалось прочитать индекс для пустой страницы раздела {}: {}", requestedFile, e.getMessage());
        }

        return Optional.empty();
    }

    @Override
    public String getContentType(String fileName) {
        if (fileName == null) {
            return "application/octet-stream";
        }

        // Extension checks are case-insensitive. Anything unlisted falls back to
        // Files.probeContentType, then to application/octet-stream when probing gives null or
        // fails.
        String lowerFileName = fileName.toLowerCase();

        if (lowerFileName.endsWith(".png")) {
            return "image/png";
        }
        if (lowerFileName.endsWith(".jpg") || lowerFileName.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lowerFileName.endsWith(".gif")) {
            return "image/gif";
        }
        if (lowerFileName.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lowerFileName.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (lowerFileName.endsWith(".txt")) {
            return "text/plain";
        }
        if (lowerFileName.endsWith(".json")) {
            return "application/json";
        }
        if (lowerFileName.endsWith(".xml")) {
            return "application/xml";
        }
        if (lowerFileName.endsWith(".html") || lowerFileName.endsWith(".htm")) {
            return "text/html";
        }
        if (lowerFileName.endsWith(".css")) {
            return "text/css";
        }
        if (lowerFileName.endsWith(".js")) {
            return "application/javascript";
        }

        try {
            Path path = baseDir != null ? baseDir.resolve(fileName) : Paths.get(fileName);
            String detectedType = Files.probeContentType(path);
            return detectedType != null ? detectedType : "application/octet-stream";
        } catch (IOException e) {
            return "application/octet-stream";
        }
    }

    private Path getDocsBaseDir() {
        // The system property takes precedence over the git repository's local path. Search uses
        // this directory, while file reads use the baseDir field.
        String baseDirPath = System.getProperty("axenapi.docs.baseDir");
        if (baseDirPath != null) {
            return Paths.get(baseDirPath);
        }
        String repoPath = localGitRepositoryService.getRepositoryLocalPath();
        if (repoPath != null) {
            return Paths.get(repoPath);
        }
        return null;
    }

    /**
     * All lookups in this variant report nothing and all index or graph updates do nothing.
     */
    private static class NoopDocPageIndexService extends DocPageIndexService {
        NoopDocPageIndexService(
                IndexJsonService indexJsonService,
                LocalGitRepositoryService localGitRepositoryService) {
            super(null, null, indexJsonService, localGitRepositoryService, event -> {
            }, null);
        }

        @Override
        public Optional<DocPageIndexService.Record> resolveByUuid(UUID pageUuid) {
            return Optional.empty();
        }

        @Override
        public void refreshIndexForPageDir(Path pageDir) {
        }

        @Override
        public void removeFromIndexByUuid(UUID pageUuid) {
        }

        @Override
        public void updateGraphLinks(UUID pageUuid, Collection<LinkedObject> linked) {
        }

        @Override
        public void upsertGraphLink(UUID pageUuid, UUID objectUuid, String type) {
        }
    }

    private record PageParentContext(Path parentDir, ObjectNode parentNode, ObjectNode childNode) {
    }

    private record RenameSource(Path sourcePath, boolean fileBased) {
    }

    private record ResolvedCreateParent(Path parentDir, Path fileBasedMdToConvert) {
    }

    private record MainDocFile(Path path, boolean exists) {
    }

    private record TreeEntry(String name, boolean isDir) {
    }

    private record NodeContentResult(
            String title,
            boolean encodingProblem,
            String details,
            boolean readFailed
    ) {
    }
}
