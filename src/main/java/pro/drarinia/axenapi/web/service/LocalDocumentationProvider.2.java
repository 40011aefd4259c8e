package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.service.git.GitCommandService;

@Component
@Slf4j
@NonCloudProfile
@RequiredArgsConstructor
public class LocalDocumentationProvider implements DocumentationProvider {

    /**
     * Group 1 holds the text between "](" and the first ")", so a target that contains ")" is cut
     * at that point.
     */
    private static final Pattern MARKDOWN_LINK_TARGET_PATTERN = Pattern.compile("\\]\\(([^)]+)\\)");

    /**
     * Only a level-1 heading matches. "## x" fails because "#" must be followed by whitespace. For
     * the HTML form, group 2 holds the inner text.
     */
    private static final Pattern HEADING_PATTERN = Pattern.compile(
            "^\\s*(?:#\\s+(.+)|<h1[^>]*>(.+?)</h1>)\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    private record PageParentContext(Path parentDir, ObjectNode parentNode, ObjectNode childNode) {}

    /**
     * fileBased is true when the page is a single markdown file, and false when it is a directory.
     */
    private record RenameSource(Path sourcePath, boolean fileBased) {}

    /**
     * Not final, so the Lombok constructor leaves it unset. It must be assigned before any method
     * that walks or resolves against it.
     */
    private Path baseDir;
    private final GitCommandService gitCommandService;
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Обновляет H1 в .md после переименования, если он совпадает со старым title.
     */
    private void updateMarkdownH1IfMatches(Path mdFile, String oldTitle, String newTitle) throws IOException {
        // Nothing happens when the file is missing, a title is null, or the title did not change.
        if (!Files.isRegularFile(mdFile) || oldTitle == null || newTitle == null || oldTitle.equals(newTitle)) {
            return;
        }
        List<String> lines = Files.readAllLines(mdFile, StandardCharsets.UTF_8);
        if (lines.isEmpty()) {
            return;
        }
        String firstLine = lines.get(0).trim();
        String headingText = extractHeadingText(firstLine);
        // The H1 is replaced only when it equals the trimmed old title, so a heading the user
        // edited by hand is kept.
        if (headingText == null || !headingText.equals(oldTitle.trim())) {
            return;
        }
        // The first line was trimmed, so the rewrite drops leading spaces and any attributes on
        // the h1 tag.
        if (firstLine.startsWith("#")) {
            lines.set(0, "# " + newTitle);
        } else if (firstLine.toLowerCase().startsWith("<h1")) {
            lines.set(0, "<h1>" + newTitle + "</h1>");
        } else {
            return;
        }
        Files.write(mdFile, lines, StandardCharsets.UTF_8);
    }

    /**
     * После переименования страницы обновляет markdown-ссылки, указывающие на её старый путь.
     */
    private void updateMarkdownLinksAfterPageRename(String oldRepositoryPath, String newRepositoryPath, List<String> gitAddedPaths)
            throws IOException {
        if (oldRepositoryPath == null || newRepositoryPath == null
                || oldRepositoryPath.isBlank() || newRepositoryPath.isBlank()
                || oldRepositoryPath.equals(newRepositoryPath)) {
            return;
        }

        String oldPrefix = oldRepositoryPath.replace("\\", "/");
        String newPrefix = newRepositoryPath.replace("\\", "/");

        // Scans every .md file under baseDir. Only files whose content actually changed are added
        // to gitAddedPaths.
        try (Stream<Path> walk = Files.walk(baseDir)) {
            for (Path mdFile : walk.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".md"))
                    .toList()) {
                if (updateMarkdownFileLinkPrefixes(mdFile, oldPrefix, newPrefix)) {
                    gitAddedPaths.add(toRepositoryRelativePath(mdFile));
                }
            }
        }
    }

    private boolean updateMarkdownFileLinkPrefixes(Path mdFile, String oldPrefix, String newPrefix) throws IOException {
        String content = Files.readString(mdFile, StandardCharsets.UTF_8);
        String updated = replaceMarkdownLinkTargets(content, oldPrefix, newPrefix);
        if (content.equals(updated)) {
            return false;
        }
        Files.writeString(mdFile, updated, StandardCharsets.UTF_8);
        return true;
    }

    private String replaceMarkdownLinkTargets(String content, String oldPrefix, String newPrefix) {
        Matcher matcher = MARKDOWN_LINK_TARGET_PATTERN.matcher(content);
        StringBuilder result = new StringBuilder();
        int lastAppend = 0;
        while (matcher.find()) {
            result.append(content, lastAppend, matcher.start());
            String target = matcher.group(1).trim();
            result.append("](").append(replaceLinkTargetPrefix(target, oldPrefix, newPrefix)).append(")");
            lastAppend = matcher.end();
        }
        // Appends the text after the last link, or the whole content when there were no links.
        result.append(content.substring(lastAppend));
        return result.toString();
    }

    private String replaceLinkTargetPrefix(String target, String oldPrefix, String newPrefix) {
        // External targets are never rewritten, even if their text happens to start with the old
        // prefix.
        if (target.startsWith("http://") || target.startsWith("https://") || target.startsWith("mailto:")) {
            return target;
        }
        // A bare UUID target is a page id, not a path, and stays as it is after a rename.
        if (target.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")) {
            return target;
        }
        String normalized = target.replace("\\", "/");
        // Separators are made forward slashes before comparing, so a target written with
        // backslashes still matches the normalized prefixes.
        if (normalized.equals(oldPrefix)) {
            return newPrefix;
        }
        if (normalized.equals(oldPrefix + ".md")) {
            // A flat-file link is moved into directory layout, so with old "docs/a" and new
            // "docs/b" the target "docs/a.md" becomes "docs/b/b.md".
            return newPrefix + "/" + leafName(newPrefix) + ".md";
        }
        // The check uses the prefix plus "/", so the old path "docs/a" does not match
        // "docs/ab/...".
        if (normalized.startsWith(oldPrefix + "/")) {
            String remainder = normalized.substring(oldPrefix.length() + 1);
            String oldLeaf = leafName(oldPrefix);
            String newLeaf = leafName(newPrefix);
            // The page's own markdown inside its directory is named after the leaf, so
            // "docs/a/a.md" becomes "docs/b/b.md". Any other entry keeps its name, so
            // "docs/a/img.png" becomes "docs/b/img.png".
            if (remainder.equals(oldLeaf + ".md")) {
                return newPrefix + "/" + newLeaf + ".md";
            }
            return newPrefix + "/" + remainder;
        }
        return target;
    }

    /**
     * "docs/a/b" gives "b". A path with no slash is returned whole.
     */
    private String leafName(String repositoryPath) {
        String normalized = repositoryPath.replace("\\", "/");
        int slash = normalized.lastIndexOf('/');
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    /**
     * Returns null when the line is not a level-1 heading.
     */
    private String extractHeadingText(String line) {
        Matcher matcher = HEADING_PATTERN.matcher(line);
        if (!matcher.find()) {
            return null;
        }
        if (matcher.group(1) != null) {
            return matcher.group(1).trim();
        }
        return matcher.group(2) != null ? matcher.group(2).trim() : null;
    }

    private void atomicMove(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            // This fallback is not atomic, and it replaces an existing target.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Never throws, so one failed rollback does not stop the remaining ones.
     */
    private void atomicMoveQuiet(Path source, Path target) {
        try {
            atomicMove(source, target);
        } catch (IOException ex) {
            log.warn("Не удалось откатить перемещение {} -> {}: {}", source, target, ex.getMessage());
        }
    }

    private void runRenameRollbacks(List<Runnable> rollbacks) {
        // Rollbacks run in the reverse of their registration order, so later moves are undone
        // before the moves they depend on. The caller's list is reversed in place.
        Collections.reverse(rollbacks);
        for (Runnable rollback : rollbacks) {
            rollback.run();
        }
    }

    /**
     * A staging failure is only logged, and the rename already made on disk stays.
     */
    private void stageRenameInGit(List<String> removedPaths, List<String> addedPaths) {
        try {
            gitCommandService.stageDocumentationRename(removedPaths, addedPaths);
        } catch (RuntimeException ex) {
            log.warn("Не удалось застейджить переименование в Git: {}", ex.getMessage());
        }
    }

    /**
     * pageId must be a UUID string. Otherwise no event is published and a warning is logged.
     */
    private void publishPageRenamedEvent(String pageId, Path oldPath, Path newPath) {
        try {
            applicationEventPublisher.publishEvent(new DocPageIndexService.PageRenamedEvent(
                    UUID.fromString(pageId), oldPath, newPath));
        } catch (IllegalArgumentException ex) {
            log.warn("Failed to publish PageRenamedEvent for {}: {}", pageId, ex.getMessage());
        }
    }

    private String toRepositoryRelativePath(Path path) {
        // Path.relativize needs both paths to be absolute, so baseDir must be absolute. The result
        // always uses "/" separators.
        return baseDir.relativize(path.toAbsolutePath().normalize()).toString().replace("\\", "/");
    }

    private ObjectNode findChildByPageId(ObjectNode parentNode, String pageId) {
        if (parentNode == null || !parentNode.has("child_pages") || !parentNode.get("child_pages").isArray()) {
            return null;
        }
        return findChildById((ArrayNode) parentNode.get("child_pages"), pageId);
    }

    /**
     * Ищет реального родителя страницы в дереве индекса, спускаясь рекурсивно
     * по дочерним нодам, каталоги которых существуют на диске.
     */
    private PageParentContext findPageParentContext(ObjectNode parentNode, Path parentDir, String pageId) {
        // Checks direct children before descending. It only descends into children whose directory
        // exists on disk, and the first match found depth-first wins.
        if (parentNode == null || pageId == null) {
            return null;
        }

        if (parentNode.has("child_pages") && parentNode.get("child_pages").isArray()) {
            ObjectNode directChild = findChildByPageId(parentNode, pageId);
            if (directChild != null) {
                return new PageParentContext(parentDir, parentNode, directChild);
            }

            for (JsonNode child : parentNode.get("child_pages")) {
                if (!child.isObject()) {
                    continue;
                }
                ObjectNode childObj = (ObjectNode) child;
                Path childDir = resolvePhysicalDirectoryForIndexNode(parentDir, childObj);
                if (childDir != null && Files.isDirectory(childDir)) {
                    PageParentContext nested = findPageParentContext(childObj, childDir, pageId);
                    if (nested != null) {
                        return nested;
                    }
                }
            }
        }

        return null;
    }

    private RenameSource resolveRenameSource(Path resolvedPath, Path parentDir, ObjectNode childNode) {
        // For a directory page, a non-blank dir_name is tried first. If it does not resolve, the
        // node's physical directory is used instead.
        if (isDirectoryBasedPage(childNode, parentDir)) {
            String dirName = childNode.has("dir_name") && childNode.get("dir_name").isTextual()
                    ? childNode.get("dir_name").asText().trim()
                    : "";
            Path pageDir = !dirName.isEmpty() ? resolveChildDirectory(parentDir, dirName) : null;
            if (pageDir == null) {
                pageDir = resolvePhysicalDirectoryForIndexNode(parentDir, childNode);
            }
            if (pageDir != null && Files.isDirectory(pageDir)) {
                return new RenameSource(pageDir, false);
            }
            throw new PageNotFoundException(
                    AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                    Map.of("0", dirName.isEmpty() ? "каталог страницы" : dirName)
            );
        }
        // Used only for file pages. A regular file is preferred over a directory with the same
        // path.
        if (Files.isRegularFile(resolvedPath)) {
            return new RenameSource(resolvedPath, true);
        }
        if (Files.isDirectory(resolvedPath)) {
            return new RenameSource(resolvedPath, false);
        }
        throw new PageNotFoundException(
                AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                Map.of("0", resolvedPath != null ? resolvedPath.toString() : "страница")
        );
    }

    private boolean isDirectoryBasedPage(ObjectNode childNode, Path parentDir) {
        // has_children=true makes the page directory-based even when child_pages is absent or
        // empty.
        if (childNode.has("has_children") && childNode.get("has_children").asBoolean()) {
            return true;
        }
        if (childNode.has("child_pages") && childNode.get("child_pages").isArray()
                && !childNode.get("child_pages").isEmpty()) {
            return true;
        }
        if (childNode.has("dir_name") && childNode.get("dir_name").isTextual()) {
            String dirName = childNode.get("dir_name").asText().trim();
            return !dirName.isEmpty() && resolveChildDirectory(parentDir, dirName) != null;
        }
        return false;
    }

    /**
     * A file-based source must be a regular file, and any other source must be a directory. A
     * mismatch is reported as page not found.
     */
    private void validateExistingRenameSource(RenameSource renameSource) {
        Path sourcePath = renameSource.sourcePath();
        if (sourcePath == null || !Files.exists(sourcePath)) {
            throw new PageNotFoundException(
                    AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                    Map.of("0", sourcePath != null ? sourcePath.toString() : "источник переименования")
            );
        }
        if (renameSource.fileBased()) {
            if (!Files.isRegularFile(sourcePath)) {
                throw new PageNotFoundException(
                        AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                        Map.of("0", sourcePath.toString())
                );
            }
            return;
        }
        if (!Files.isDirectory(sourcePath)) {
            throw new PageNotFoundException(
                    AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                    Map.of("0", sourcePath.toString())
            );
        }
    }

    private void assertRenameSourceRemoved(Path sourcePath, Path targetPath) throws IOException {
        if (sourcePath == null || targetPath == null) {
            return;
        }
        // A source that still exists is tolerated only when it normalizes to the same path as the
        // target.
        if (Files.exists(sourcePath) && !sourcePath.normalize().equals(targetPath.normalize())) {
            throw new IOException("Переименование оставило исходный путь на диске: " + sourcePath);
        }
    }

    /**
     * Both layouts of the old page are checked: the directory and the flat "<name>.md" file.
     */
    private void assertNoOrphanPageArtifacts(Path parentDir, String oldDirName) throws IOException {
        Path orphanDir = parentDir.resolve(oldDirName).normalize();
        if (Files.exists(orphanDir)) {
            throw new IOException("Переименование оставило исходный каталог: " + orphanDir);
        }

        Path orphanFlatMd = parentDir.resolve(oldDirName + ".md").normalize();
        if (Files.exists(orphanFlatMd)) {
            throw new IOException("Переименование оставило исходный файл: " + orphanFlatMd);
        }
    }

    /**
     * Находит orphan-запись в индексе, чей {@code dir_name} не существует на диске и не совпадает
     * с именем найденного каталога на диске.
     *
     * @param children       массив детей в родителе в индексе
     * @param parentDir      родительский каталог на диске
     * @param diskDirName    имя найденного каталога на диске
     * @return orphan-нода для переиспользования, либо {@code null}, если orphan'ов 0 или больше одного
     */
    private ObjectNode findOrphanIndexEntryForDiskDirectory(ArrayNode children, Path parentDir, String diskDirName) {
        List<ObjectNode> orphans = new ArrayList<>();
        for (JsonNode child : children) {
            if (!child.isObject()) continue;
            ObjectNode childObj = (ObjectNode) child;
            if (!childObj.has("dir_name") || !childObj.get("dir_name").isTextual()) continue;
            String indexDirName = childObj.get("dir_name").asText().trim();
            if (indexDirName.isEmpty()) continue;
            // An entry whose dir_name equals the disk name describes this directory and is never
            // counted as an orphan.
            if (textEquals(indexDirName, diskDirName)) continue; // совпадает с диском — не orphan
            if (resolveChildDirectory(parentDir, indexDirName) == null) {
                orphans.add(childObj);
            }
        }

        // With zero orphans or several of them the match is ambiguous, so no index entry is
        // reused.
        if (orphans.size() != 1) {
            return null;
        }

        ObjectNode orphan = orphans.get(0);
        log.info("Связываем каталог на диске '{}' с записью индекса dir_name='{}' (id={})",
                diskDirName, orphan.get("dir_name").asText(),
                orphan.has("id") ? orphan.get("id").asText() : "?");
        return orphan;
    }

    /**
     * Находит единственную orphan-file-запись в индексе ({@code file_content} не существует как файл
     * в {@code parentDir}), чтобы переиспользовать её для найденного на диске файла.
     * Не-объектные дети не рассматриваются.
     */
    private ObjectNode findOrphanIndexEntryForDiskFile(ArrayNode children, Path parentDir, String fileName) {
        List<ObjectNode> orphans = new ArrayList<>();
        for (JsonNode child : children) {
            if (!child.isObject()) continue;
            ObjectNode childObj = (ObjectNode) child;
            // Пропускаем папочные ноды, чей каталог существует на диске.
            if (childObj.has("dir_name") && childObj.get("dir_name").isTextual()) {
                String dirName = childObj.get("dir_name").asText().trim();
                if (!dirName.isEmpty() && Files.isDirectory(parentDir.resolve(dirName))) {
                    log.info("Пропускаю directory-ноду '{}' как orphan для файла '{}': каталог существует на диске",
                            dirName, fileName);
                    continue;
                }
            }
            if (!childObj.has("file_content") || !childObj.get("file_content").isTextual()) continue;
            String fileContent = childObj.get("file_content").asText().trim();
            // An entry that already names this file is not an orphan.
            if (fileContent.isEmpty() || textEquals(fileContent, fileName)) continue;
            Path target = parentDir.resolve(fileContent);
            if (!Files.isRegularFile(target)) {
                orphans.add(childObj);
            }
        }
        if (orphans.size() != 1) {
            return null;
        }
        ObjectNode orphan = orphans.get(0);
        log.info("Связываем файл на диске '{}' с записью индекса file_content='{}' (id={})",
                fileName, orphan.get("file_content").asText(),
                orphan.has("id") ? orphan.get("id").asText() : "?");
        return orphan;
    }

    /**
     * Небезопасно ли переиспользовать ноду как file-based узел: так бывает, когда её
     * {@code dir_name} указывает на существующий каталог.
     */
    private boolean isUnsafeToReuseAsFileNode(ObjectNode candidate, Path parentDir) {
        // A null candidate has no directory to conflict with, so it counts as reusable.
        if (candidate == null) {
            return false;
        }
        if (candidate.has("dir_name") && candidate.get("dir_name").isTextual()) {
            String dirName = candidate.get("dir_name").asText().trim();
            if (!dirName.isEmpty() && Files.isDirectory(parentDir.resolve(dirName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Приводит ноду к file-based виду: выставляет title, file_content, has_children=false,
     * удаляет dir_name и очищает child_pages. Если имя файла изменилось, title и H1 в .md
     * берутся из имени нового файла.
     */
    private void applyAsFileBasedNode(ObjectNode fileNode, String fileName, String title, Path mdPath) {
        boolean hadLeftoverChildren = fileNode.has("child_pages")
                && fileNode.get("child_pages").isArray()
                && fileNode.get("child_pages").size() > 0;
        String oldFile = fileNode.has("file_content") && fileNode.get("file_content").isTextual()
                ? fileNode.get("file_content").asText().trim()
                : null;
        boolean fileChanged = oldFile != null && !oldFile.equals(fileName);
        String fileStem = mdFileStem(fileName, title);

        String finalTitle;
        // Title precedence: the passed title if the node had children, then the new file's stem if
        // the file was renamed, then an existing non-blank title, then the passed title.
        if (hadLeftoverChildren) {
            // Нода была папочной — берём переданный title.
            finalTitle = title;
        } else if (fileChanged) {
            // Имя файла изменилось: title и H1 обновляем на имя нового файла.
            finalTitle = fileStem;
            log.info("Обновляю title/H1 file-based после внешнего rename: '{}' → '{}'",
                    fileNode.path("title").asText(""), finalTitle);
            try {
                // An H1 update failure is logged and does not stop the node from being updated.
                setMarkdownH1(mdPath, finalTitle);
            } catch (IOException e) {
                log.warn("Не удалось обновить H1 в {}: {}", mdPath, e.getMessage());
            }
        } else if (fileNode.has("title") && !fileNode.get("title").asText().isBlank()) {
            // Сохраняем существующий непустой title.
            finalTitle = fileNode.get("title").asText();
        } else {
            finalTitle = title;
        }
        fileNode.put("title", finalTitle);
        fileNode.put("file_content", fileName);
        fileNode.put("has_children", false);
        fileNode.remove("dir_name");
        // Afterwards child_pages is always present as an empty array, and dir_name is absent.
        if (fileNode.has("child_pages") && fileNode.get("child_pages").isArray()) {
            ((ArrayNode) fileNode.get("child_pages")).removeAll();
        } else {
            fileNode.putArray("child_pages");
        }
    }

}
