package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.ignore.IgnoreNode;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.util.Utf8Support;

@Slf4j
@Component
@NonCloudProfile
public class LocalDocumentationProvider implements DocumentationProvider {

    private static final Set<String> EXCLUDED_PATHS = Set.of("_eventgraph", "_specifications");
    /**
     * Directories still pass the suffix filter, so the walk can step into them; among files, only
     * names ending in .md remain.
     */
    private static final TreeFilter SYNC_FILTER = AndTreeFilter.create(
            LocalDocumentationProvider.EXCLUSION_FILTER,
            PathSuffixFilter.create(".md")
    );

    /**
     * Выбранный основной MD-файл директории: путь и факт наличия на диске.
     */
    private record MainDocFile(Path path, boolean exists) {}

    /** Запись дерева: имя директории или MD-файла. */
    private record TreeEntry(String name, boolean isDir) {}

    /** Результат отбора содержимого для индексной записи ноды. */
    private record NodeContentResult(String title, boolean encodingProblem, String details, boolean readFailed) {}

    private Path baseDir;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final IndexJsonService indexJsonService;
    // Первый заголовок: markdown "# ..." или HTML <h1>...</h1>
    private static final Pattern HEADING_PATTERN = Pattern.compile(
            "^\\s*(?:#\\s+(.+)|<h1[^>]*>(.+?)</h1>)\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * Рекурсивная функция для синхронизации иерархии директорий с дочерними страницами
     */
    private void syncIndexTreeWithGit(Repository repo, Path currentDir, ObjectNode parentNode, IgnoreNode axenapiIgnore, String repositoryId) throws IOException {

        // Множества для отлова "удаленных" (невалидных) элементов
        Set<String> processedDirNames = new HashSet<>();
        Set<String> processedFileNames = new HashSet<>();

        // A missing or non-array child_pages is replaced with an empty array, so the cast below
        // cannot fail.
        if(!parentNode.has("child_pages") || !parentNode.get("child_pages").isArray())
            parentNode.set("child_pages", objectMapper.createArrayNode());
        ArrayNode children = (ArrayNode) parentNode.get("child_pages");

        // Имя основного файла родителя, чтобы исключить его самого из списка под-страниц
        String currentMainFileName = parentNode.has("file_content") ? parentNode.get("file_content").asText() : null;

        // 1. Имена директорий и MD-файлов из Git, упорядоченные по имени без учёта регистра.
        Set<TreeEntry> fsEntries = new TreeSet<>(Comparator.comparing(e -> ((TreeEntry) e).name.toLowerCase()));
        
        try (TreeWalk treeWalk = new TreeWalk(repo)) {
            treeWalk.addTree(new FileTreeIterator(repo));
            treeWalk.setRecursive(false);

            // JGit paths always use '/', so Windows separators are rewritten before comparing with
            // treeWalk paths.
            String relativePath = baseDir.relativize(currentDir).toString().replace("\\", "/");
            // relativize of baseDir to itself gives an empty path. That case, or ".", means the
            // repository root.
            boolean isRoot = relativePath.isEmpty() || relativePath.equals(".");
            
            // Позиционируемся на текущей директории
            if (!isRoot) {
                // The walk is non-recursive, so the loop below descends one segment per level.
                // Only relativePath and its ancestors pass the path filter.
                treeWalk.setFilter(AndTreeFilter.create(PathFilter.create(relativePath), SYNC_FILTER));
                
                LinkedList<String> paths = Stream.of(relativePath.split("/"))
                        .collect(Collectors.toCollection(LinkedList::new));

                boolean found = false;
                while (treeWalk.next()) {
                    String[] currPaths = treeWalk.getPathString().split("/");

                    // Only the entry named like the next expected segment is followed. For
                    // "a/b/c", it matches "a", then "b", then "c".
                    if (!currPaths[currPaths.length - 1].equals(paths.get(0))) continue;

                    // Entering the subtree makes the following next() calls return that
                    // directory's entries.
                    if (treeWalk.isSubtree()) treeWalk.enterSubtree();

                    paths.remove(0);
                    if (paths.isEmpty()) {
                        found = true;
                        break;
                    }
                }

                // If the directory cannot be reached (absent, filtered or excluded), the node is
                // left untouched. Step 3 does not run for it, so its children are kept.
                if (!found) return;
            } else treeWalk.setFilter(SYNC_FILTER);

            // Заполняем набор записей для директорий и файлов
            while (treeWalk.next()) {
                String currentPath = treeWalk.getPathString();
                // The positioned directory itself is not one of its own entries.
                if (!isRoot && currentPath.equals(relativePath)) continue;

                FileTreeIterator it = treeWalk.getTree(0, FileTreeIterator.class);
                // Both git's ignore rules and the axenapi rules apply. Both use the path relative
                // to the repository root.
                if (it.isEntryIgnored() ||
                        axenapiIgnore.isIgnored(currentPath, it.getEntryFileMode().equals(FileMode.TREE))
                                == IgnoreNode.MatchResult.IGNORED) continue;

                if (it.getEntryFileMode().equals(FileMode.TREE)) {
                    String dirName = treeWalk.getNameString();
                    // Directories named "files" never become pages. isIndexableMarkdownFile
                    // applies the same rule.
                    if ("files".equals(dirName)) continue;
                    String expectedPath = isRoot ? dirName : relativePath + "/" + dirName;
                    // Берём только прямых детей, а не всех потомков на любую глубину
                    if (currentPath.equals(expectedPath)) {
                        // fsEntries compares names case-insensitively. A later entry that differs
                        // only in case (e.g. "Api" after "api") is dropped.
                        fsEntries.add(new TreeEntry(dirName, true));
                    }
                } else if (isIndexableFileEntry(it.getEntryFileMode())) {
                    String fileName = treeWalk.getNameString();
                    // The parent's own main file is not listed as its child page. A null
                    // currentMainFileName never matches.
                    if (fileName.toLowerCase().endsWith(".md") && !fileName.equalsIgnoreCase(currentMainFileName)) {
                        fsEntries.add(new TreeEntry(fileName, false));
                    }
                }
            }
        }

        // New pages are numbered after the highest existing order, so existing orders stay as they
        // are.
        AtomicInteger nextOrder = new AtomicInteger(getMaxOrder(children) + 1);
        // Пути, которые git считает ignored и которых нет в индексе.
        Set<String> ignoredByGit = loadIgnoredNotInIndex(repo);

        // 2. Обработка найденных записей
        for (TreeEntry entry : fsEntries) {
            if (entry.isDir) {
                // Логика для директорий
                String dirName = entry.name;
                Path subDir = currentDir.resolve(dirName);

                // Папка без .md в поддереве не становится индексной страницей;
                // её прежняя запись, если была, удаляется на шаге 3.
                if (!containsMarkdownInSubtree(subDir, axenapiIgnore, ignoredByGit)) {
                    log.info("Пропускаю каталог без MD-файлов при индексации: {}", subDir);
                    continue;
                }

                // The name is recorded only after the markdown check, so directories without .md
                // are removed in step 3.
                processedDirNames.add(dirName);

                // Lookup order: the same dir_name, then a former "<dir>.md" file page, then an
                // orphan entry matched by disk path.
                ObjectNode childNode = findChildByDirName(children, dirName);
                if (childNode == null) {
                    // Одноимённый <Dir>.md мог ранее быть file-based страницей —
                    // переиспользуем её запись вместо создания дубля.
                    childNode = findChildByFileName(children, dirName + ".md");
                    if (childNode != null) {
                        log.info("Страница-файл {} превращена в директорию", dirName + ".md");
                    }
                }
                // Запись со старым dir_name ищем по пути на диске, чтобы не создать параллельную ветку.
                if (childNode == null) {
                    childNode = findOrphanIndexEntryForDiskDirectory(children, currentDir, dirName);
                }

                // The node's current file_content is passed as the preferred main file, so an
                // earlier choice is kept while that file stays valid.
                String preferredFileContent = childNode != null && childNode.has("file_content")
                        && childNode.get("file_content").isTextual()
                        ? childNode.get("file_content").asText() : null;
                MainDocFile dirMainFile = prepareDocumentationFile(repo, subDir, dirName, axenapiIgnore, preferredFileContent);
                Path mdPath = dirMainFile.path();

                String existingDirId = childNode != null && childNode.has("id") && childNode.get("id").isTextual()
                        ? childNode.get("id").asText() : null;
                boolean dirHadProblem = nodeHasEncodingProblem(repositoryId, existingDirId);
                // Заголовок берётся из основного файла директории, если он есть на диске.
                NodeContentResult dirContent = dirMainFile.exists()
                        ? resolveNodeContent(mdPath, mdFileStem(mdPath.getFileName().toString(), dirName))
                        : missingMainFileContent(dirName);
                if (childNode == null) {
                    String pageId = UUID.randomUUID().toString();
                    // A fresh id has no recorded problem, so reconcilePageProblem gets
                    // hadProblem=false.
                    childNode = indexJsonService.newIndex(pageId, dirContent.title());
                    childNode.put("order", nextOrder.getAndIncrement());
                    updateIndexNode(childNode, dirName, dirContent.title(), mdPath, dirMainFile.exists());
                    children.add(childNode);
                    reconcilePageProblem(repositoryId, pageId, false, dirContent, mdPath);
                } else {
                    // A node that had an encoding problem loses its stored title before the
                    // update, so the title comes from this pass.
                    if (dirHadProblem) childNode.remove("title");
                    updateIndexNode(childNode, dirName, dirContent.title(), mdPath, dirMainFile.exists());
                    // An existing order is kept. Only nodes without one get the next number.
                    if (!childNode.has("order")) childNode.put("order", nextOrder.getAndIncrement());
                    reconcilePageProblem(repositoryId, existingDirId, dirHadProblem, dirContent, mdPath);
                }
                // Provisional. The final has_children is recomputed after step 3.
                parentNode.put("has_children", true);

                // Recursion runs after childNode is updated, so the child level reads the node's
                // current file_content when excluding its main file.
                syncIndexTreeWithGit(repo, subDir, childNode, axenapiIgnore, repositoryId);

            } else {
                // Логика для md-файлов
                String fileName = entry.name;
                processedFileNames.add(fileName);

                Path mdPath = currentDir.resolve(fileName);
                // Every entry here ends in ".md", so the dot exists. "Setup.md" gives the fallback
                // "Setup".
                String fileFallback = fileName.substring(0, fileName.lastIndexOf('.'));

                ObjectNode fileNode = findChildByFileName(children, fileName);
                // Запись со старым file_content ищем по пути на диске.
                if (fileNode == null) {
                    fileNode = findOrphanIndexEntryForDiskFile(children, currentDir, fileName);
                }
                // A directory-style node or one with child_pages is not turned into a file node. A
                // new node is created instead, and the old one is judged in step 3.
                if (fileNode != null && isUnsafeToReuseAsFileNode(fileNode, currentDir)) {
                    log.info("Не переиспользую запись индекса (id={}) для файла '{}': это directory-нода"
                            + " или есть child_pages — создаю новую file-ноду",
                            fileNode.has("id") ? fileNode.get("id").asText() : "?", fileName);
                    fileNode = null;
                }
                String existingFileId = fileNode != null && fileNode.has("id") && fileNode.get("id").isTextual()
                        ? fileNode.get("id").asText() : null;
                boolean fileHadProblem = nodeHasEncodingProblem(repositoryId, existingFileId);
                NodeContentResult fileContent = resolveNodeContent(mdPath, fileFallback);

                if (fileNode == null) {
                    String pageId = UUID.randomUUID().toString();
                    fileNode = indexJsonService.newIndex(pageId, fileContent.title());
                    applyAsFileBasedNode(fileNode, fileName, fileContent.title(), mdPath);
                    fileNode.put("order", nextOrder.getAndIncrement());
                    children.add(fileNode);
                    log.info("В индекс добавлена новая страница из файла: {}", fileName);
                    reconcilePageProblem(repositoryId, pageId, false, fileContent, mdPath);
                } else {
                    if (fileHadProblem) fileNode.remove("title");
                    applyAsFileBasedNode(fileNode, fileName, fileContent.title(), mdPath);
                    if (!fileNode.has("order")) fileNode.put("order", nextOrder.getAndIncrement());
                    reconcilePageProblem(repositoryId, existingFileId, fileHadProblem, fileContent, mdPath);
                }
            }
        }

        // 3. Self-healing для удаления несуществующих
        if(parentNode.has("child_pages") && parentNode.get("child_pages").isArray()) {
            // The loop runs backwards so removing index i does not shift entries not yet visited.
            for (int i=children.size()-1;i>=0;i--) {
                JsonNode child = children.get(i);
                
                // A node with dir_name is judged only as a directory, even if it also has
                // file_content. Nodes with neither key are never removed.
                if (child.has("dir_name")) {
                    String dirNameInIndex = child.get("dir_name").asText();
                    // This lookup is exact and case-sensitive. An indexed name that differs in
                    // case from the entry on disk is removed.
                    if (!processedDirNames.contains(dirNameInIndex)) {
                        log.info("Удаляю из индекса неактуальную директорию: {}", dirNameInIndex);
                        children.remove(i);
                    }
                } else if (child.has("file_content")) {
                    String fileNameInIndex = child.get("file_content").asText();
                    if (!processedFileNames.contains(fileNameInIndex)) {
                        log.info("Удаляю из индекса неактуальный файл: {}", fileNameInIndex);
                        children.remove(i);
                    }
                }
            }
            parentNode.put("has_children", children.size() > 0);
        }
    }

    /**
     * Все пути репозитория, которые git считает ignored и которых нет в индексе.
     * Используется для проверки вложенных MD в поддереве.
     */
    private Set<String> loadIgnoredNotInIndex(Repository repo) {
        try {
            // Status covers the whole repository and runs once per directory level.
            return new Git(repo).status().call().getIgnoredNotInIndex();
        } catch (Exception e) {
            log.warn("Не удалось получить список git-ignored путей для проверки MD в поддереве", e);
            // On failure, no path counts as git-ignored, so such markdown files are treated as
            // indexable.
            return Collections.emptySet();
        }
    }

    /**
     * Есть ли в поддереве {@code dir} хотя бы один MD-файл, который можно проиндексировать.
     * Короткое замыкание на первом найденном — не тянем всё дерево в память.
     *
     * @param dir           поддерево директории на диске
     * @param axenapiIgnore правила игнорирования axenapi
     * @param ignoredByGit  пути, игнорируемые git и отсутствующие в индексе (см. {@link #loadIgnoredNotInIndex})
     */
    private boolean containsMarkdownInSubtree(Path dir, IgnoreNode axenapiIgnore, Set<String> ignoredByGit) throws IOException {
        // A path that is not a directory has no subtree to search.
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> walk = Files.walk(dir)) {
            // Files.walk is lazy, so anyMatch stops at the first indexable file. The try closes
            // the stream.
            return walk.filter(Files::isRegularFile)
                    .anyMatch(path -> isIndexableMarkdownFile(path, axenapiIgnore, ignoredByGit));
        }
    }

    /**
     * Должен ли этот .md попасть в иерархию индекса: не под служебным исключённым путём,
     * не в {@code files/}, не ignored по правилам axenapi и не ignored-not-in-index по git.
     */
    private boolean isIndexableMarkdownFile(Path path, IgnoreNode axenapiIgnore, Set<String> ignoredByGit) {
        String fileName = path.getFileName().toString();
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".md")) return false;

        // Assumes path lies under baseDir.
        String relativePath = baseDir.relativize(path).toString().replace("\\", "/");
        for (String excluded : EXCLUDED_PATHS) {
            // The "/" suffix keeps "_eventgraphX/a.md" indexable while "_eventgraph/a.md" is
            // excluded.
            if (relativePath.equals(excluded) || relativePath.startsWith(excluded + "/")) return false;
        }
        // Any "files" segment at any depth excludes the file.
        for (String segment : relativePath.split("/")) {
            if ("files".equals(segment)) return false;
        }
        if (axenapiIgnore.isIgnored(relativePath, false) == IgnoreNode.MatchResult.IGNORED) return false;
        // Only exact path matches count here.
        if (ignoredByGit.contains(relativePath)) return false;
        return true;
    }

    /**
     * Ищет файл документации в директории.
     * Приоритет: предпочтительный файл — README.md — index.md — {@code <имя директории>.md}.
     */
    private Optional<Path> findDocumentationFile(Repository repo, Path dir, IgnoreNode axenapiIgnore, String preferredFileContent) throws IOException {
        // The lower-cased name is used for comparisons. The original casing goes to
        // isCanonicalMainMarkdownName.
        String dirName = dir.getFileName().toString().toLowerCase(Locale.ROOT);
        String originalDirName = dir.getFileName().toString();
        Path preferredMd = null;
        Path namedAsDir = null;
        Path indexMd = null;
        Path readmeMd = null;
        
        // Получаем относительный путь от корня репозитория до текущей директории
        String relativeDirPath = baseDir.relativize(dir).toString().replace("\\", "/");
        
        // Загружаем статус ОДИН раз для текущей директории, используя её путь как фильтр
        Set<String> ignoredByGit = Collections.emptySet();
        try {
            Git git = new Git(repo);
            StatusCommand statusCommand = git.status();
            // At the root, no path filter is added, so status covers the whole repository.
            if (!relativeDirPath.isEmpty() && !relativeDirPath.equals(".")) {
                statusCommand.addPath(relativeDirPath);
            }
            ignoredByGit = statusCommand.call().getIgnoredNotInIndex();
        } catch (Exception e) {
            log.warn("Ошибка при получении статуса Git для {}", relativeDirPath, e);
        }
        final Set<String> finalIgnoredByGit = ignoredByGit;
        // A blank preferred name counts as no preference.
        String preferredLower = preferredFileContent != null && !preferredFileContent.isBlank()
                ? preferredFileContent.trim().toLowerCase(Locale.ROOT) : null;

        try (var stream = Files.list(dir)) {
            var files = stream.toList();
            
            for (Path p : files) {
                if (!Files.isRegularFile(p)) continue;
                String name = p.getFileName().toString();
                String nameLower = name.toLowerCase(Locale.ROOT);
                if (!nameLower.endsWith(".md")) continue;
                
                String currentPath = relativeDirPath.isEmpty() ? name : relativeDirPath + "/" + name;
                
                // Если файл ignored по правилам axenapi ИЛИ по Git, пропускаем его
                if (axenapiIgnore.isIgnored(currentPath, false) == IgnoreNode.MatchResult.IGNORED
                        || finalIgnoredByGit.contains(currentPath)) continue;

                // The preferred name is honored only when it is a canonical main-file name.
                // Otherwise it goes through the normal checks below.
                if (preferredLower != null && preferredLower.equals(nameLower)
                        && isCanonicalMainMarkdownName(name, originalDirName)) {
                    preferredMd = p;
                    // This skips the checks below, so the preferred file does not also fill a
                    // fallback slot.
                    continue;
                }

                // Matching ignores case: directory "Api" matches "API.md", "index.md" matches
                // "INDEX.md".
                if ("%s.md".formatted(dirName).equals(nameLower)) namedAsDir = p;
                else if ("index.md".equals(nameLower)) indexMd = p;
                else if ("readme.md".equals(nameLower)) readmeMd = p;
            }
        }

        if (preferredMd != null) return Optional.of(preferredMd);
        if (readmeMd != null) return Optional.of(readmeMd);
        if (indexMd != null) return Optional.of(indexMd);
        if (namedAsDir != null) return Optional.of(namedAsDir);
        return Optional.empty();
    }

    private Optional<String> extractTitleFromMdFile(Path mdFile) throws IOException {
        try {
            // Files.readString throws a CharacterCodingException subclass on invalid UTF-8. Other
            // IOExceptions propagate to the caller.
            return extractTitleFromContent(Files.readString(mdFile, StandardCharsets.UTF_8));
        } catch (CharacterCodingException e) {
            // Нарушена кодировка источника истины: заголовок из такого файла не извлекаем.
            log.warn("Файл документации не в кодировке UTF-8, заголовок не извлечён: {}", mdFile);
            return Optional.empty();
        }
    }

    /** Извлекает текст первого H1-заголовка из MD или HTML контента. */
    private Optional<String> extractTitleFromContent(String content) {
        if (content == null) return Optional.empty();
        Matcher matcher = HEADING_PATTERN.matcher(content);
        if (matcher.find()) {
            // Group 1 is set for a markdown heading, group 2 for <h1>. "## Sub" does not match
            // because whitespace must follow the first '#'. An <h1> split across lines is not
            // matched.
            String title = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            return Optional.of(title.trim());
        }
        return Optional.empty();
    }

    /**
     * Отбирает содержимое для индексной записи ноды напрямую из рабочего дерева.
     * Title берётся из первого найденного H1 (markdown {@code #} или HTML {@code <h1>}),
     * фолбэк — basename директории/файла. При {@link CharacterCodingException} возвращается
     * fallback-title и {@code encodingProblem=true}; при отсутствии файла или ошибке чтения —
     * fallback-title и {@code readFailed=true}.
     *
     * @param mdPath        путь к файлу контента на диске; может быть {@code null}.
     * @param fallbackTitle базовое имя директории/файла — title при отсутствии {@code #}/{@code <h1>}.
     */
    private NodeContentResult resolveNodeContent(Path mdPath, String fallbackTitle) {
        // No path means there is nothing to read. This is not a read failure.
        if (mdPath == null) {
            return new NodeContentResult(fallbackTitle, false, null, false);
        }
        // A missing file is reported as readFailed with no details.
        if (!Files.exists(mdPath)) {
            return new NodeContentResult(fallbackTitle, false, null, true);
        }
        try {
            byte[] bytes = Files.readAllBytes(mdPath);
            String content = Utf8Support.decode(bytes);
            String title = extractTitleFromContent(content).orElse(fallbackTitle);
            return new NodeContentResult(title, false, null, false);
        } catch (CharacterCodingException e) {
            // Decoding errors set encodingProblem, not readFailed. The exception message becomes
            // details.
            return new NodeContentResult(fallbackTitle, true, e.getMessage(), false);
        } catch (IOException e) {
            log.warn("Не удалось прочитать файл документации {}: {}", mdPath, e.getMessage());
            return new NodeContentResult(fallbackTitle, false, e.getMessage(), true);
        }
    }

}
