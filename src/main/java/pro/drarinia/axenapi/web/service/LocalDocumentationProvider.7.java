package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphBuildService;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphChange;

@Slf4j
@Component
@NonCloudProfile
@RequiredArgsConstructor
public class LocalDocumentationProvider implements DocumentationProvider {

    private Path baseDir;

    private final IndexJsonService indexJsonService;

    @Autowired(required = false)
    private LinkGraphBuildService linkGraphBuildService;


    /**
     * Matches by path suffix, searching depth-first in document order, and returns the first id
     * found. Nodes without both file_content and id are only descended into.
     */
    private String findPageIdByContentFile(JsonNode node, String relativeMdPath) {
        if (node == null || !node.isObject()) return null;

        if (node.has("file_content") && node.has("id")) {
            if (relativeMdPath.endsWith(node.get("file_content").asText())) {
                return node.get("id").asText();
            }
        }

        if (node.has("child_pages") && node.get("child_pages").isArray()) {
            for (JsonNode child : node.get("child_pages")) {
                String found = findPageIdByContentFile(child, relativeMdPath);
                if (found != null) return found;
            }
        }
        return null;
    }
    /**
     * The link graph service is optional. Its failures are logged and swallowed so that the
     * caller's file operation still succeeds.
     */
    private void notifyLinkGraph(LinkGraphChange change) {
        if (linkGraphBuildService == null || baseDir == null || change == null) {
            return;
        }
        try {
            linkGraphBuildService.rebuildIncremental(baseDir, List.of(change));
        } catch (Exception e) {
            log.warn("Инкрементальное обновление графа не удалось: {}", e.getMessage());
        }
    }

    /**
     * Детерминированно находит путь к странице.
     * Порядок: прямой путь (для каталога — сначала .md рядом с ним), путь с добавленным .md,
     * канонический путь через _index.json.
     */
    private Path resolveDocumentationPath(String relativePath, ObjectNode rootIndex) {
        // Leading slashes are stripped so resolve() treats the path as relative to baseDir. Each
        // candidate must still lie under baseDir after normalization, so ".." segments cannot
        // leave the repository.
        String relPath = stripLeadingSlashes(relativePath);
        Path direct = baseDir.resolve(relPath).normalize();
        if (direct.startsWith(baseDir) && Files.exists(direct)) {
            // A directory with no index entry can sit next to the page's .md file. The loose .md
            // is preferred because it holds the page content.
            if (Files.isDirectory(direct)) {
                Path looseMd = resolveLooseMarkdownOverOrphanDirectory(direct, relPath, rootIndex);
                if (looseMd != null) {
                    return looseMd;
                }
            }
            return direct;
        }

        if (!relPath.endsWith(".md")) {
            Path withMd = baseDir.resolve(relPath + ".md").normalize();
            if (withMd.startsWith(baseDir) && Files.isRegularFile(withMd)) {
                return withMd;
            }
        }

        Path viaIndex = resolvePathViaIndex(relPath, rootIndex);
        if (viaIndex != null && viaIndex.startsWith(baseDir) && Files.exists(viaIndex)) {
            return viaIndex;
        }

        return null;
    }

    /**
     * Если путь указывает на каталог, а узел индекса ссылается на файл (file_content),
     * ищет этот .md-файл рядом с каталогом, в родительской папке.
     */
    private Path resolveLooseMarkdownOverOrphanDirectory(Path directoryPath, String relativePath, ObjectNode rootIndex) {
        // Backslashes are normalized so the index walk also works with Windows separators. When
        // the directory is baseDir itself, segments is empty and the requested path is used as the
        // identifier.
        String dirRel = baseDir.relativize(directoryPath).toString().replace("\\", "/");
        String[] segments = dirRel.isEmpty() ? new String[0] : dirRel.split("/");
        String lastSegment = segments.length == 0 ? relativePath : segments[segments.length - 1];
        ObjectNode node = findNodeByPath(rootIndex, segments);
        if (node == null) {
            node = findChildInTreeByIdentifier(rootIndex, lastSegment);
        }
        if (node == null || !node.has("file_content") || !node.get("file_content").isTextual()) {
            return null;
        }
        String fileContent = node.get("file_content").asText().trim();
        if (fileContent.isEmpty()) {
            return null;
        }
        Path parentDir = directoryPath.getParent();
        if (parentDir == null) {
            return null;
        }
        // The file is looked up beside the directory, in its parent, not inside it.
        Path looseMd = parentDir.resolve(fileContent).normalize();
        if (Files.isRegularFile(looseMd)) {
            return looseMd;
        }
        return null;
    }

    /**
     * Обходит _index.json по родительской части пути и на последнем шаге сопоставляет
     * запрошенный идентификатор с child_pages (в нескольких представлениях).
     */
    private Path resolvePathViaIndex(String targetParentRelativePath, ObjectNode rootIndex) {
        // Example: "guide/intro.md" gives parent "guide" and segment "intro.md". A trailing slash
        // leaves an empty segment, and the method returns null.
        String relPath = targetParentRelativePath.replace("\\", "/");
        int slashIdx = relPath.lastIndexOf('/');
        String parentRel = slashIdx < 0 ? "" : relPath.substring(0, slashIdx);
        String lastSegment = slashIdx < 0 ? relPath : relPath.substring(slashIdx + 1);
        if (lastSegment.isEmpty()) {
            return null;
        }

        String[] parentSegments = parentRel.isEmpty() ? new String[0] : parentRel.split("/");
        ObjectNode parentNode = findNodeByPath(rootIndex, parentSegments);
        if (parentNode == null || !parentNode.has("child_pages") || !parentNode.get("child_pages").isArray()) {
            return null;
        }

        Path parentDir = slashIdx < 0 ? baseDir : baseDir.resolve(parentRel).normalize();
        ArrayNode children = (ArrayNode) parentNode.get("child_pages");
        // The first child that both matches and exists on disk wins. Matching children with no
        // file or directory are skipped.
        for (JsonNode child : children) {
            if (!child.isObject() || !matchesPageIdentifier(lastSegment, (ObjectNode) child)) {
                continue;
            }
            Path resolved = resolvePhysicalPathForChild(parentDir, (ObjectNode) child);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * All comparisons ignore case. Example: segment "Intro.md" matches a title "intro", a dir_name
     * "intro", or a file_content "intro.md".
     */
    private boolean matchesPageIdentifier(String identifier, ObjectNode child) {
        String segment = identifier.trim();
        if (segment.isEmpty()) {
            return false;
        }
        String segmentWithoutMd = segment.endsWith(".md") ? segment.substring(0, segment.length() - 3) : segment;
        if (child.has("title") && child.get("title").isTextual()) {
            String title = child.get("title").asText().trim();
            if (textEquals(segment, title)
                    || textEquals(segmentWithoutMd, title)
                    || textEquals(segment, sanitizeName(title))
                    || textEquals(segmentWithoutMd, sanitizeName(title))
                    || textEquals(segment, title + ".md")) {
                return true;
            }
        }
        if (child.has("dir_name") && child.get("dir_name").isTextual()) {
            String dirName = child.get("dir_name").asText().trim();
            if (!dirName.isEmpty()
                    && (textEquals(segment, dirName) || textEquals(segmentWithoutMd, dirName))) {
                return true;
            }
        }
        if (child.has("file_content") && child.get("file_content").isTextual()) {
            String fileContent = child.get("file_content").asText().trim();
            if (textEquals(segment, fileContent)) {
                return true;
            }
            String stem = fileContent.endsWith(".md") ? fileContent.substring(0, fileContent.length() - 3) : fileContent;
            if (textEquals(segment, stem) || textEquals(segmentWithoutMd, stem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe; a null on either side never matches.
     */
    private boolean textEquals(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /**
     * Reuse is allowed only when the directory is a sibling of the source file. It may contain
     * only the page file, _index.json, _page_links.json and subdirectories. Any other entry, or an
     * I/O error, rejects reuse.
     */
    private boolean canReuseTargetDirectoryForFileConversion(Path targetDir, Path sourceMdFile, String mdFileName) {
        if (!Files.isDirectory(targetDir) || !Files.isRegularFile(sourceMdFile)) {
            return false;
        }
        if (!targetDir.getParent().equals(sourceMdFile.getParent())) {
            return false;
        }
        try (Stream<Path> stream = Files.list(targetDir)) {
            for (Path entry : stream.toList()) {
                if (Files.isRegularFile(entry)) {
                    if (!isAllowedFileInReusedPageDirectory(entry.getFileName().toString(), mdFileName)) {
                        return false;
                    }
                } else if (!Files.isDirectory(entry)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            log.warn("Не удалось проверить каталог цели для повторного move: {}", targetDir, e);
            return false;
        }
    }

    private boolean canReuseSourcePageDirectory(Path targetPageDir, Path sourcePagePath, String pageFileName, ObjectNode sourceNode) {
        if (!Files.isDirectory(targetPageDir) || !Files.isRegularFile(sourcePagePath) || sourceNode == null) {
            return false;
        }
        // Without a file_content in the index, the given page file name is expected.
        String fileContent = sourceNode.has("file_content") && sourceNode.get("file_content").isTextual()
                ? sourceNode.get("file_content").asText().trim()
                : pageFileName;
        if (!textEquals(sourcePagePath.getFileName().toString(), fileContent)) {
            return false;
        }
        String dirName = sourceNode.has("dir_name") && sourceNode.get("dir_name").isTextual()
                ? sourceNode.get("dir_name").asText().trim()
                : "";
        // An empty dir_name places no constraint on the directory name.
        if (!dirName.isEmpty() && !textEquals(targetPageDir.getFileName().toString(), dirName)) {
            return false;
        }
        try (Stream<Path> stream = Files.list(targetPageDir)) {
            for (Path entry : stream.toList()) {
                if (Files.isRegularFile(entry)) {
                    if (!isAllowedFileInReusedPageDirectory(entry.getFileName().toString(), fileContent)) {
                        return false;
                    }
                } else if (!Files.isDirectory(entry)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            log.warn("Не удалось проверить каталог источника для повторного move: {}", targetPageDir, e);
            return false;
        }
    }

    private boolean canReuseDirectoryPageForMove(Path targetPageDir, Path sourcePageDir, ObjectNode sourceNode) {
        if (!Files.isDirectory(targetPageDir) || !Files.isDirectory(sourcePageDir)) {
            return false;
        }
        // The same directory can always be reused, whatever the index says.
        if (targetPageDir.normalize().equals(sourcePageDir.normalize())) {
            return true;
        }
        if (sourceNode == null) {
            return false;
        }
        String dirName = sourcePageDir.getFileName().toString();
        if (sourceNode.has("dir_name") && sourceNode.get("dir_name").isTextual()) {
            String dirNameFromIndex = sourceNode.get("dir_name").asText().trim();
            if (!dirNameFromIndex.isEmpty()) {
                dirName = dirNameFromIndex;
            }
        }
        if (!textEquals(targetPageDir.getFileName().toString(), dirName)) {
            return false;
        }
        try (Stream<Path> stream = Files.list(targetPageDir)) {
            for (Path entry : stream.toList()) {
                if (Files.isRegularFile(entry)) {
                    String fileContent = sourceNode != null && sourceNode.has("file_content")
                            && sourceNode.get("file_content").isTextual()
                            ? sourceNode.get("file_content").asText().trim()
                            : "";
                    // Without a file_content in the index, any regular file in the directory is
                    // accepted.
                    if (!fileContent.isEmpty() && !isAllowedFileInReusedPageDirectory(entry.getFileName().toString(), fileContent)) {
                        return false;
                    }
                } else if (!Files.isDirectory(entry)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            log.warn("Не удалось проверить orphan-каталог для directory-based move: {}", targetPageDir, e);
            return false;
        }
    }

    /**
     * Case-insensitive, so "_Index.JSON" also counts as allowed.
     */
    private boolean isAllowedFileInReusedPageDirectory(String fileName, String mdFileName) {
        return textEquals(fileName, mdFileName)
                || textEquals(fileName, "_index.json")
                || textEquals(fileName, "_page_links.json");
    }

    /**
     * The old parent's child list is searched first. The whole tree is searched only as a
     * fallback, for when the index and the disk disagree.
     */
    private ObjectNode findSourceChildNode(ObjectNode rootIndex, String pageId, Path oldParentDir) {
        String oldParentRel = baseDir.relativize(oldParentDir).toString().replace("\\", "/");
        String[] oldSegments = oldParentRel.isEmpty() ? new String[0] : oldParentRel.split("/");
        ObjectNode oldParentNode = findNodeByPath(rootIndex, oldSegments);
        if (oldParentNode != null && oldParentNode.has("child_pages")) {
            ObjectNode child = findChildById((ArrayNode) oldParentNode.get("child_pages"), pageId);
            if (child != null) {
                return child;
            }
        }
        return findChildInTreeById(rootIndex, pageId);
    }

    /**
     * The root node itself can match. The search is depth-first and returns the first node with
     * this id.
     */
    private ObjectNode findChildInTreeById(ObjectNode root, String pageId) {
        if (root.has("id") && pageId.equals(root.get("id").asText())) {
            return root;
        }
        if (!root.has("child_pages") || !root.get("child_pages").isArray()) {
            return null;
        }
        for (JsonNode child : root.get("child_pages")) {
            if (!child.isObject()) {
                continue;
            }
            ObjectNode childObj = (ObjectNode) child;
            if (childObj.has("id") && pageId.equals(childObj.get("id").asText())) {
                return childObj;
            }
            ObjectNode nested = findChildInTreeById(childObj, pageId);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /**
     * Precedence is the index dir_name, then the sanitized file stem for file-based pages, then
     * the name unchanged. Example: "My Page.md" becomes "My Page".
     */
    private String resolvePageDirName(boolean isFileBased, String pageFileName, ObjectNode sourceChildNode) {
        if (sourceChildNode != null && sourceChildNode.has("dir_name") && sourceChildNode.get("dir_name").isTextual()) {
            String dirName = sourceChildNode.get("dir_name").asText().trim();
            if (!dirName.isEmpty()) {
                return dirName;
            }
        }
        if (isFileBased) {
            return sanitizeName(pageFileName.endsWith(".md")
                    ? pageFileName.substring(0, pageFileName.length() - 3)
                    : pageFileName);
        }
        return pageFileName;
    }

    /**
     * Refuses any path outside baseDir after normalization. The walk is not atomic: the first
     * failed delete stops it and leaves the tree partly removed, and that IOException is rethrown
     * to the caller.
     */
    private void deleteDirectoryRecursively(Path dir) throws IOException {
        if (dir == null || !dir.normalize().startsWith(baseDir) || !Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Deepest entries first, so directories are empty when they are deleted
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    // Files.deleteIfExists throws a checked exception, which a lambda cannot
                    // throw. It is wrapped here and unwrapped below, so callers still see the
                    // original IOException.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * A page's file takes precedence over its directory when both are recorded.
     */
    private Path resolvePhysicalPathForChild(Path parentDir, ObjectNode child) {
        String fileContent = child.has("file_content") && child.get("file_content").isTextual()
                ? child.get("file_content").asText().trim() : "";
        String dirName = child.has("dir_name") && child.get("dir_name").isTextual()
                ? child.get("dir_name").asText().trim() : "";

        if (!fileContent.isEmpty()) {
            Path filePath = parentDir.resolve(fileContent).normalize();
            if (Files.isRegularFile(filePath)) {
                return filePath;
            }
        }
        if (!dirName.isEmpty()) {
            Path dirPath = resolveChildDirectory(parentDir, dirName);
            if (dirPath != null) {
                return dirPath;
            }
        }
        return null;
    }


    /**
     * Resolves a page id from the index in the parent directory. The root directory has no parent
     * and is rejected.
     */
    private String extractPageId(Path pageDir) throws IOException {
        Path parentDir = pageDir.getParent();
        if (parentDir == null) {
            throw new IllegalArgumentException("Корневая страница не поддерживается");
        }

        ObjectNode parentIndex = indexJsonService.read(parentDir);
        String name = pageDir.getFileName().toString();


        // If the name matches the parent index's own file_content, the parent's id is returned.
        // This can be null when the parent has no id; pageIdFromDir turns that into not-found.
        if (parentIndex.has("file_content") && !parentIndex.get("file_content").isNull()) {
            if (name.equals(parentIndex.get("file_content").asText())) {
                return parentIndex.has("id") ? parentIndex.get("id").asText() : null;
            }
        }

        // Lookup order is dir_name, then file_content, then file name; the first hit wins.
        ObjectNode child = findChildByDirName((ArrayNode) parentIndex.get("child_pages"), name);
        if (child == null) {
            child = findChildByFileContent((ArrayNode) parentIndex.get("child_pages"), name);
        }
        if (child == null) {
            child = findChildByFileName((ArrayNode) parentIndex.get("child_pages"), name);
        }

        if (child != null && child.has("id")) {
            return child.get("id").asText();
        }

        throw new PageNotFoundException(
                AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                Map.of("0", pageDir.toString())
        );
    }


    @Override
    public boolean hasChildren(String relativeDirPath, DocumentationRepositoryContext ctx) {
        // Only subdirectories count as children; .md files in the directory do not. A missing
        // directory, a path outside baseDir, or an I/O error gives false.
        Path dir = baseDir.resolve(stripLeadingSlashes(relativeDirPath)).normalize();
        if (!dir.startsWith(baseDir)) {
            return false;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.anyMatch(p -> Files.isDirectory(p));
        } catch (IOException e) {
            return false;
        }
    }

    private void validatePath(String path) {
        // Any ".." substring is rejected, including names such as "a..b".
        if (path == null || path.isBlank() || path.contains("..")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", String.valueOf(path)));
        }
    }

    /**
     * Replaces characters that are illegal in Windows file names and strips trailing dots and
     * spaces. Example: " a/b: c. " becomes "a_b_ c". A null name gives "unnamed".
     */
    private String sanitizeName(String name) {
        if (name == null) return "unnamed";
        String s = name.trim();
        s = s.replaceAll("[\\\\/:*?\"<>|]", "_");
        s = s.replaceAll("[. ]+$", "");
        // A name that ends up empty gets a random suffix, so two calls with the same blank title
        // return different names.
        if (s.isEmpty()) s = "page_" + UUID.randomUUID().toString().substring(0, 8);
        return s;
    }

    /**
     * Searches from the root index and throws PageNotFoundException rather than returning null.
     */
    public Path findPageDirById(UUID pageId) throws IOException {
        ObjectNode root = indexJsonService.read(baseDir);
        Path found = findPathByPageId(root, baseDir, pageId.toString());
        if (found == null) {
            throw new PageNotFoundException(
                    AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                    Map.of("0", pageId.toString())
            );
        }
        return found;
    }

    /**
     * Checks every direct child before descending, so a shallower match beats a deeper one. The
     * walk only descends into children that have a dir_name.
     */
    private Path findPathByPageId(ObjectNode node, Path currentPath, String targetId) throws IOException {
        if (!node.has("child_pages") || !node.get("child_pages").isArray()) {
            return null;
        }
        for (JsonNode child : node.get("child_pages")) {
            if (child.isObject() && child.has("id") && targetId.equals(child.get("id").asText())) {
                Path physical = resolvePhysicalPathForChild(currentPath, (ObjectNode) child);
                if (physical != null) {
                    return physical;
                }
                // If nothing exists on disk, the expected path is still returned, built from
                // dir_name or else file_content. It may not exist.
                String dirName = child.has("dir_name") ? child.get("dir_name").asText() : child.get("file_content").asText();
                return currentPath.resolve(dirName);
            }
        }
        for (JsonNode child : node.get("child_pages")) {
            if (child.isObject() && child.has("dir_name")) {
                String dirName = child.get("dir_name").asText();
                Path childPath = currentPath.resolve(dirName);
                Path found = findPathByPageId((ObjectNode) child, childPath, targetId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    public void ensureReadyForGraphLinking() {
        ensureRepositoryReady();
    }

    public UUID getPageUuidFromDirectory(Path pageDir) throws IOException {
        return pageIdFromDir(pageDir);
    }

    private UUID pageIdFromDir(Path pageDir) throws IOException {
        String id = extractPageId(pageDir);
        if (id == null || id.isBlank()) {
            throw new PageNotFoundException(
                    AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                    Map.of("0", pageDir.toString())
            );
        }
        // A malformed id string makes UUID.fromString throw IllegalArgumentException, not
        // PageNotFoundException.
        return UUID.fromString(id);
    }

}
