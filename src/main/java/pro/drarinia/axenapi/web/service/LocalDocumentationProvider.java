package pro.drarinia.axenapi.web.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageConflictException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.DocumentPageRef;
import pro.drarinia.axenapi.web.model.LinkedObject;
import pro.drarinia.axenapi.web.model.RenameDocumentPageRequest;
import pro.drarinia.axenapi.web.model.RenameDocumentPageResponse;
import pro.drarinia.axenapi.web.repository.DocPageGraphLinkRepository;
import pro.drarinia.axenapi.web.repository.DocumentationPageProblemRepository;
import pro.drarinia.axenapi.web.service.documentation.DocumentationAccessService;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationEditLock;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphBuildService;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphChange;
import pro.drarinia.axenapi.web.service.linkgraph.PageMoveLinkService;
import pro.drarinia.axenapi.web.websocket.DocumentationIndexWebSocketSender;

@Slf4j
@Component
@NonCloudProfile
public class LocalDocumentationProvider implements DocumentationProvider {

    /**
     * Index service that finds nothing and records nothing: lookups return empty and every update
     * is ignored. Events passed to the parent are dropped by the empty publisher.
     */
    private static class NoopDocPageIndexService extends DocPageIndexService {

        NoopDocPageIndexService(IndexJsonService indexJsonService, LocalGitRepositoryService localGitRepositoryService) {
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

    private record PageParentContext(Path parentDir, ObjectNode parentNode, ObjectNode childNode) {}

    private record RenameSource(Path sourcePath, boolean fileBased) {}

    private static final String IGNORE_FILE = ".axenapiignore";
    private static final Set<String> EXCLUDED_PATHS = Set.of("_eventgraph", "_specifications");
    /**
     * Matches the whole path string, so only top-level entries named exactly "_eventgraph" or
     * "_specifications" are excluded. Their subtrees are never entered. The filter holds no state,
     * so clone can return the same instance.
     */
    private static final TreeFilter EXCLUSION_FILTER = new TreeFilter() {
        @Override
        public boolean include(TreeWalk walker) {
            return !EXCLUDED_PATHS.contains(walker.getPathString());
        }

        @Override
        public boolean shouldBeRecursive() {
            return true;
        }

        @Override
        public TreeFilter clone() {
            return this;
        }
    };

    private static final TreeFilter SYNC_FILTER = AndTreeFilter
            .create(EXCLUSION_FILTER, PathSuffixFilter.create(".md"));
    /**
     * Skips the excluded top-level folders and any "files" folder at any depth. Example:
     * "api/files/x.yaml" is skipped, while "docs/Spec.YML" is kept. Other subtrees always pass so
     * the walk reaches the files inside them.
     */
    private static final TreeFilter YAML_SCAN_FILTER = new TreeFilter() {
        @Override
        public boolean include(TreeWalk walker) throws IOException {
            // Backslashes are turned into slashes so the prefix checks below also match
            // Windows-style separators.
            String path = walker.getPathString().replace('\\', '/');
            for (String excluded : EXCLUDED_PATHS) {
                if (path.equals(excluded) || path.startsWith(excluded + "/")) {
                    return false;
                }
            }
            String upload = "files";
            if (path.equals(upload) || path.startsWith(upload + "/")
                    || path.contains("/" + upload + "/")) {
                return false;
            }
            if (walker.isSubtree()) {
                return true;
            }
            String lower = path.toLowerCase(Locale.ROOT);
            return lower.endsWith(".yaml") || lower.endsWith(".yml");
        }

        @Override
        public boolean shouldBeRecursive() {
            return true;
        }

        @Override
        public TreeFilter clone() {
            return this;
        }
    };

    private Path baseDir;
    private List<String> lastDiscoveredYamlSpecs = List.of();
    /** Защита от параллельного синка */
    private final AtomicBoolean documentationSyncRunning = new AtomicBoolean(false);
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final LocalGitRepositoryService localGitRepositoryService;
    private final GitCommandService gitCommandService;
    private final IndexJsonService indexJsonService;
    private DocPageIndexService docPageIndexService;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final DocPageGraphLinkRepository linkRepository;
    private final PageLinksService pageLinksService;
    private final EventGraphService eventGraphService;

    @Autowired(required = false)
    private LinkGraphBuildService linkGraphBuildService;

    @Autowired(required = false)
    private DocumentationEditLock documentationEditLock;

    @Autowired(required = false)
    private PageMoveLinkService pageMoveLinkService;

    /**
     * Injected as a lazy proxy, so the real bean is resolved on first use rather than at
     * construction.
     */
    @Lazy
    @Autowired
    private DocumentationYamlAutoLinkService documentationYamlAutoLinkService;

    @Autowired(required = false)
    private DocumentationIndexWebSocketSender documentationIndexWebSocketSender;

    @Autowired(required = false)
    private DocumentationPageProblemRepository pageProblemRepository;

    @Autowired(required = false)
    private MessageHelper messageHelper;

    @Autowired(required = false)
    private DocumentationAccessService documentationAccessService;

    private final IndexPageSnapshotService indexPageSnapshotService = new IndexPageSnapshotService();

    /**
     * Captures a markdown link target after "](" up to the first ")". A target that itself
     * contains ")" is cut short.
     */
    private static final Pattern MARKDOWN_LINK_TARGET_PATTERN = Pattern.compile("\\]\\(([^)]+)\\)");

    /**
     * Matches a first-level heading on its own line, either "# Title" or "<h1>Title</h1>", in any
     * case. "## Title" does not match, because "#" must be followed by whitespace.
     */
    private static final Pattern HEADING_PATTERN = Pattern.compile("^\\s*(?:#\\s+(.+)|<h1[^>]*>(.+?)</h1>)\\s*$",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    @PostConstruct
    public void init() {
        // Runs after injection; baseDir stays null when no repository path is configured.
        docPageIndexService = new NoopDocPageIndexService(indexJsonService, localGitRepositoryService);
        refreshBaseDir();
    }

    /**
     * Синхронизирует baseDir с текущим репозиторием.
     */
    private void refreshBaseDir() {
        String repoPath = localGitRepositoryService.getRepositoryLocalPath();
        if (repoPath == null || repoPath.isBlank()) {
            baseDir = null;
            return;
        }
        Path newBase = Paths.get(repoPath).toAbsolutePath().normalize();
        // The index service is given the new base only when the normalized path actually changes.
        if (baseDir == null || !baseDir.equals(newBase)) {
            baseDir = newBase;
            indexJsonService.setBaseDir(baseDir);
        }
    }

    /**
     * Переименовывает страницу: обновляет физические файлы и запись в индексе.
     */
    public RenameDocumentPageResponse renamePage(RenameDocumentPageRequest request) throws IOException {
        ensureRepositoryReady();
        assertDocumentationWritable();
        if (request == null) {
            throw new IllegalArgumentException("Запрос не может быть null");
        }
        DocumentPageRef pageRef = request.getPage();
        String newTitle = request.getNewName();
        if (pageRef == null || pageRef.getRelativePath() == null) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                    Map.of("0", "Отсутствует page.relativePath"));
        }
        if (newTitle == null || newTitle.isBlank()) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_NAME,
                    Map.of("0", "Новое имя пустое"));
        }

        // Leading slashes are stripped first, so "/a/b" and "a/b" resolve to the same page.
        String relativePath = stripLeadingSlashes(pageRef.getRelativePath());
        validatePath(relativePath);

        ObjectNode rootIndex = indexJsonService.read(baseDir);
        Path resolvedPath = resolveDocumentationPath(relativePath, rootIndex);

        // baseDir is absolute and normalized, so Path.startsWith compares whole name elements. A
        // resolved path outside the repository is reported as not found.
        if (resolvedPath == null || !resolvedPath.startsWith(baseDir)) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                    Map.of("0", relativePath));
        }

        String pageId = resolvePageId(pageRef, resolvedPath);
        PageParentContext pageContext = findPageParentContext(rootIndex, baseDir, pageId);
        if (pageContext == null) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                    Map.of("0", "Страница не найдена в индексе по id: " + pageId));
        }

        ObjectNode parentNode = pageContext.parentNode();
        Path parentDir = pageContext.parentDir();
        ObjectNode childNode = pageContext.childNode();
        RenameSource renameSource = resolveRenameSource(resolvedPath, parentDir, childNode);
        Path sourcePath = renameSource.sourcePath();
        boolean isFileBased = renameSource.fileBased();
        validateExistingRenameSource(renameSource);

        // A parent equal to baseDir's parent means the page is the repository root itself.
        if (parentDir == null || parentDir.equals(baseDir.getParent())) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                    Map.of("0", "Нельзя переименовать корень"));
        }

        // Strips ".md" case-insensitively, so "Guide.MD" gives "Guide".
        String oldDirName = isFileBased
                ? sourcePath.getFileName().toString().replaceAll("(?i)\\.md$", "")
                : sourcePath.getFileName().toString();
        String oldTitle = childNode.has("title") && childNode.get("title").isTextual()
                ? childNode.get("title").asText()
                : (isFileBased ? resolveFileBasedTitle(rootIndex, sourcePath, oldDirName)
                        : resolveDirBasedTitle(parentDir, oldDirName));
        String newDirName = sanitizeName(newTitle);

        // The new title sanitizes to the current name, so only the title and H1 change and no
        // files move.
        if (newDirName.equals(oldDirName)) {
            return renamePageTitleOnly(sourcePath, parentDir, parentNode, childNode, oldTitle, newTitle, isFileBased);
        }

        Path targetPath = parentDir.resolve(newDirName).normalize();
        // Checked before anything is moved, so a conflict leaves nothing to roll back.
        if (Files.exists(targetPath)) {
            throw new PageConflictException(AppCodeMessageKey.RESP_PAGE_CONFLICT,
                    Map.of("0", newDirName));
        }

        List<String> gitRemovedPaths = new ArrayList<>();
        List<String> gitAddedPaths = new ArrayList<>();
        List<Runnable> rollbacks = new ArrayList<>();
        // Recorded before the move, while sourcePath still names the old location.
        gitRemovedPaths.add(toRepositoryRelativePath(sourcePath));

        try {
            Path targetPathAfterRename;
            if (isFileBased) {
                targetPathAfterRename = renameFileBasedPagePhysically(
                        sourcePath, targetPath, newDirName, gitRemovedPaths, gitAddedPaths, rollbacks);
            } else {
                targetPathAfterRename = renameDirectoryBasedPagePhysically(
                        sourcePath, targetPath, parentDir, oldDirName, newDirName,
                        childNode, gitRemovedPaths, gitAddedPaths, rollbacks);
            }

            // childNode is part of the parent index tree, so these edits reach disk through the
            // parentNode write below.
            childNode.put("dir_name", newDirName);
            childNode.put("title", newTitle);

            String contentFileName = renamePrimaryContentFile(
                    targetPathAfterRename, childNode, newDirName, oldTitle, newTitle,
                    gitRemovedPaths, gitAddedPaths, rollbacks);
            if (contentFileName != null) {
                childNode.put("file_content", contentFileName);
            } else if (!isFileBased) {
                childNode.remove("file_content");
            }

            // Written before the assertions and link rewrites, so a failure after this point
            // leaves the index already updated on disk.
            indexJsonService.write(parentDir, parentNode);
            assertRenameSourceRemoved(sourcePath, targetPathAfterRename);
            if (!isFileBased) {
                assertNoOrphanPageArtifacts(parentDir, oldDirName);
            }

            // For a file-based page the new path is the created directory, not the markdown file
            // inside it.
            String oldRepositoryPath = toRepositoryRelativePath(sourcePath);
            String newRepositoryPath = toRepositoryRelativePath(targetPathAfterRename);
            updateMarkdownLinksAfterPageRename(oldRepositoryPath, newRepositoryPath, gitAddedPaths);

            // From here on failures are no longer undone. Once the list is cleared, an error in
            // git staging or event publishing leaves the renamed files and index in place.
            rollbacks.clear();
            stageRenameInGit(gitRemovedPaths, gitAddedPaths);
            publishPageRenamedEvent(pageId, sourcePath, targetPathAfterRename);

            RenameDocumentPageResponse response = new RenameDocumentPageResponse();
            response.setRelativePath(toRepositoryRelativePath(targetPathAfterRename));
            notifyLinkGraph(LinkGraphChange.rename(pageId, oldRepositoryPath, newRepositoryPath));
            return response;
        } catch (IOException | RuntimeException e) {
            runRenameRollbacks(rollbacks);
            throw e;
        }
    }

    private RenameDocumentPageResponse renamePageTitleOnly(Path sourcePath, Path parentDir,
            ObjectNode parentNode, ObjectNode childNode, String oldTitle, String newTitle,
            boolean isFileBased) throws IOException {
        childNode.put("title", newTitle);
        indexJsonService.write(parentDir, parentNode);

        // For a file-based page the content file is the page file itself. Otherwise the usual
        // primary-file lookup applies.
        Path contentFile = resolvePrimaryContentFile(sourcePath, childNode, isFileBased);
        if (contentFile != null) {
            updateMarkdownH1IfMatches(contentFile, oldTitle, newTitle);
            stageRenameInGit(List.of(), List.of(toRepositoryRelativePath(contentFile)));
        } else {
            stageRenameInGit(List.of(), List.of());
        }

        RenameDocumentPageResponse response = new RenameDocumentPageResponse();
        response.setRelativePath(toRepositoryRelativePath(sourcePath));
        return response;
    }

    /**
     * Turns a single markdown page into a directory page. Example: "Old.md" renamed to "New"
     * becomes "New/Old.md" and then "New/New.md". Returns the new directory.
     */
    private Path renameFileBasedPagePhysically(
            Path sourcePath,
            Path targetPath,
            String newDirName,
            List<String> gitRemovedPaths,
            List<String> gitAddedPaths,
            List<Runnable> rollbacks) throws IOException {
        Files.createDirectories(targetPath);
        // Files.delete fails on a non-empty directory. This rollback therefore succeeds only after
        // the moved file has been put back; otherwise the failure is logged.
        rollbacks.add(() -> {
            try {
                if (Files.isDirectory(targetPath)) {
                    Files.delete(targetPath);
                }
            } catch (IOException ex) {
                log.warn("Не удалось откатить создание каталога {}: {}", targetPath, ex.getMessage());
            }
        });

        String fileName = sourcePath.getFileName().toString();
        Path newMdPath = targetPath.resolve(fileName);
        atomicMove(sourcePath, newMdPath);
        rollbacks.add(() -> atomicMoveQuiet(newMdPath, sourcePath));
        gitAddedPaths.add(toRepositoryRelativePath(targetPath));
        gitAddedPaths.add(toRepositoryRelativePath(newMdPath));

        Path normalizedMd = targetPath.resolve(newDirName + ".md");
        // Skipped when the moved file already carries the target name or is no longer there.
        if (!newMdPath.equals(normalizedMd) && Files.exists(newMdPath)) {
            gitRemovedPaths.add(toRepositoryRelativePath(newMdPath));
            atomicMove(newMdPath, normalizedMd);
            rollbacks.add(() -> atomicMoveQuiet(normalizedMd, newMdPath));
            gitAddedPaths.add(toRepositoryRelativePath(normalizedMd));
        }
        assertRenameSourceRemoved(sourcePath, normalizedMd);
        return targetPath;
    }

    private Path renameDirectoryBasedPagePhysically(
            Path sourcePath,
            Path targetPath,
            Path parentDir,
            String oldDirName,
            String newDirName,
            ObjectNode childNode,
            List<String> gitRemovedPaths,
            List<String> gitAddedPaths,
            List<Runnable> rollbacks) throws IOException {
        // The whole page directory moves at once, and every file inside it moves with it.
        atomicMove(sourcePath, targetPath);
        rollbacks.add(() -> atomicMoveQuiet(targetPath, sourcePath));
        assertRenameSourceRemoved(sourcePath, targetPath);
        gitAddedPaths.add(toRepositoryRelativePath(targetPath));

        Optional<Path> primaryBeforeRename = findPrimaryContentFile(targetPath, childNode);
        if (primaryBeforeRename.isPresent()) {
            gitRemovedPaths.add(toRepositoryRelativePath(primaryBeforeRename.get()));
        }

        // A sibling "<oldDirName>.md" next to the directory is renamed along with it, so the two
        // stay paired.
        Path oldMdFile = parentDir.resolve(oldDirName + ".md");
        Path newMdFile = parentDir.resolve(newDirName + ".md");
        if (Files.exists(oldMdFile) && !oldMdFile.equals(newMdFile)) {
            gitRemovedPaths.add(toRepositoryRelativePath(oldMdFile));
            atomicMove(oldMdFile, newMdFile);
            rollbacks.add(() -> atomicMoveQuiet(newMdFile, oldMdFile));
            gitAddedPaths.add(toRepositoryRelativePath(newMdFile));
        }
        return targetPath;
    }

    /**
     * Returns the file name to store as "file_content", or null when no primary markdown file is
     * found. The H1 is rewritten only when it matches the old title.
     */
    private String renamePrimaryContentFile(Path pageDir, ObjectNode childNode, String newDirName,
            String oldTitle, String newTitle, List<String> gitRemovedPaths, List<String> gitAddedPaths,
            List<Runnable> rollbacks) throws IOException {
        Optional<Path> contentOpt = findPrimaryContentFile(pageDir, childNode);
        if (contentOpt.isEmpty()) {
            return null;
        }
        Path targetMd = pageDir.resolve(newDirName + ".md");
        Path current = contentOpt.get();
        if (!current.equals(targetMd)) {
            gitRemovedPaths.add(toRepositoryRelativePath(current));
            atomicMove(current, targetMd);
            rollbacks.add(() -> atomicMoveQuiet(targetMd, current));
            gitAddedPaths.add(toRepositoryRelativePath(targetMd));
        }
        updateMarkdownH1IfMatches(targetMd, oldTitle, newTitle);
        return newDirName + ".md";
    }

    /**
     * Lookup order: the indexed "file_content" file, then "<dir>.md", "index.md", "readme.md", and
     * finally the only ".md" file in the directory. No match, or several candidates in the last
     * step, gives empty.
     */
    private Optional<Path> findPrimaryContentFile(Path pageDir, ObjectNode childNode) throws IOException {
        if (childNode != null && childNode.has("file_content") && childNode.get("file_content").isTextual()) {
            String fileContent = childNode.get("file_content").asText().trim();
            if (!fileContent.isEmpty()) {
                Path indexed = pageDir.resolve(fileContent);
                if (Files.isRegularFile(indexed)) {
                    return Optional.of(indexed);
                }
            }
        }

        String dirName = pageDir.getFileName().toString();
        Path defaultMd = pageDir.resolve(dirName + ".md");
        if (Files.isRegularFile(defaultMd)) {
            return Optional.of(defaultMd);
        }

        Path indexMd = pageDir.resolve("index.md");
        if (Files.isRegularFile(indexMd)) {
            return Optional.of(indexMd);
        }

        // Exact lowercase name. On case-sensitive file systems "README.md" is found only by the
        // single-file step below.
        Path readme = pageDir.resolve("readme.md");
        if (Files.isRegularFile(readme)) {
            return Optional.of(readme);
        }

        // Files.list throws if pageDir is not a directory, so callers must pass an existing page
        // directory.
        try (Stream<Path> stream = Files.list(pageDir)) {
            List<Path> markdownFiles = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".md"))
                    .toList();
            if (markdownFiles.size() == 1) {
                return Optional.of(markdownFiles.get(0));
            }
        }
        return Optional.empty();
    }

    private Path resolvePrimaryContentFile(Path sourcePath, ObjectNode childNode, boolean isFileBased)
            throws IOException {
        if (isFileBased) {
            return Files.isRegularFile(sourcePath) ? sourcePath : null;
        }
        return findPrimaryContentFile(sourcePath, childNode).orElse(null);
    }

}
