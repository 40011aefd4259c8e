package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.eclipse.jgit.ignore.IgnoreNode;
import org.eclipse.jgit.lib.Repository;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.DocumentationTreeResponse;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;

@Slf4j
@Component
@NonCloudProfile
public class LocalDocumentationProvider implements DocumentationProvider {

    /**
     * Not final; each public entry point calls ensureRepositoryReady before reading it.
     */
    private Path baseDir;
    private final IndexJsonService indexJsonService;

    /** Результат подготовки главного md-файла директории: путь и существует ли файл на диске. */
    private record MainDocFile(Path path, boolean exists) {
    }

    /** Результат подготовки узла: отображаемое имя, флаги и результат для содержимого. */
    private record NodeContentResult(
            String title,
            boolean encodingProblem,
            String details,
            boolean readFailed
    ) {
    }

    @Override
    public DocumentationTreeResponse getTreeByPath(String pagePath, DocumentationRepositoryContext ctx) {
        ensureRepositoryReady();
        if (pagePath != null && !pagePath.isBlank()) {
            String normalized = stripLeadingSlashes(pagePath);
            // Rejects any ".." substring, not just whole segments, so names like "a..b.md" are
            // refused too. Only .md pages are addressable here.
            if (normalized.contains("..") || !normalized.endsWith(".md")) {
                throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", "Path must end with .md"));
            }
            // Путь без "/" — файл в корне: проверяем его по index.json и возвращаем дерево от root
            int lastSlash = normalized.lastIndexOf('/');
            // A root-level page is either the root's own main file (root file_content) or a root
            // child matched by file name. Any other root file is reported as not found.
            if (lastSlash < 0) {
                try {
                    ObjectNode rootIndex = indexJsonService.read(baseDir);
                    boolean isRootMainFile = rootIndex.has("file_content") && !rootIndex.get("file_content").isNull()
                            && normalized.equals(rootIndex.get("file_content").asText());
                    // The root main file gets a root level that also lists the root itself, unlike
                    // a plain root child.
                    if (isRootMainFile) {
                        return new DocumentationTreeResponse(List.of(buildLevelWithRootSelf(baseDir, rootIndex)));
                    }
                    JsonNode childPages = rootIndex.get("child_pages");
                    if (childPages == null || !childPages.isArray()) {
                        throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", pagePath));
                    }
                    ObjectNode fileNode = findChildByFileName((ArrayNode) childPages, normalized);
                    if (fileNode == null) {
                        throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", pagePath));
                    }
                    return new DocumentationTreeResponse(List.of(buildLevel(baseDir)));
                } catch (IOException e) {
                    throw new RuntimeException("Ошибка при построении дерева", e);
                }
            }
            // Путь с директориями: проходим логический путь по index.json уровень за уровнем, собирая уровни дерева
            String logicalPath = normalized.substring(0, lastSlash);
            String[] segments = logicalPath.split("/");
            try {
                ObjectNode current = indexJsonService.read(baseDir);
                Path currentDir = baseDir;
                List<DocumentationTreeLevel> levels = new ArrayList<>();
                levels.add(buildLevel(currentDir));
                for (String segment : segments) {
                    JsonNode childPages = current.get("child_pages");
                    if (childPages == null || !childPages.isArray()) {
                        throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", pagePath));
                    }
                    ObjectNode childNode = findChildByDirName((ArrayNode) childPages, segment);
                    if (childNode == null) {
                        throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", pagePath));
                    }
                    // Each segment must match an index child by dir name and also exist on disk as
                    // a directory. Otherwise the page is reported as not found.
                    currentDir = currentDir.resolve(segment);
                    if (!Files.exists(currentDir) || !Files.isDirectory(currentDir)) {
                        throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", "Directory not found: " + currentDir));
                    }
                    levels.add(buildLevel(currentDir));
                    // The walk moves down only after the level is built, so the next segment is
                    // looked up in this child's child_pages.
                    current = childNode;
                }
                return new DocumentationTreeResponse(levels);
            } catch (IOException e) {
                throw new RuntimeException("Ошибка при построении дерева", e);
            }
        }
        // A null or blank path yields only the root level.
        return new DocumentationTreeResponse(List.of(buildLevel(baseDir)));
    }

    @Override
    public DocumentationTreeLevel getLevel(String levelPath, DocumentationRepositoryContext ctx) {
        ensureRepositoryReady();
        try {
            // The root index is read once per call and shared by directory resolution and level
            // building.
            ObjectNode rootIndex = indexJsonService.read(baseDir);
            Path dir;
            if (levelPath != null && !levelPath.isBlank()) {
                dir = resolveLevelDirectory(levelPath, rootIndex);
                if (dir == null) {
                    throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", levelPath));
                }
            } else {
                dir = baseDir;
            }
            return buildLevel(dir, rootIndex);
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при чтении уровня документации", e);
        }
    }

    /**
     * Resolves a level path to a directory: directly under baseDir when it has an index node,
     * otherwise via the index.json tree.
     */
    private Path resolveLevelDirectory(String levelPath, ObjectNode rootIndex) {
        String norm = stripLeadingSlashes(levelPath);
        validatePath(norm);

        // normalize() followed by startsWith keeps the direct candidate inside baseDir. A
        // directory without a matching index node still goes through the index lookup.
        Path direct = baseDir.resolve(norm).normalize();
        if (direct.startsWith(baseDir)
                && Files.isDirectory(direct)
                && resolveIndexNodeForDirectory(direct, rootIndex) != null) {
            return direct;
        }

        return resolveLevelDirectoryViaIndex(norm, rootIndex);
    }

    private ObjectNode resolveIndexNodeForDirectory(Path dir, ObjectNode rootIndex) {
        // The root directory always maps to the root index node itself.
        if (baseDir.equals(dir.normalize())) {
            return rootIndex;
        }

        // Backslashes become "/" so paths built with Windows separators split into the same
        // segments as index paths.
        String rel = baseDir.relativize(dir).toString().replace("\\", "/");
        if (rel.isEmpty() || ".".equals(rel)) {
            return rootIndex;
        }

        ObjectNode byPath = findNodeByPath(rootIndex, rel.split("/"));
        if (byPath != null) {
            return byPath;
        }

        // Used when index names differ from disk names, for example by letter case. It compares
        // real directories instead of names.
        return findIndexNodeByPhysicalDirectory(rootIndex, baseDir, dir);
    }

    /**
     * Depth-first, first match wins. It descends only into children whose directory exists on
     * disk.
     */
    private ObjectNode findIndexNodeByPhysicalDirectory(ObjectNode parentNode, Path parentDir, Path targetDir) {
        if (!parentNode.has("child_pages") || !parentNode.get("child_pages").isArray()) {
            return null;
        }
        for (JsonNode child : parentNode.get("child_pages")) {
            if (!child.isObject()) {
                continue;
            }
            ObjectNode childObj = (ObjectNode) child;
            Path childDir = resolvePhysicalDirectoryForIndexNode(parentDir, childObj);
            if (childDir != null && isSameDirectory(childDir, targetDir)) {
                return childObj;
            }
            if (childDir != null && Files.isDirectory(childDir)) {
                ObjectNode nested = findIndexNodeByPhysicalDirectory(childObj, childDir, targetDir);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    private Path resolvePhysicalDirectoryForIndexNode(Path parentDir, ObjectNode node) {
        // dir_name is tried first, then the stem of file_content. For example, "Guide.md" is
        // looked up as directory "Guide".
        String dirName = node.has("dir_name") && node.get("dir_name").isTextual()
                ? node.get("dir_name").asText().trim()
                : "";
        if (!dirName.isEmpty()) {
            Path byDirName = resolveChildDirectory(parentDir, dirName);
            if (byDirName != null) {
                return byDirName;
            }
        }
        if (node.has("file_content") && node.get("file_content").isTextual()) {
            String fileContent = node.get("file_content").asText().trim();
            String stem = fileContent.endsWith(".md")
                    ? fileContent.substring(0, fileContent.length() - 3)
                    : fileContent;
            Path byStem = resolveChildDirectory(parentDir, stem);
            if (byStem != null) {
                return byStem;
            }
        }
        return null;
    }

    private Path findPhysicalDirectoryForIndexNode(ObjectNode rootIndex, ObjectNode targetNode) {
        return findPhysicalDirectoryForIndexNode(rootIndex, baseDir, targetNode);
    }

    private Path findPhysicalDirectoryForIndexNode(ObjectNode parentNode, Path parentDir, ObjectNode targetNode) {
        if (!parentNode.has("child_pages") || !parentNode.get("child_pages").isArray()) {
            return null;
        }
        for (JsonNode child : parentNode.get("child_pages")) {
            if (!child.isObject()) {
                continue;
            }
            ObjectNode childObj = (ObjectNode) child;
            // The search stops at the first matching node. It returns null when that node has no
            // directory on disk, even if a later node would resolve.
            if (isSameIndexNode(childObj, targetNode)) {
                return resolvePhysicalDirectoryForIndexNode(parentDir, childObj);
            }
            Path childDir = resolvePhysicalDirectoryForIndexNode(parentDir, childObj);
            if (childDir != null && Files.isDirectory(childDir)) {
                Path found = findPhysicalDirectoryForIndexNode(childObj, childDir, targetNode);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ObjectNode findChildInTreeByIdentifier(ObjectNode root, String identifier) {
        if (!root.has("child_pages") || !root.get("child_pages").isArray()) {
            return null;
        }
        for (JsonNode child : root.get("child_pages")) {
            if (!child.isObject()) {
                continue;
            }
            ObjectNode childObj = (ObjectNode) child;
            if (matchesPageIdentifier(identifier, childObj)) {
                return childObj;
            }
            // Unlike the physical search, this recursion enters every child whether or not it
            // exists on disk.
            ObjectNode nested = findChildInTreeByIdentifier(childObj, identifier);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    private boolean isSameIndexNode(ObjectNode a, ObjectNode b) {
        if (a == b) {
            return true;
        }
        // Ids are compared as text, so numeric 5 and "5" are equal. Nodes without an id match only
        // themselves.
        return a.has("id") && b.has("id") && a.get("id").asText().equals(b.get("id").asText());
    }

    private boolean isSameDirectory(Path a, Path b) {
        if (a == null || b == null) {
            return false;
        }
        try {
            // isSameFile fails when either path is missing; the fallback then compares normalized
            // strings ignoring case.
            return Files.isSameFile(a.normalize(), b.normalize());
        } catch (IOException e) {
            return a.normalize().toString().equalsIgnoreCase(b.normalize().toString());
        }
    }

    private Path resolveChildDirectory(Path parentDir, String dirName) {
        // An exact name wins. Otherwise the first case-insensitive match is returned; with several
        // such matches, which one comes first depends on the listing order. An unreadable parent
        // yields null.
        Path exact = parentDir.resolve(dirName).normalize();
        if (Files.isDirectory(exact)) {
            return exact;
        }
        try (var stream = Files.list(parentDir)) {
            return stream.filter(Files::isDirectory)
                    .filter(p -> p.getFileName().toString().equalsIgnoreCase(dirName))
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    private Path resolveLevelDirectoryViaIndex(String relativePath, ObjectNode rootIndex) {
        // Адресация через index.json + физическая файловая система
        Path resolved = resolvePathViaIndex(relativePath, rootIndex);
        if (resolved != null) {
            if (Files.isDirectory(resolved)) {
                return resolved;
            }
            // A file path resolves to the sibling directory named after its stem, e.g.
            // "docs/Guide.md" to "docs/Guide".
            if (Files.isRegularFile(resolved)) {
                Path parent = resolved.getParent();
                if (parent != null) {
                    Path dirCandidate = resolveChildDirectory(
                            parent,
                            resolved.getFileName().toString().endsWith(".md")
                                    ? resolved.getFileName().toString().substring(0, resolved.getFileName().toString().length() - 3)
                                    : resolved.getFileName().toString()
                    );
                    if (dirCandidate != null) {
                        return dirCandidate;
                    }
                }
            }
        }

        // Fallback: поиск узла по идентификатору во всём дереве
        ObjectNode node = findChildInTreeByIdentifier(rootIndex, relativePath);
        if (node != null) {
            Path physicalDir = findPhysicalDirectoryForIndexNode(rootIndex, node);
            if (physicalDir != null && Files.isDirectory(physicalDir)) {
                return physicalDir;
            }
        }

        // Fallback для пути вида "parent/main-file-stem": directory находится через logical parent.
        Path viaMainFileStem = resolveDirectoryWhenPathEndsWithMainFileStem(relativePath, rootIndex);
        if (viaMainFileStem != null) {
            return viaMainFileStem;
        }

        return null;
    }

    private Path resolveDirectoryWhenPathEndsWithMainFileStem(String relativePath, ObjectNode rootIndex) {
        int slashIdx = relativePath.lastIndexOf('/');
        // Needs a non-empty parent part; "name" and "/name" are rejected.
        if (slashIdx <= 0) {
            return null;
        }
        String parentRel = relativePath.substring(0, slashIdx);
        String lastSegment = relativePath.substring(slashIdx + 1);
        if (parentRel.isBlank() || lastSegment.isBlank()) {
            return null;
        }

        ObjectNode dirNode = findNodeByPath(rootIndex, parentRel.split("/"));
        if (dirNode == null) {
            return null;
        }
        // The last segment must identify the parent node itself, as in "guide/Guide" where Guide
        // names the main page of guide.
        if (!matchesPageIdentifier(lastSegment, dirNode)) {
            return null;
        }

        Path physicalDir = findPhysicalDirectoryForIndexNode(rootIndex, dirNode);
        if (physicalDir != null && Files.isDirectory(physicalDir)) {
            return physicalDir;
        }

        // Последний fallback: parent_rel как физический каталог внутри baseDir.
        Path fallbackDir = baseDir.resolve(parentRel).normalize();
        if (fallbackDir.startsWith(baseDir) && Files.isDirectory(fallbackDir)) {
            return fallbackDir;
        }

        return null;
    }

    /**
     * Finds the main documentation file of a directory; when none is found, returns dir/readme.md
     * marked as missing without creating it. Content reading is not performed.
     */
    private MainDocFile prepareDocumentationFile(
            Repository repo,
            Path dir,
            String dirName,
            IgnoreNode axenapiIgnore,
            String preferredFileContent
    ) throws IOException {
        Optional<Path> foundPath = findDocumentationFile(repo, dir, axenapiIgnore, preferredFileContent);

        // A missing main file yields dir/readme.md with exists=false. Nothing is written to disk.
        if (foundPath.isEmpty()) {
            Path mdPath = dir.resolve("readme.md");
            log.info("\u0413\u043b\u0430\u0432\u043d\u044b\u0439 \u0444\u0430\u0439\u043b \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u0430 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442, \u0444\u0430\u0439\u043b \u043d\u0435 \u0441\u043e\u0437\u0434\u0430\u0451\u0442\u0441\u044f: {}", mdPath);
            return new MainDocFile(mdPath, false);
        }

        log.info("\u041d\u0430\u0439\u0434\u0435\u043d \u0444\u0430\u0439\u043b \u043a\u043e\u043d\u0442\u0435\u043d\u0442\u0430 {}", foundPath.get());
        return new MainDocFile(foundPath.get(), true);
    }

    private static NodeContentResult missingMainFileContent(String dirName) {
        // A missing file falls back to the directory name as title and is flagged as a failed
        // read, not as an encoding problem.
        return new NodeContentResult(dirName, false, null, true);
    }

    /**
     * Updates title/dir_name/file_content of the index.json tree node.
     * <p>
     * After an external path rename (dir_name/file_content changed) while the title/H1 remains old,
     * the title and H1 follow the file stem of the new main file.
     */
    private void updateIndexNode(
            ObjectNode node,
            String dirName,
            String titleFromContent,
            Path mdPath,
            boolean contentFileExists
    ) {
        String newFileContent = mdPath.getFileName().toString();

        String oldDir = node.has("dir_name") && node.get("dir_name").isTextual()
                ? node.get("dir_name").asText() : null;
        String oldFile = node.has("file_content") && node.get("file_content").isTextual()
                ? node.get("file_content").asText().trim() : null;
        String oldTitle = node.has("title") && node.get("title").isTextual()
                ? node.get("title").asText() : null;

        // A field absent from the old entry never counts as changed, so a first write does not
        // trigger a rename.
        boolean dirChanged = oldDir != null && !oldDir.equals(dirName);
        boolean fileChanged = oldFile != null && !oldFile.equals(newFileContent);
        boolean fileAppeared = oldFile == null && newFileContent != null && !newFileContent.isBlank();

        String newStem = mdFileStem(newFileContent, titleFromContent);

        // The title follows the file name only when the main file exists, since otherwise there is
        // no H1 to rewrite.
        boolean followFilename = contentFileExists && (dirChanged || fileChanged);

        // A newly recorded main file switches the title only if it is not a canonical name and its
        // stem differs from both the directory and the old title.
        if (contentFileExists && !followFilename && fileAppeared && oldTitle != null && !oldTitle.isBlank()) {
            // index.md / readme.md / {dir_name}.md — канонические имена главного файла директории,
            // не отражающие реальный сдвиг title по сравнению со старой записью.
            // Для них оставляем существующий title.
            boolean canonicalMain = isCanonicalMainMarkdownName(newFileContent, dirName);
            if (!canonicalMain) {
                // For example, old title "My Page" with new file "My Page.md" keeps the title.
                // With new file "Other.md" the title becomes "Other", assuming sanitizeName maps
                // the old title to neither.
                boolean matchesPageIdentity = newStem.equals(dirName)
                        || newStem.equals(oldTitle)
                        || sanitizeName(oldTitle).equals(newStem);
                followFilename = !matchesPageIdentity;
            }
        }

        String resolvedTitle;
        if (followFilename) {
            resolvedTitle = newStem;
            log.info("\u041e\u0431\u043d\u043e\u0432\u043b\u044f\u044e title/H1 directory-\u043d\u043e\u0434\u044b \u043f\u043e\u0441\u043b\u0435 \u0432\u043d\u0435\u0448\u043d\u0435\u0433\u043e rename \u043f\u0443\u0442\u0438: '{}' \u2192 '{}'",
                    oldTitle != null ? oldTitle : "", resolvedTitle);
            // A failed H1 rewrite is only logged; the index entry still takes the new title.
            try {
                setMarkdownH1(mdPath, resolvedTitle);
            } catch (IOException e) {
                log.warn("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c H1 \u0432 {}: {}", mdPath, e.getMessage());
            }
        } else if (oldTitle != null && !oldTitle.isBlank()) {
            resolvedTitle = oldTitle;
        } else {
            resolvedTitle = titleFromContent;
        }

        // dir_name and file_content are always overwritten, even when the title is kept.
        node.put("title", resolvedTitle);
        node.put("dir_name", dirName);
        node.put("file_content", newFileContent);
    }

    /**
     * Каноничные имена главного md внутри директории (не отражают title страницы / H1).
     */
    private static boolean isCanonicalMainMarkdownName(String fileName, String dirName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        // Only the last path component counts, compared in lower case. "Docs/README.MD" is
        // canonical, and so is "guide.md" in directory "Guide".
        String lower = Path.of(fileName).getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        if ("index.md".equals(lower) || "readme.md".equals(lower)) {
            return true;
        }
        if (dirName == null || dirName.isBlank()) {
            return false;
        }
        return lower.equals(dirName.toLowerCase(java.util.Locale.ROOT) + ".md");
    }

    /**
     * Filename without extension (e.g. "QuestionIndex" from "QuestionIndex.md").
     */
    private static String mdFileStem(String fileName, String fallback) {
        if (fileName == null || fileName.isBlank()) {
            return fallback;
        }
        String name = java.nio.file.Path.of(fileName).getFileName().toString();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names like ".md" whole. "a.b.md" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Replaces the heading on the first line of the .md file with new text,
     * or inserts a heading at the beginning if the first line is not one.
     */
    private void setMarkdownH1(Path mdFile, String newTitle) throws java.io.IOException {
        // Missing files and blank titles are skipped silently, without an exception.
        if (mdFile == null || !Files.isRegularFile(mdFile) || newTitle == null || newTitle.isBlank()) {
            return;
        }
        java.util.List<String> lines = Files.readAllLines(mdFile, StandardCharsets.UTF_8);
        if (lines.isEmpty()) {
            // An empty file receives just the heading line.
            Files.writeString(mdFile, "# " + newTitle + System.lineSeparator(), StandardCharsets.UTF_8);
            return;
        }
        // Only the first line is examined, after trimming.
        String firstLine = lines.get(0).trim();
        String headingText = extractHeadingText(firstLine);
        if (headingText != null) {
            if (headingText.equals(newTitle)) {
                return; // already synced
            }
            // Any "#"-level heading is rewritten as a level-1 "# " heading.
            if (firstLine.startsWith("#")) {
                lines.set(0, "# " + newTitle);
            } else if (firstLine.toLowerCase(java.util.Locale.ROOT).startsWith("<h1")) {
                lines.set(0, "<h1>" + newTitle + "</h1>");
            } else {
                // Recognised heading text in some other form is kept, and a new H1 is inserted
                // above it.
                lines.add(0, "# " + newTitle);
            }
        } else {
            lines.add(0, "# " + newTitle);
        }
        // Lines are rewritten with the platform line separator and a trailing separator, so
        // original line endings are not preserved.
        Files.write(mdFile, lines, StandardCharsets.UTF_8);
    }

    private IgnoreNode loadAxenapiIgnore(Path repositoryBaseDir) throws IOException {
        Path ignoreFile = repositoryBaseDir.resolve(".axenapiignore");
        final IgnoreNode ignoreNode = new IgnoreNode();

        // Without the file an empty IgnoreNode is returned, which ignores nothing.
        if (Files.exists(ignoreFile)) {
            log.info("Загружаю правила игнорирования из файла: {}", ignoreFile);
            try (InputStream is = Files.newInputStream(ignoreFile)) {
                ignoreNode.parse(is);
            }
        }

        return ignoreNode;
    }

}
