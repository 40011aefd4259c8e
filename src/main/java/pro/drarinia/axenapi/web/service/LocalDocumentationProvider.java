/*
 * Serves and edits documentation pages kept in a local Git working tree, and keeps a tree of
 * _index.json nodes (id, title, dir_name, file_content, order, child_pages, has_children) in step
 * with its directories and Markdown files. Create, rename, move and delete first refresh baseDir
 * and check the optional edit lock. They then change files on disk, rewrite index nodes through
 * IndexJsonService, stage the touched paths in Git and tell the optional link graph. Read calls
 * map a path or UUID to an index node and build page info, tree levels or search hits from it.
 * syncDocumentationIndex rebuilds the index from the working tree, records UTF-8 problems and
 * imports YAML specs, one run at a time.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.ignore.IgnoreNode;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.openapitools.jackson.nullable.JsonNullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.PageProblemEntry;
import pro.drarinia.axenapi.web.entity.PageProblemSeverity;
import pro.drarinia.axenapi.web.entity.PageProblemType;
import pro.drarinia.axenapi.web.entity.SearchResultWithTotal;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageConflictException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.AddPageLinkRequest;
import pro.drarinia.axenapi.web.model.ChangedFilesInfo;
import pro.drarinia.axenapi.web.model.CreateDocumentPageRequest;
import pro.drarinia.axenapi.web.model.CreateDocumentPageResponse;
import pro.drarinia.axenapi.web.model.DeleteDocumentPageRequest;
import pro.drarinia.axenapi.web.model.DeleteDocumentPageResponse;
import pro.drarinia.axenapi.web.model.DocumentPageKind;
import pro.drarinia.axenapi.web.model.DocumentPageRef;
import pro.drarinia.axenapi.web.model.DocumentPageReindexedEvent;
import pro.drarinia.axenapi.web.model.DocumentationPageByUuidResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.DocumentationSearchResult;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.DocumentationTreeResponse;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.LinkedObject;
import pro.drarinia.axenapi.web.model.MoveDocumentPageRequest;
import pro.drarinia.axenapi.web.model.MoveDocumentPageResponse;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.model.PageCheckResponse;
import pro.drarinia.axenapi.web.model.PageMoveLinkImpact;
import pro.drarinia.axenapi.web.model.PageMovePreviewResponse;
import pro.drarinia.axenapi.web.model.PageMovePreviewResponsePage;
import pro.drarinia.axenapi.web.model.PageProblem;
import pro.drarinia.axenapi.web.model.RenameDocumentPageRequest;
import pro.drarinia.axenapi.web.model.RenameDocumentPageResponse;
import pro.drarinia.axenapi.web.model.ValidateLinksResponse;
import pro.drarinia.axenapi.web.model.ValidateLinksResponseIssuesInner;
import pro.drarinia.axenapi.web.repository.DocPageGraphLinkRepository;
import pro.drarinia.axenapi.web.repository.DocumentationPageProblemRepository;
import pro.drarinia.axenapi.web.service.documentation.DocumentationAccessService;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationEditLock;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationLinkGraphNotReadyException;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationReadOnlyException;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphBuildService;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphChange;
import pro.drarinia.axenapi.web.service.linkgraph.PageMoveLinkService;
import pro.drarinia.axenapi.web.util.Utf8Support;
import pro.drarinia.axenapi.web.websocket.DocumentationIndexWebSocketSender;

/**
 * Локальная файловая реализация {@link DocumentationProvider}.
 * <p>
 * Источник документации для не-облачного профиля.
 * <p>
 * Синхронизирует {@code _index.json} локального Git-репозитория с файловой системой
 * и импортирует найденные YAML-спецификации.
 * <p>
 * Страницы документации в локальной файловой системе: поиск страниц и их узлов в index.json,
 * разбор содержимого и заголовков, ответы для проверки страницы и сведений о странице.
 * <p>
 * Documentation provider over a local directory tree for non-cloud profiles. The link graph, edit
 * lock and move-link beans are optional, and every use is guarded by a null check, so without them
 * the related step is simply skipped.
 */
@Slf4j
@Component
@NonCloudProfile
@RequiredArgsConstructor
public class LocalDocumentationProvider implements DocumentationProvider {

    private static class NoopDocPageIndexService extends DocPageIndexService {

        /**
         * Only indexJsonService and localGitRepositoryService are passed through; every other
         * superclass argument is null or, for the event publisher, a lambda that ignores its
         * event.
         */
        NoopDocPageIndexService(IndexJsonService indexJsonService, LocalGitRepositoryService localGitRepositoryService) {
            super(null, null, indexJsonService, localGitRepositoryService, event -> {
            }, null);
        }

        /**
         * With this instance no page is ever found by UUID, so callers always see an absent
         * record.
         */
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

    /**
     * Result of findPageParentContext: the directory that holds the page, the index node whose
     * child_pages lists it, and the page's own node. Both nodes are references into the tree that
     * was searched, so edits made to childNode are carried along when parentNode is written back.
     */
    private record PageParentContext(Path parentDir, ObjectNode parentNode, ObjectNode childNode) {}

    /**
     * The path a rename or move actually relocates: a single Markdown file when fileBased is true,
     * otherwise the page directory.
     */
    private record RenameSource(Path sourcePath, boolean fileBased) {}

  /**
   * Where createPage puts a new page. When fileBasedMdToConvert is not null, that Markdown file
   * may first be moved into parentDir so that its page becomes a directory page able to hold
   * children.
   */
  private record ResolvedCreateParent(Path parentDir, Path fileBasedMdToConvert) {
  }

    /**
     * Outcome of reading a page's main file. title is the first heading or the fallback;
     * encodingProblem means the bytes are not valid UTF-8; readFailed means the file was missing
     * or an I/O error occurred; details carries the exception message. reconcilePageProblem
     * ignores any result with readFailed set.
     */
    private record NodeContentResult(String title, boolean encodingProblem, String details, boolean readFailed) {}

    /**
     * Выбранный основной MD-файл директории: путь и факт наличия на диске.
     */
    private record MainDocFile(Path path, boolean exists) {}

    /** Запись дерева: имя директории или MD-файла. */
    private record TreeEntry(String name, boolean isDir) {}

    /**
     * File at the repository root whose gitignore-style rules are parsed into an IgnoreNode by
     * loadAxenapiIgnore; the sync and the YAML scan skip whatever those rules match.
     */
    private static final String IGNORE_FILE = ".axenapiignore";
    /**
     * Top-level service folders left out of the index and the YAML scan. Only whole names are
     * compared, so the folder itself and paths under it are excluded, never a folder whose name
     * merely starts the same way.
     */
    private static final Set<String> EXCLUDED_PATHS = Set.of("_eventgraph", "_specifications");
    /**
     * Compares the whole walker path with the set, so only the top-level entries with exactly
     * these names are dropped; a nested "docs/_eventgraph" still passes. The filter keeps no
     * state, so clone can return the same instance.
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

    /**
     * Used by syncIndexTreeWithGit: the exclusion above plus the ".md" suffix test. That method
     * still receives directory entries and tells them apart by FileMode.TREE.
     */
    private static final TreeFilter SYNC_FILTER = AndTreeFilter
            .create(EXCLUSION_FILTER, PathSuffixFilter.create(".md"));
    /**
     * Decides which working-tree entries discoverYamlSpecFiles sees. Backslashes are turned into
     * slashes first. Excluded top-level folders and everything under them are dropped, as is any
     * "files" folder content at the root or at any depth, while directories otherwise pass so the
     * walk can descend. Files pass only when they end in .yaml or .yml, in any case. Examples:
     * "api/Spec.YML" passes; "docs/files/x.yaml" is dropped because it contains "/files/";
     * "x/myfiles/a.yaml" passes, since only a whole "files" segment counts.
     */
    private static final TreeFilter YAML_SCAN_FILTER = new TreeFilter() {
        @Override
        public boolean include(TreeWalk walker) throws IOException {
            // A subtree such as "a/files" itself still passes these tests, but every entry under
            // it contains "/files/" and is rejected.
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

    /**
     * Absolute, normalized repository path, or null when the repository path is blank. It is
     * reassigned by refreshBaseDir on every ensureRepositoryReady call, and most methods resolve
     * and relativize against it, so they need it to be non-null.
     */
    @Getter
    private Path baseDir;
    /** Последний результат сканирования YAML при синхронизации индекса. */
    @Getter
    private List<String> lastDiscoveredYamlSpecs = List.of();
    /** Защита от параллельного синка */
    private final AtomicBoolean documentationSyncRunning = new AtomicBoolean(false);
    /**
     * Local Jackson mapper, used to create array nodes and to parse _page_links.json and the child
     * _index.json files read during search.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final LocalGitRepositoryService localGitRepositoryService;
    private final GitCommandService gitCommandService;
    private final IndexJsonService indexJsonService;
    /**
     * Not final, so the generated constructor leaves it out; init assigns the no-op implementation
     * before any other method runs.
     */
    private DocPageIndexService docPageIndexService;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final DocPageGraphLinkRepository linkRepository;
    private final PageLinksService pageLinksService;
    private final EventGraphService eventGraphService;

    /**
     * Optional link-graph builder. Without it, notifyLinkGraph and the public link-graph hooks
     * return at once, and movePage skips the link pre-check.
     */
    @Autowired(required = false)
    private LinkGraphBuildService linkGraphBuildService;

    /**
     * Optional lock. When it is absent, assertDocumentationWritable lets every write through.
     */
    @Autowired(required = false)
    private DocumentationEditLock documentationEditLock;

    /**
     * Optional link rewriter. The pre-move relationship check needs both this and
     * linkGraphBuildService, while the rewrite after a physical move needs only this bean.
     */
    @Autowired(required = false)
    private PageMoveLinkService pageMoveLinkService;

    /**
     * Injected as a lazy proxy, so the bean is only looked up when the sync's YAML stage first
     * calls it.
     */
    @Lazy
    @Autowired
    private DocumentationYamlAutoLinkService documentationYamlAutoLinkService;

    /**
     * Может отсутствовать; нотификация индекса опциональна.
     */
    @Autowired(required = false)
    private DocumentationIndexWebSocketSender documentationIndexWebSocketSender;

    /**
     * Optional store of page problems. Without it, problem lists are empty and encoding problems
     * are neither recorded nor cleared.
     */
    @Autowired(required = false)
    private DocumentationPageProblemRepository pageProblemRepository;

    /**
     * Optional message source. Without it, localizeProblemText returns the raw message key.
     */
    @Autowired(required = false)
    private MessageHelper messageHelper;

    /**
     * Optional. When present, checkPage takes the repository id from the caller's scope; otherwise
     * the configured documentation repository id is used.
     */
    @Autowired(required = false)
    private DocumentationAccessService documentationAccessService;

    /**
     * Created here rather than injected. It reads the disk snapshot that
     * syncDocumentationIndexLocked takes before a sync and compares with afterwards to count
     * changed pages.
     */
    private final IndexPageSnapshotService indexPageSnapshotService = new IndexPageSnapshotService();

    /**
     * Captures the text between "](" and the next ")": "[a](docs/x.md)" yields "docs/x.md". Image
     * links "![..](..)" match as well, and a target that itself contains ")" is cut at the first
     * one.
     */
    private static final Pattern MARKDOWN_LINK_TARGET_PATTERN = Pattern.compile("\\]\\(([^)]+)\\)");

    /**
     * MULTILINE makes ^ and $ apply per line. Group 1 is a Markdown heading with one "#" followed
     * by whitespace, so "## Sub" does not match; group 2 is the inner text of an <h1> tag written
     * on one line, with any attributes and in any case. Example: "  # Intro  " yields "Intro" once
     * the caller trims it.
     */
    private static final Pattern HEADING_PATTERN = Pattern.compile("^\\s*(?:#\\s+(.+)|<h1[^>]*>(.+?)</h1>)\\s*$",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    @PostConstruct
    public void init() {
        // Assigned before refreshBaseDir so that resolveContentPath(Path, String) always has a
        // delegate; baseDir may still be null afterwards when no repository path is configured.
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
        // IndexJsonService is told about the new base only when the path changes. A blank
        // repository path clears baseDir here but leaves the base held by IndexJsonService as it
        // was.
        if (baseDir == null || !baseDir.equals(newBase)) {
            baseDir = newBase;
            indexJsonService.setBaseDir(baseDir);
        }
    }

    /**
     * Переименовывает страницу: обновляет физические файлы и запись в индексе.
     */
    public RenameDocumentPageResponse renamePage(RenameDocumentPageRequest request) throws IOException {
        // Runs before the lock check so that baseDir points at the current repository before
        // anything is resolved against it.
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

        // Leading slashes and backslashes are normalized; validatePath then rejects blank paths
        // and any path containing "..".
        String relativePath = stripLeadingSlashes(pageRef.getRelativePath());
        validatePath(relativePath);

        ObjectNode rootIndex = indexJsonService.read(baseDir);
        // Tries the path as given, then with ".md" appended, then by title or name through the
        // index; null means none of these exists on disk.
        Path resolvedPath = resolveDocumentationPath(relativePath, rootIndex);

        if (resolvedPath == null || !resolvedPath.startsWith(baseDir)) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                    Map.of("0", relativePath));
        }

        // The request's explicit id wins; otherwise extractPageId reads the page's parent index,
        // which throws PageNotFoundException when no entry matches.
        String pageId = resolvePageId(pageRef, resolvedPath);
        // Searches the whole tree from the root, descending only into children whose directories
        // exist, and returns the first parent that lists this id.
        PageParentContext pageContext = findPageParentContext(rootIndex, baseDir, pageId);
        if (pageContext == null) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                    Map.of("0", "Страница не найдена в индексе по id: " + pageId));
        }

        ObjectNode parentNode = pageContext.parentNode();
        Path parentDir = pageContext.parentDir();
        ObjectNode childNode = pageContext.childNode();
        // The index decides whether a directory or a single file is renamed: a node with children
        // or an existing dir_name directory is always treated as a directory page, whatever path
        // the caller sent.
        RenameSource renameSource = resolveRenameSource(resolvedPath, parentDir, childNode);
        Path sourcePath = renameSource.sourcePath();
        boolean isFileBased = renameSource.fileBased();
        validateExistingRenameSource(renameSource);

        // A parent equal to baseDir's own parent means the page would be the repository root
        // itself.
        if (parentDir == null || parentDir.equals(baseDir.getParent())) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                    Map.of("0", "Нельзя переименовать корень"));
        }

        // For a file page the extension is stripped case-insensitively, so "Guide.MD" gives
        // "Guide"; a directory page uses its folder name unchanged.
        String oldDirName = isFileBased
                ? sourcePath.getFileName().toString().replaceAll("(?i)\\.md$", "")
                : sourcePath.getFileName().toString();
        // The old title is needed to decide whether the first heading of the content file should
        // be rewritten; the index title wins, then a lookup by file or folder, then the bare name.
        String oldTitle = childNode.has("title") && childNode.get("title").isTextual()
                ? childNode.get("title").asText()
                : (isFileBased ? resolveFileBasedTitle(rootIndex, sourcePath, oldDirName)
                        : resolveDirBasedTitle(parentDir, oldDirName));
        // Example: "API: v2?" becomes "API_ v2_". Because "/" is replaced too, a new title can
        // never create nested folders.
        String newDirName = sanitizeName(newTitle);

        // When the sanitized name is unchanged (for instance "Guide" to "Guide.", whose trailing
        // dot is dropped), nothing is moved and only the title and heading change.
        if (newDirName.equals(oldDirName)) {
            return renamePageTitleOnly(sourcePath, parentDir, parentNode, childNode, oldTitle, newTitle, isFileBased);
        }

        Path targetPath = parentDir.resolve(newDirName).normalize();
        // Any existing entry with that name, file or directory, blocks the rename before anything
        // is touched.
        if (Files.exists(targetPath)) {
            throw new PageConflictException(AppCodeMessageKey.RESP_PAGE_CONFLICT,
                    Map.of("0", newDirName));
        }

        // The two lists collect the paths to stage in Git. The rollbacks collect undo actions that
        // run newest-first if any later step throws. The source is recorded as removed up front.
        List<String> gitRemovedPaths = new ArrayList<>();
        List<String> gitAddedPaths = new ArrayList<>();
        List<Runnable> rollbacks = new ArrayList<>();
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

            // The node is updated before the content file is renamed; on failure only the disk
            // moves are undone, not these in-memory edits.
            childNode.put("dir_name", newDirName);
            childNode.put("title", newTitle);

            String contentFileName = renamePrimaryContentFile(
                    targetPathAfterRename, childNode, newDirName, oldTitle, newTitle,
                    gitRemovedPaths, gitAddedPaths, rollbacks);
            // A file page keeps its existing file_content when no content file is found, while a
            // directory page loses the field.
            if (contentFileName != null) {
                childNode.put("file_content", contentFileName);
            } else if (!isFileBased) {
                childNode.remove("file_content");
            }

            // The index is written only after every disk move has succeeded; an IOException from
            // the checks below still undoes the moves through the catch block.
            indexJsonService.write(parentDir, parentNode);
            assertRenameSourceRemoved(sourcePath, targetPathAfterRename);
            if (!isFileBased) {
                assertNoOrphanPageArtifacts(parentDir, oldDirName);
            }

            String oldRepositoryPath = toRepositoryRelativePath(sourcePath);
            String newRepositoryPath = toRepositoryRelativePath(targetPathAfterRename);
            // Rewrites links held in any Markdown file in the repository; each file it changes is
            // added to the Git paths and reported to the link graph.
            updateMarkdownLinksAfterPageRename(oldRepositoryPath, newRepositoryPath, gitAddedPaths);

            // Cleared before staging so that nothing after this point undoes the disk changes;
            // stageRenameInGit only logs its own failures.
            rollbacks.clear();
            stageRenameInGit(gitRemovedPaths, gitAddedPaths);
            publishPageRenamedEvent(pageId, sourcePath, targetPathAfterRename);

            RenameDocumentPageResponse response = new RenameDocumentPageResponse();
            response.setRelativePath(toRepositoryRelativePath(targetPathAfterRename));
            // The link graph keeps the page under its Markdown file, not under the page directory.
            notifyLinkGraph(LinkGraphChange.rename(pageId, oldRepositoryPath, contentFileName != null
                    ? toRepositoryRelativePath(targetPathAfterRename.resolve(contentFileName)) : newRepositoryPath));
            return response;
        } catch (IOException | RuntimeException e) {
            runRenameRollbacks(rollbacks);
            throw e;
        }
    }

    /**
     * Rename path for an unchanged folder or file name: the index title and a matching first
     * heading change, and the content file is staged as added. The returned path is the unchanged
     * source path.
     */
    private RenameDocumentPageResponse renamePageTitleOnly(Path sourcePath, Path parentDir,
            ObjectNode parentNode, ObjectNode childNode, String oldTitle, String newTitle,
            boolean isFileBased) throws IOException {
        childNode.put("title", newTitle);
        indexJsonService.write(parentDir, parentNode);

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
     * Turns a flat page file into a directory page. Example: with parent/Old.md and the new name
     * "New", it creates parent/New, moves the file to parent/New/Old.md and then to
     * parent/New/New.md, and returns parent/New.
     */
    private Path renameFileBasedPagePhysically(
            Path sourcePath,
            Path targetPath,
            String newDirName,
            List<String> gitRemovedPaths,
            List<String> gitAddedPaths,
            List<Runnable> rollbacks) throws IOException {
        Files.createDirectories(targetPath);
        // Files.delete only removes an empty directory, so this undo succeeds only after the file
        // moves registered later have already been undone, which the newest-first order provides.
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

        // The file is renamed to the new folder name so that the page keeps the <dirName>.md
        // convention that findPrimaryContentFile tries first.
        Path normalizedMd = targetPath.resolve(newDirName + ".md");
        if (!newMdPath.equals(normalizedMd) && Files.exists(newMdPath)) {
            gitRemovedPaths.add(toRepositoryRelativePath(newMdPath));
            atomicMove(newMdPath, normalizedMd);
            rollbacks.add(() -> atomicMoveQuiet(normalizedMd, newMdPath));
            gitAddedPaths.add(toRepositoryRelativePath(normalizedMd));
        }
        assertRenameSourceRemoved(sourcePath, normalizedMd);
        return targetPath;
    }

    /**
     * Moves the whole page directory. The content file found inside, under its old name, is
     * recorded as removed because renamePrimaryContentFile may rename it next. A flat "<old>.md"
     * lying beside the directory is moved to "<new>.md" with its own undo step.
     */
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
        atomicMove(sourcePath, targetPath);
        rollbacks.add(() -> atomicMoveQuiet(targetPath, sourcePath));
        assertRenameSourceRemoved(sourcePath, targetPath);
        gitAddedPaths.add(toRepositoryRelativePath(targetPath));

        Optional<Path> primaryBeforeRename = findPrimaryContentFile(targetPath, childNode);
        if (primaryBeforeRename.isPresent()) {
            gitRemovedPaths.add(toRepositoryRelativePath(primaryBeforeRename.get()));
        }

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
     * Renames the page's main file inside the already moved directory to <newDirName>.md and
     * rewrites its first heading when it still shows the old title. Example: New/Old.md becomes
     * New/New.md. Returns the new file name, or null when no content file can be found.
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
     * Order of choice: the index file_content when that file exists, then <dirName>.md, index.md
     * and readme.md, and finally the single .md file in the folder. Two or more unnamed .md files
     * give an empty result. Files.list throws IOException when pageDir is not a directory.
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

        Path readme = pageDir.resolve("readme.md");
        if (Files.isRegularFile(readme)) {
            return Optional.of(readme);
        }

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

    /**
     * A file page is its own content file, or null once it has disappeared; a directory page goes
     * through findPrimaryContentFile.
     */
    private Path resolvePrimaryContentFile(Path sourcePath, ObjectNode childNode, boolean isFileBased)
            throws IOException {
        if (isFileBased) {
            return Files.isRegularFile(sourcePath) ? sourcePath : null;
        }
        return findPrimaryContentFile(sourcePath, childNode).orElse(null);
    }

    /**
     * Обновляет H1 в .md после переименования, если он совпадает со старым title.
     */
    private void updateMarkdownH1IfMatches(Path mdFile, String oldTitle, String newTitle) throws IOException {
        // Only the first line is examined, and it must carry the old title exactly (case included)
        // after trimming. Files.write writes each line followed by the platform line separator, so
        // line endings are normalized and a final newline is added.
        if (!Files.isRegularFile(mdFile) || oldTitle == null || newTitle == null || oldTitle.equals(newTitle)) {
            return;
        }
        List<String> lines = Files.readAllLines(mdFile, StandardCharsets.UTF_8);
        if (lines.isEmpty()) {
            return;
        }
        String firstLine = lines.get(0).trim();
        String headingText = extractHeadingText(firstLine);
        if (headingText == null || !headingText.equals(oldTitle.trim())) {
            return;
        }
        if (firstLine.startsWith("#")) {
            lines.set(0, "# " + newTitle);
        } else if (firstLine.toLowerCase().startsWith("<h1")) {
            // An HTML heading is rewritten without the attributes its old tag had.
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
        // Blank or identical paths mean there is nothing to rewrite.
        if (oldRepositoryPath == null || newRepositoryPath == null
                || oldRepositoryPath.isBlank() || newRepositoryPath.isBlank()
                || oldRepositoryPath.equals(newRepositoryPath)) {
            return;
        }

        String oldPrefix = oldRepositoryPath.replace("\\", "/");
        String newPrefix = newRepositoryPath.replace("\\", "/");

        // Every .md file under baseDir is checked, including service folders and files folders;
        // link targets are compared as repository-relative strings, so only links written in that
        // form are matched.
        try (Stream<Path> walk = Files.walk(baseDir)) {
            for (Path mdFile : walk.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".md"))
                    .toList()) {
                if (updateMarkdownFileLinkPrefixes(mdFile, oldPrefix, newPrefix)) {
                    gitAddedPaths.add(toRepositoryRelativePath(mdFile));
                    notifyPageMarkdownEdited(toRepositoryRelativePath(mdFile));
                }
            }
        }
    }

    /**
     * A file that is not valid UTF-8 makes Files.readString throw a CharacterCodingException; such
     * files are skipped with a warning instead of failing the rename.
     */
    private boolean updateMarkdownFileLinkPrefixes(Path mdFile, String oldPrefix, String newPrefix) throws IOException {
        String content;
        try {
            content = Files.readString(mdFile, StandardCharsets.UTF_8);
        } catch (CharacterCodingException e) {
            log.warn("Файл документации не в кодировке UTF-8, ссылки в нём не обновлены: {}", mdFile);
            return false;
        }
        String updated = replaceMarkdownLinkTargets(content, oldPrefix, newPrefix);
        if (content.equals(updated)) {
            return false;
        }
        Files.writeString(mdFile, updated, StandardCharsets.UTF_8);
        return true;
    }

    /**
     * Rebuilds the content link by link. Each target is trimmed before it is put back, so "]( a.md
     * )" comes out as "](a.md)" even when its prefix does not match, and the file then counts as
     * changed.
     */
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
        result.append(content.substring(lastAppend));
        return result.toString();
    }

    /**
     * Examples with old "guide/Old" and new "guide/New": "guide/Old" becomes "guide/New";
     * "guide/Old.md" and "guide/Old/Old.md" both become "guide/New/New.md"; "guide/Old/img.png"
     * becomes "guide/New/img.png". Web and mail links and bare UUID targets are returned
     * unchanged, as is anything else.
     */
    private String replaceLinkTargetPrefix(String target, String oldPrefix, String newPrefix) {
        if (target.startsWith("http://") || target.startsWith("https://") || target.startsWith("mailto:")) {
            return target;
        }
        if (target.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")) {
            return target;
        }
        String normalized = target.replace("\\", "/");
        if (normalized.equals(oldPrefix)) {
            return newPrefix;
        }
        if (normalized.equals(oldPrefix + ".md")) {
            return newPrefix + "/" + leafName(newPrefix) + ".md";
        }
        if (normalized.startsWith(oldPrefix + "/")) {
            String remainder = normalized.substring(oldPrefix.length() + 1);
            String oldLeaf = leafName(oldPrefix);
            String newLeaf = leafName(newPrefix);
            if (remainder.equals(oldLeaf + ".md")) {
                return newPrefix + "/" + newLeaf + ".md";
            }
            return newPrefix + "/" + remainder;
        }
        return target;
    }

    /**
     * Example: "guide/New" gives "New"; a path without a slash is returned whole.
     */
    private String leafName(String repositoryPath) {
        String normalized = repositoryPath.replace("\\", "/");
        int slash = normalized.lastIndexOf('/');
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    /**
     * Applied to a single trimmed line, so the MULTILINE anchors cover just that line; null means
     * the line is not a first-level heading.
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

    /**
     * The atomic move is tried first; where the file system cannot do it, a plain move that may
     * replace an existing target is used. Callers check for existing targets beforehand.
     */
    private void atomicMove(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * For undo steps only: a failure is logged instead of thrown, so the remaining undo steps
     * still run.
     */
    private void atomicMoveQuiet(Path source, Path target) {
        try {
            atomicMove(source, target);
        } catch (IOException ex) {
            log.warn("Не удалось откатить перемещение {} -> {}: {}", source, target, ex.getMessage());
        }
    }

    /**
     * Reverses the list in place and runs the last registered action first, so a file goes back
     * before the directory that held it is removed.
     */
    private void runRenameRollbacks(List<Runnable> rollbacks) {
        Collections.reverse(rollbacks);
        for (Runnable rollback : rollbacks) {
            rollback.run();
        }
    }

    /**
     * A Git staging failure does not fail the operation; disk and index stay changed and only a
     * warning is logged.
     */
    private void stageRenameInGit(List<String> removedPaths, List<String> addedPaths) {
        try {
            gitCommandService.stageDocumentationRename(removedPaths, addedPaths);
        } catch (RuntimeException ex) {
            log.warn("Не удалось застейджить переименование в Git: {}", ex.getMessage());
        }
    }

    /**
     * The page id must parse as a UUID; otherwise the event is skipped with a warning.
     */
    private void publishPageRenamedEvent(String pageId, Path oldPath, Path newPath) {
        try {
            applicationEventPublisher.publishEvent(new DocPageIndexService.PageRenamedEvent(
                    UUID.fromString(pageId), oldPath, newPath));
        } catch (IllegalArgumentException ex) {
            log.warn("Failed to publish PageRenamedEvent for {}: {}", pageId, ex.getMessage());
        }
    }

    /**
     * Example: "/repo/guide/a.md" with baseDir "/repo" gives "guide/a.md". A path outside baseDir
     * yields a path that starts with "..".
     */
    private String toRepositoryRelativePath(Path path) {
        return baseDir.relativize(path.toAbsolutePath().normalize()).toString().replace("\\", "/");
    }

    /**
     * Looks only at the direct children of the given node.
     */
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
        // Depth-first: the direct children of each node are tested before any of them is entered,
        // and descent happens only through children whose directory exists on disk, so an entry
        // below a missing folder is not found.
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

    /**
     * The index decides first. A directory page is looked up by dir_name (exact name, then any
     * case), then through resolvePhysicalDirectoryForIndexNode, and must exist as a folder. Only a
     * node that is not a directory page falls back to the kind of the resolved path.
     */
    private RenameSource resolveRenameSource(Path resolvedPath, Path parentDir, ObjectNode childNode) {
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

    /**
     * A node counts as a directory page when has_children is true, when child_pages is a non-empty
     * array, or when dir_name names a folder that exists (in any case). A dir_name whose folder is
     * missing does not count.
     */
    private boolean isDirectoryBasedPage(ObjectNode childNode, Path parentDir) {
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
     * Checks that the chosen source exists with the expected kind, a regular file for a file page
     * and a directory otherwise; any mismatch is reported as page-not-found.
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

    /**
     * Paths that are equal after normalization are accepted, since the source then is the target.
     * The IOException makes the caller's catch block run the undo steps.
     */
    private void assertRenameSourceRemoved(Path sourcePath, Path targetPath) throws IOException {
        if (sourcePath == null || targetPath == null) {
            return;
        }
        if (Files.exists(sourcePath) && !sourcePath.normalize().equals(targetPath.normalize())) {
            throw new IOException("Переименование оставило исходный путь на диске: " + sourcePath);
        }
    }

    /**
     * After a directory page is renamed, neither the old folder nor a flat "<old>.md" beside it
     * may remain.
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
        // Only nodes with a non-blank textual dir_name are candidates, so file nodes never
        // qualify. This lets a folder renamed outside the application keep the id of its earlier
        // entry, but only when exactly one entry lost its folder.
        List<ObjectNode> orphans = new ArrayList<>();
        for (JsonNode child : children) {
            if (!child.isObject()) continue;
            ObjectNode childObj = (ObjectNode) child;
            if (!childObj.has("dir_name") || !childObj.get("dir_name").isTextual()) continue;
            String indexDirName = childObj.get("dir_name").asText().trim();
            if (indexDirName.isEmpty()) continue;
            if (textEquals(indexDirName, diskDirName)) continue; // совпадает с диском — не orphan
            if (resolveChildDirectory(parentDir, indexDirName) == null) {
                orphans.add(childObj);
            }
        }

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
        // Same idea for files. The name check ignores case, while the existence check resolves
        // file_content with its exact spelling.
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
        // Title precedence: a node that still had child entries takes the passed title. A node
        // whose recorded file name changed takes the new file's stem, and the first heading of
        // that file is rewritten to match. Otherwise a non-blank existing title is kept, and the
        // passed title is the last resort. Example: a file_content of "Intro.md" with
        // "Overview.md" found on disk gives the title "Overview".
        boolean hadLeftoverChildren = fileNode.has("child_pages")
                && fileNode.get("child_pages").isArray()
                && fileNode.get("child_pages").size() > 0;
        String oldFile = fileNode.has("file_content") && fileNode.get("file_content").isTextual()
                ? fileNode.get("file_content").asText().trim()
                : null;
        boolean fileChanged = oldFile != null && !oldFile.equals(fileName);
        String fileStem = mdFileStem(fileName, title);

        String finalTitle;
        // The sync removes the title of nodes with a recorded encoding problem before calling this
        // method, so those fall through to the passed fallback title.
        if (hadLeftoverChildren) {
            // Нода была папочной — берём переданный title.
            finalTitle = title;
        } else if (fileChanged) {
            // Имя файла изменилось: title и H1 обновляем на имя нового файла.
            finalTitle = fileStem;
            log.info("Обновляю title/H1 file-based после внешнего rename: '{}' → '{}'",
                    fileNode.path("title").asText(""), finalTitle);
            try {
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
        // A file node carries no dir_name and has an empty child_pages array, the shape
        // findChildByFileName relies on.
        fileNode.remove("dir_name");
        if (fileNode.has("child_pages") && fileNode.get("child_pages").isArray()) {
            ((ArrayNode) fileNode.get("child_pages")).removeAll();
        } else {
            fileNode.putArray("child_pages");
        }
    }

  /**
   * Finds the parent's node by walking dir_name segments from the root (any case), then the file
   * entry whose file_content equals the file name; when either step fails, the bare name is
   * returned.
   */
  private String resolveFileBasedTitle(ObjectNode rootIndex, Path pagePath, String fallbackName) {
    Path parentDir = pagePath.getParent();
    if (parentDir == null) {
      return fallbackName;
    }
    String parentRel = baseDir.relativize(parentDir).toString().replace("\\", "/");
    String[] parentSegments = parentRel.isEmpty() ? new String[0] : parentRel.split("/");
    ObjectNode parentNode = findNodeByPath(rootIndex, parentSegments);
    if (parentNode != null && parentNode.has("child_pages")) {
      String fileName = pagePath.getFileName().toString();
      ObjectNode child = findChildByFileName(
          (ArrayNode) parentNode.get("child_pages"),
          fileName);
      if (child != null && child.has("title")) {
        return child.get("title").asText();
      }
    }
    return fallbackName;
  }

  /**
   * Reads the parent folder's index and matches dir_name exactly; without a match the folder name
   * itself is the title.
   */
  private String resolveDirBasedTitle(Path parentDir, String dirName) throws IOException {
    ObjectNode parentIndex = indexJsonService.read(parentDir);
    if (parentIndex.has("child_pages")) {
      ObjectNode child = findChildByDirName(
          (ArrayNode) parentIndex.get("child_pages"),
          dirName);
      if (child != null && child.has("title")) {
        return child.get("title").asText();
      }
    }
    return dirName;
  }

  /**
   * Deletes a page by path, without going through the index. A file whose stem equals its folder
   * name, such as "guide/Setup/Setup.md", means the whole folder "guide/Setup" is removed and the
   * id is looked up in the index of "guide". Any other path is removed alone, and its id comes
   * from its parent index. An unindexed page is removed from disk only.
   */
  public DeleteDocumentPageResponse deletePage(DeleteDocumentPageRequest request) throws IOException {
    ensureRepositoryReady();
    assertDocumentationWritable();
    if (request == null || request.getRelativePath() == null) {
      throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
          Map.of("0", "relativePath is required"));
    }
    String relativePath = stripLeadingSlashes(request.getRelativePath());
    validatePath(relativePath);
    Path pagePath = baseDir.resolve(relativePath).normalize();
    if (!pagePath.startsWith(baseDir)) {
      throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", relativePath));
    }
    if (!Files.isRegularFile(pagePath) && !Files.isDirectory(pagePath)) {
      throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", relativePath));
    }
    Path deleteTarget = pagePath;
    Path indexParentDir = pagePath.getParent();
    // A parent equal to baseDir's own parent means the path is the repository root.
    if (indexParentDir == null || indexParentDir.equals(baseDir.getParent())) {
      throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
          Map.of("0", "Cannot delete root"));
    }
    String pageId = null;
    if (Files.isRegularFile(pagePath)) {
      Path pageDir = pagePath.getParent();
      String dirName = pageDir.getFileName().toString();
      if (mdFileStem(pagePath.getFileName().toString(), "").equals(dirName)) {
        deleteTarget = pageDir;
        indexParentDir = pageDir.getParent();
        // Each child's content path is computed as if it lived in pageDir: its file_content, or
        // <pageDir name>.md when that field is absent.
        pageId = findChildIdByContentFile(indexParentDir, pageDir, pagePath).orElse(null);
      }
    }
    // Only when the main-file case did not apply, that is when the path itself is deleted, is the
    // parent index asked for the id; if the main-file lookup found nothing, the index stays
    // untouched.
    if (pageId == null && pagePath.equals(deleteTarget)) {
      try {
        pageId = extractPageId(pagePath);
      } catch (PageNotFoundException | IOException e) {
        log.warn("Страница не проиндексирована, удаляем только с диска: {}", relativePath, e);
      }
    }
    // The file list is taken before deletion, since the files cannot be listed afterwards; Git
    // needs each removed file path.
    List<String> gitDeletedPaths = collectRepositoryRelativeFiles(deleteTarget);
    try {
      if (Files.isDirectory(deleteTarget)) {
        deleteRecursivelyWithRetry(deleteTarget);
      } else {
        Files.deleteIfExists(deleteTarget);
      }
    } catch (IOException e) {
      log.error("Ошибка удаления {}: {}", deleteTarget, e.getMessage(), e);
      throw new BadRequestException(AppCodeMessageKey.RESP_DELETE_FAILED,
          Map.of("0", deleteTarget.getFileName().toString(), "1", e.getMessage()));
    }
    // A failure to update the parent index is logged but does not fail the delete, since the files
    // are already gone.
    if (pageId != null && indexParentDir != null) {
      try {
        ObjectNode parentIndex = indexJsonService.read(indexParentDir);
        indexJsonService.removeChild(parentIndex, pageId);
        indexJsonService.sortChildPagesById(parentIndex);
        indexJsonService.compactChildOrders(parentIndex);
        indexJsonService.write(indexParentDir, parentIndex);
      } catch (IOException e) {
        log.warn("Не удалось обновить родительский _index.json при удалении страницы {}", pageId, e);
      }
    }
    stageDeleteInGit(gitDeletedPaths);
    // The event needs a UUID; an unindexed page publishes nothing.
    if (pageId != null) {
      try {
        UUID uuid = UUID.fromString(pageId);
        applicationEventPublisher.publishEvent(new DocPageIndexService.PageDeletedEvent(uuid, deleteTarget));
      } catch (IllegalArgumentException ex) {
        log.warn("Не удалось опубликовать PageDeletedEvent для {}: {}", pageId, ex.getMessage(), ex);
      }
    }
    String relativeParentPath = baseDir.relativize(indexParentDir).toString();
    // Reports whether the parent still has subdirectories on disk; the repository root is queried
    // as ".".
    boolean parentHasChildren = indexParentDir != null && hasChildren(relativeParentPath.isEmpty() ? "." : relativeParentPath);
    DeleteDocumentPageResponse response = new DeleteDocumentPageResponse();
    response.setParentHasChildren(parentHasChildren);
    // The link graph receives the path the caller sent, even when a whole folder was removed.
    notifyLinkGraph(LinkGraphChange.delete(pageId, relativePath));
    return response;
  }

  /**
   * Returns repository-relative paths of regular files only; folders themselves are not listed,
   * and a missing target gives an empty list.
   */
  private List<String> collectRepositoryRelativeFiles(Path deleteTarget) throws IOException {
    List<String> paths = new ArrayList<>();
    if (deleteTarget == null || !Files.exists(deleteTarget)) {
      return paths;
    }
    if (Files.isRegularFile(deleteTarget)) {
      paths.add(toRepositoryRelativePath(deleteTarget));
      return paths;
    }
    try (Stream<Path> walk = Files.walk(deleteTarget)) {
      walk.filter(Files::isRegularFile)
          .forEach(file -> paths.add(toRepositoryRelativePath(file)));
    }
    return paths;
  }

  /**
   * As with renames, a Git failure only logs a warning.
   */
  private void stageDeleteInGit(List<String> deletedPaths) {
    try {
      gitCommandService.stageDocumentationDelete(deletedPaths);
    } catch (RuntimeException ex) {
      log.warn("Не удалось синхронизировать Git-индекс после удаления страницы: {}", ex.getMessage());
    }
  }

  /**
   * Any I/O error reading the index gives an empty result, and the page is then deleted without an
   * index change.
   */
  private Optional<String> findChildIdByContentFile(Path indexParentDir, Path pageDir, Path contentFile) {
    try {
      JsonNode children = indexJsonService.read(indexParentDir).path("child_pages");
      if (!children.isArray()) {
        return Optional.empty();
      }
      for (JsonNode child : children) {
        if (child instanceof ObjectNode obj
            && contentFile.equals(baseDir.resolve(resolveContentPath(pageDir, obj)).normalize())
            && obj.has("id")) {
          return Optional.of(obj.get("id").asText());
        }
      }
    } catch (IOException ignored) {
      // ошибка чтения индекса игнорируется
    }
    return Optional.empty();
  }

  /**
   * Up to five attempts with 500 ms pauses between them, so at most four pauses of about two
   * seconds in total. An interrupt restores the thread's flag and stops retrying, and the last
   * error is rethrown.
   */
  private void deleteRecursivelyWithRetry(Path dir) throws IOException {
    IOException lastException = null;
    for (int attempt = 0; attempt < 5; attempt++) {
      try {
        deleteRecursively(dir);
        return;
      } catch (IOException e) {
        lastException = e;
        log.warn("Не удалось удалить файл/директорию {}, попытка {}/5: {}", dir, attempt + 1, e.getMessage());
        if (attempt < 4) {
          try { Thread.sleep(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
        }
      }
    }
    if (lastException != null) throw lastException;
  }

  /**
   * The reverse-sorted walk deletes entries before the folders that contain them; the unchecked
   * wrapper needed inside forEach is unwrapped so callers still see an IOException.
   */
  private void deleteRecursively(Path dir) throws IOException {
    if (Files.isDirectory(dir)) {
      try (var stream = Files.walk(dir)) {
        stream.sorted(Comparator.reverseOrder()).forEach(path -> {
          try {
            Files.delete(path);
          } catch (IOException ex) {
            throw new UncheckedIOException(ex);
          }
        });
      } catch (UncheckedIOException e) {
        throw e.getCause();
      }
    } else {
      Files.delete(dir);
    }
  }

  /**
   * Рекурсивно создаёт {@code _index.json} для всех директорий, начиная от корня до указанной.
   * Если индекс уже существует — не перезаписывает.
   */
  private void ensureDirectoryInIndex(Path dir) throws IOException {
    // Recurses to the topmost missing ancestor first, so parent indexes exist before their
    // children's. A folder counts as indexed when indexJsonService.read succeeds; only an
    // IOException leads to a new index with a random id and the folder name as title.
    if (dir == null || dir.equals(baseDir)) return;
    Path parent = dir.getParent();
    if (parent != null && !parent.equals(baseDir)) {
      ensureDirectoryInIndex(parent);
    }
    try {
      indexJsonService.read(dir);
    } catch (IOException e) {
      String id = UUID.randomUUID().toString();
      String title = dir.getFileName().toString();
      ObjectNode indexNode = indexJsonService.newIndex(id, title);
      indexJsonService.write(dir, indexNode);
      log.debug("Инициализирован индекс для директории: {}", dir);
    }
  }

  /**
   * Creates a page as a new folder holding one content file and registers it in the parent index.
   * Example: pageName "Release Notes", kind MARKDOWN and target "guide" give guide/Release
   * Notes/Release Notes.md containing "# Release Notes". The target may also name a Markdown page
   * file, which is first turned into a directory page.
   */
  public CreateDocumentPageResponse createPage(CreateDocumentPageRequest request) throws IOException {
    ensureRepositoryReady();
    assertDocumentationWritable();
    if (request == null) {
      throw new IllegalArgumentException("Запрос не может быть null");
    }

    String targetDirectory = request.getTargetDirectory();
    String pageName = request.getPageName();
    DocumentPageKind kind = request.getKind();

    if (targetDirectory == null || targetDirectory.isBlank()) {
      throw new IllegalArgumentException("targetDirectory не может быть пустым");
    }
    if (pageName == null || pageName.isBlank()) {
      throw new IllegalArgumentException("pageName не может быть пустым");
    }
    // A missing kind defaults to MARKDOWN.
    if (kind == null) {
      kind = DocumentPageKind.MARKDOWN;
    }

    final String extension;
    final String defaultContent;
    switch (kind) {
      case MARKDOWN -> {
        extension = ".md";
        defaultContent = "# " + pageName + System.lineSeparator();
      }
      case PLANTUML -> {
        extension = ".puml";
        defaultContent = "@startuml\n\n@enduml\n";
      }
      case OPENAPI -> {
        extension = ".yaml";
        defaultContent = "openapi: 3.0.0\ninfo:\n  title: " + pageName + "\n  version: 1.0.0\npaths: {}\n";
      }
      // Reached for enum values not handled above.
      default -> throw new IllegalArgumentException("Неподдерживаемый тип страницы: " + kind);
    }

    String normalizedDir = stripLeadingSlashes(targetDirectory);
    validatePath(normalizedDir);

    ResolvedCreateParent resolvedParent = resolveCreateParentDirectory(normalizedDir);
    Path parentDir = resolvedParent.parentDir();
    Path parentAsMdFile = resolvedParent.fileBasedMdToConvert();

    // Guards against a target that resolves outside the repository after normalization.
    if (!parentDir.startsWith(baseDir)) {
      throw new IllegalArgumentException("Путь выходит за пределы базовой директории");
    }

    // Conversion happens only when the planned parent folder is absent, or exists holding nothing
    // but the page's own file, index files and subfolders.
    boolean convertFileBasedParent = parentAsMdFile != null
        && Files.isRegularFile(parentAsMdFile)
        && (!Files.isDirectory(parentDir)
        || canReuseTargetDirectoryForFileConversion(parentDir, parentAsMdFile, parentAsMdFile.getFileName().toString()));

    if (convertFileBasedParent) {
      convertFileBasedParentToDirectory(parentDir, parentAsMdFile);
    } else if (!Files.exists(parentDir)) {
      Files.createDirectories(parentDir);
      ensureDirectoryInIndex(parentDir);
    } else {
      ensureDirectoryInIndex(parentDir);
    }

    // Catches the case where the parent path exists as a regular file.
    if (!Files.isDirectory(parentDir)) {
      throw new IllegalArgumentException("Родительская директория не является каталогом: " + parentDir);
    }

    ObjectNode parentIndexNode = indexJsonService.read(parentDir);

    String dirName = sanitizeName(pageName);
    Path pageDir = parentDir.resolve(dirName);

    // The name is sanitized first; any existing entry with that name aborts before anything is
    // created.
    if (Files.exists(pageDir)) {
      throw new PageConflictException(AppCodeMessageKey.RESP_PAGE_CONFLICT, Map.of("0", dirName));
    }

    Files.createDirectories(pageDir);

    Path contentFile = pageDir.resolve(dirName + extension);
    // Files.write creates the file, or truncates it when it already exists.
    Files.write(contentFile, defaultContent.getBytes(StandardCharsets.UTF_8));

    final String pageId = UUID.randomUUID().toString();
    indexJsonService.addOrUpdateChild(parentIndexNode, pageId, pageName, false);
    // The page is found by its content file, as for the pages that the index sync records.
    findChildById((ArrayNode) parentIndexNode.get("child_pages"), pageId)
        .put("file_content", contentFile.getFileName().toString());
    // The parent index is written only after the folder and file exist on disk.
    indexJsonService.write(parentDir, parentIndexNode);

    log.info("Создана страница: {} (id={}, kind={})", pageDir, pageId, kind);

    // The response and the link graph get the content file path, not the folder path.
    String relativePagePath = baseDir.relativize(contentFile).toString().replace("\\", "/");
    CreateDocumentPageResponse response = new CreateDocumentPageResponse();
    response.setRelativePath(relativePagePath);
    notifyLinkGraph(LinkGraphChange.create(pageId, relativePagePath));

    return response;
  }

  /**
   * Two input forms. "guide/Setup.md" (found in any case): when it is the main file of "guide",
   * the page goes into "guide"; otherwise into "guide/Setup", with guide/Setup.md as the file to
   * convert. "guide/Setup": a missing folder whose sibling guide/Setup.md is the main file of
   * "guide" resolves to "guide"; otherwise "guide/Setup" plus any sibling file.
   */
  private ResolvedCreateParent resolveCreateParentDirectory(String normalizedTarget) throws IOException {
    if (normalizedTarget.toLowerCase(Locale.ROOT).endsWith(".md")) {
      Path mdCandidate = baseDir.resolve(normalizedTarget).normalize();
      Path mdFile = resolveExistingPathCaseInsensitive(mdCandidate);
      if (mdFile == null || !Files.isRegularFile(mdFile)) {
        throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", normalizedTarget));
      }
      Path mdParent = mdFile.getParent();
      if (mdParent == null) {
        throw new IllegalArgumentException("Некорректный путь к markdown-файлу: " + normalizedTarget);
      }
      if (isMainContentFileOfDirectory(mdParent, mdFile)) {
        return new ResolvedCreateParent(mdParent, null);
      }
      String stem = mdFile.getFileName().toString();
      // Only a trailing ".md" in any case is cut, so "Setup.MD" gives "Setup".
      if (stem.toLowerCase(Locale.ROOT).endsWith(".md")) {
        stem = stem.substring(0, stem.length() - 3);
      }
      Path convertDir = mdParent.resolve(stem);
      return new ResolvedCreateParent(convertDir, mdFile);
    }

    Path parentDir = baseDir.resolve(normalizedTarget).normalize();
    Path siblingMd = resolveSiblingMarkdownForDirectoryPath(parentDir);
    if (siblingMd != null && !Files.isDirectory(parentDir)
        && isMainContentFileOfDirectory(siblingMd.getParent(), siblingMd)) {
      return new ResolvedCreateParent(siblingMd.getParent(), null);
    }
    return new ResolvedCreateParent(parentDir, siblingMd);
  }

    /**
     * Проверяет, является ли {@code mdFile} основным MD-файлом каталога {@code pageDir}:
     * файлом из {@code file_content} узла каталога, а при его отсутствии —
     * {@code <dirName>.md}, {@code index.md} или {@code readme.md}.
     */
    private boolean isMainContentFileOfDirectory(Path pageDir, Path mdFile) {
        // isSameFile makes sure the file really sits in pageDir. When the folder's index node has
        // a textual file_content, that field alone decides, ignoring case; the conventional names
        // apply only when there is no such node or the index cannot be read.
        if (pageDir == null || mdFile == null || !Files.isDirectory(pageDir) || !Files.isRegularFile(mdFile)) return false;
        try {
            if (!Files.isSameFile(mdFile.getParent(), pageDir)) return false;
        } catch (IOException e) {
            return false;
        }
        String fileName = mdFile.getFileName().toString();
        try {
            ObjectNode rootIndex = indexJsonService.read(baseDir);
            ObjectNode dirNode = resolveIndexNodeForDirectory(pageDir, rootIndex);
            if (dirNode != null && dirNode.has("file_content") && dirNode.get("file_content").isTextual()) {
                return fileName.equalsIgnoreCase(dirNode.get("file_content").asText().trim());
            }
        } catch (IOException ignored) {
            // fallback ниже
        }
        String dirName = pageDir.getFileName() != null ? pageDir.getFileName().toString() : "";
        return fileName.equalsIgnoreCase(dirName + ".md")
                || fileName.equalsIgnoreCase("index.md")
                || fileName.equalsIgnoreCase("readme.md");
    }

    /**
     * Находит фактический путь с tolerant-to-case сравнением (не различает ФайЛ.md и файл.md).
     * Возвращает точный путь {@link Path} если найден, иначе {@code null}.
     *
     * @param path путь для проверки
     * @return normalized path if found, else null
     */
    private Path resolveExistingPathCaseInsensitive(Path path) {
        // Only the last segment is compared without case; the parent must exist as spelled. When
        // several names differ only in case, the first in listing order is returned.
        if (path == null) return null;
        if (Files.exists(path)) return path.normalize();
        Path parent = path.getParent();
        if (parent == null || path.getFileName() == null || !Files.isDirectory(parent)) return null;
        String want = path.getFileName().toString();
        try (Stream<Path> stream = Files.list(parent)) {
            return stream
                    .filter(p -> p.getFileName().toString().equalsIgnoreCase(want))
                    .findFirst()
                    .map(Path::normalize)
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Находит для пути директории MD-файл с тем же именем рядом с ней, в родительском каталоге.
     * Сначала проверяет точное совпадение <dirName>.md, затем case-insensitive поиск.
     *
     * @param intendedDir путь к директории
     * @return путь к MD-файлу, если существует, иначе null
     */
    private Path resolveSiblingMarkdownForDirectoryPath(Path intendedDir) {
        // The directory itself need not exist; only its parent is listed.
        if (intendedDir == null || intendedDir.getParent() == null || intendedDir.getFileName() == null) return null;
        String expectedName = intendedDir.getFileName().toString() + ".md";
        Path exact = intendedDir.getParent().resolve(expectedName);
        if (Files.isRegularFile(exact)) return exact;
        try (Stream<Path> stream = Files.list(intendedDir.getParent())) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().equalsIgnoreCase(expectedName))
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Преобразует страницу, представленную как файл (равноуровневый .md), в страницу-директорию.
     * Создаёт директорию страницы, перемещает основной MD внутрь и обновляет index.
     * Если в родительском индексе файлового узла не было, создаёт новый индекс-узел.
     *
     * @param parentDir директория страницы (будущая директория)
     * @param parentMdFile файл страницы
     * @throws IOException при ошибках файловых операций или чтении/записи JSON индекса
     */
    private void convertFileBasedParentToDirectory(Path parentDir, Path parentMdFile) throws IOException {
        // The index entry is looked up in the grandparent index, first as a file node and then by
        // file_content; when found, it gains dir_name and an array of child pages. Example:
        // guide/Setup.md moves to guide/Setup/Setup.md and its entry gets dir_name "Setup". A
        // missing entry is created with the first heading, or the file stem, as title.
        String mdFileName = parentMdFile.getFileName().toString();
        Path mdInsideDir = parentDir.resolve(mdFileName);
        if (!Files.isDirectory(parentDir)) {
            Files.createDirectories(parentDir);
        }
        if (Files.isRegularFile(parentMdFile) && !parentMdFile.equals(mdInsideDir)) {
            // The replacing move is acceptable because callers have checked that an existing
            // folder holds only this file, index files and subfolders.
            Files.move(parentMdFile, mdInsideDir, StandardCopyOption.REPLACE_EXISTING);
        }
        Path grandparent = parentDir.getParent();
        if (grandparent == null) {
            throw new IllegalArgumentException("Нельзя конвертировать корневую страницу в каталог");
        }
        String dirName = parentDir.getFileName().toString();
        ObjectNode grandparentNode = indexJsonService.read(grandparent);
        if (!grandparentNode.has("child_pages") || !grandparentNode.get("child_pages").isArray()) {
            grandparentNode.set("child_pages", objectMapper.createArrayNode());
        }
        ArrayNode children = (ArrayNode) grandparentNode.get("child_pages");
        ObjectNode fileNode = findChildByFileName(children, mdFileName);
        if (fileNode == null) {
            fileNode = findChildByFileContent(children, mdFileName);
        }
        if (fileNode != null) {
            fileNode.put("dir_name", dirName);
            fileNode.put("file_content", mdFileName);
            if (!fileNode.has("child_pages") || !fileNode.get("child_pages").isArray()) {
                fileNode.set("child_pages", objectMapper.createArrayNode());
            }
            fileNode.put("has_children", fileNode.get("child_pages").size() > 0);
        } else {
            String title = extractTitleFromMdFile(mdInsideDir)
                    .orElse(mdFileName.endsWith(".md")
                            ? mdFileName.substring(0, mdFileName.length() - 3)
                            : mdFileName);
            String newId = UUID.randomUUID().toString();
            ObjectNode newNode = indexJsonService.newIndex(newId, title);
            newNode.put("dir_name", dirName);
            newNode.put("file_content", mdFileName);
            newNode.put("has_children", false);
            children.add(newNode);
        }
        // The grandparent is marked as having children unconditionally, since it now holds a
        // directory page.
        grandparentNode.put("has_children", true);
        indexJsonService.write(grandparent, grandparentNode);
        log.info("File-based страница {} преобразована в каталог {}", mdFileName, parentDir);
    }

    /**
     * findPageDirById returns a folder for directory pages and the file itself for file pages. A
     * folder's own _index.json is read as its node; a file's node is looked up in its parent index
     * by file_content. A node without dir_name has its content path resolved against its parent
     * folder, and a blank content path means not found.
     */
    @Override
    public DocumentationPageByUuidResponse getPageByUuid(UUID uuid, DocumentationRepositoryContext ctx) throws IOException {
        ensureRepositoryReady();
        Path pageDir = findPageDirById(uuid);
        ObjectNode pageNode = Files.isDirectory(pageDir) 
                ? indexJsonService.read(pageDir)
                : findChildByFileName((ArrayNode) indexJsonService.read(pageDir.getParent()).get("child_pages"), pageDir.getFileName().toString());
        if (!pageNode.has("title")) {
            throw new IllegalStateException("Запись в индексе не содержит 'title' для UUID: " + uuid);
        }
        String dirName = pageNode.has("dir_name") ? pageNode.get("dir_name").asText() : null;
        String title = pageNode.get("title").asText();
        Path subDir = dirName == null ? pageDir.getParent() : pageDir;
        String contentPath = resolveContentPath(subDir, pageNode);
        if (contentPath == null || contentPath.isBlank()) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", uuid.toString()));
        }
        List<String> tags = pageLinksService.getTags(uuid.toString());
        List<LinkedObject> linkedObjects = resolveLinkedObjects(pageNode, uuid);
        String normalizedFilePath = contentPath.startsWith("/") ? contentPath.substring(1) : contentPath;
        DocumentationPageByUuidResponse resp = new DocumentationPageByUuidResponse();
        resp.setUuid(uuid);
        resp.setFilePath(normalizedFilePath);
        resp.setTitle(title);
        resp.setTags(tags);
        resp.setLinkedObjects(linkedObjects);
        resp.setProblems(resolvePageProblemCodes(uuid));
        return resp;
    }

    /**
     * Same lookup with an empty repository context.
     */
    @Override
    public DocumentationPageByUuidResponse getPageByUuid(UUID pageUuid) throws IOException {
        return getPageByUuid(pageUuid, DocumentationRepositoryContext.empty());
    }

    /**
     * Возвращает коды проблем страницы из репозитория проблем или пустой список, если он недоступен.
     */
    private List<String> resolvePageProblemCodes(UUID pageId) {
        // A single-page batch query; the problem type names serve as codes.
        List<String> codes = new ArrayList<>();
        if (pageProblemRepository == null || pageId == null) {
            return codes;
        }
        String repositoryId = localGitRepositoryService.getDocumentationRepositoryId();
        List<PageProblemType> types = pageProblemRepository.findTypesByPages(repositoryId, List.of(pageId)).get(pageId);
        if (types == null) {
            return codes;
        }
        for (PageProblemType type : types) {
            codes.add(type.name());
        }
        return codes;
    }

    /**
     * Перепроверяет проблемы страницы и возвращает их актуальный список.
     */
    public PageCheckResponse checkPage(UUID pageId, DocumentationRepositoryContext ctx, Locale locale) throws IOException {
        // Resolves the page's content file and a fallback title, then re-checks it. Examples:
        // folder "Setup" with content "Setup.md" gives the fallback "Setup"; the file
        // "Notes.v2.md" gives "Notes.v2", since only the last extension is dropped.
        ensureRepositoryReady();
        String repositoryId = resolveRepositoryIdForContext(ctx);
        Path pageDir = findPageDirById(pageId);
        ObjectNode pageNode;
        String contentPath;
        Path contentFile;
        String fallbackTitle;
        if (Files.isDirectory(pageDir)) {
            pageNode = indexJsonService.read(pageDir);
            contentPath = resolveContentPath(pageDir, pageNode);
            contentFile = contentPath != null ? baseDir.resolve(contentPath).normalize() : null;
            String dirName = pageNode.has("dir_name") ? pageNode.get("dir_name").asText() : pageDir.getFileName().toString();
            fallbackTitle = contentFile != null
                    ? mdFileStem(contentFile.getFileName().toString(), dirName)
                    : dirName;
        } else {
            String fileName = pageDir.getFileName().toString();
            ObjectNode parentIndex = indexJsonService.read(pageDir.getParent());
            pageNode = findChildByFileName((ArrayNode) parentIndex.get("child_pages"), fileName);
            contentPath = baseDir.relativize(pageDir).toString().replace("\\", "/");
            contentFile = pageDir;
            fallbackTitle = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        }
        if (pageNode == null) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", pageId.toString()));
        }

        return checkResolved(pageId, repositoryId, contentFile, contentPath, fallbackTitle, locale);
    }

    /**
     * A page with no recorded problems is answered at once, without reading the file. Otherwise
     * the file is read again; when it is readable, the title is refreshed (unless the encoding is
     * still wrong), the problem is recorded or cleared, and the list is queried again so the
     * response shows the new state.
     */
    private PageCheckResponse checkResolved(UUID pageId,
                                            String repositoryId,
                                            Path contentFile,
                                            String contentPath,
                                            String fallbackTitle,
                                            Locale locale) throws IOException {
        List<PageProblemEntry> problems = pageProblemRepository == null
                ? List.of()
                : pageProblemRepository.findByPage(repositoryId, pageId);
        if (problems.isEmpty()) {
            return buildPageCheckResponse(pageId, contentPath, List.of(), locale);
        }

        NodeContentResult content = resolveNodeContent(contentFile, fallbackTitle);
        if (!content.readFailed()) {
            if (!content.encodingProblem()) {
                updatePageTitleInIndex(pageId, content.title());
            }
            // hadProblem is passed as true because problems were found above, so a file that now
            // reads cleanly clears its flag and publishes a reindex event.
            reconcilePageProblem(repositoryId, pageId.toString(), true, content, contentFile);
        }
        List<PageProblemEntry> after = pageProblemRepository == null
                ? List.of()
                : pageProblemRepository.findByPage(repositoryId, pageId);
        return buildPageCheckResponse(pageId, contentPath, after, locale);
    }

    /**
     * Актуализирует title страницы в индексе. Если заголовок пуст или узел не найден, индекс не изменяется.
     *
     * @param pageId UUID страницы
     * @param title новый заголовок (может быть null)
     * @throws IOException при ошибках чтения/записи индекса
     */
    private void updatePageTitleInIndex(UUID pageId, String title) throws IOException {
        // The node is searched in the whole tree from the root by id, and the root index is
        // written back only when the node was found.
        if (title == null || title.isBlank()) {
            return;
        }
        ObjectNode root = indexJsonService.read(baseDir);
        ObjectNode node = findNodeById(root, pageId.toString());
        if (node != null) {
            node.put("title", title);
            indexJsonService.write(baseDir, root);
        }
    }

    /**
     * Рекурсивно ищет узел в структуре child_pages, содержащий 'id' == targetId.
     *
     * @param node текущий узел
     * @param targetId целевой идентификатор
     * @return найденный ObjectNode или null
     */
    private ObjectNode findNodeById(ObjectNode node, String targetId) {
        // Pre-order: the node itself is tested before its children, so the root's own id can
        // match.
        if (node == null) {
            return null;
        }
        if (node.has("id") && node.get("id").isTextual() && targetId.equals(node.get("id").asText())) {
            return node;
        }
        if (node.has("child_pages") && node.get("child_pages").isArray()) {
            for (JsonNode child : node.get("child_pages")) {
                if (child.isObject()) {
                    ObjectNode found = findNodeById((ObjectNode) child, targetId);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Сопоставляет проблемы страницы с DTO и подставляет локализованные тексты.
     *
     * @param pageId идентификатор страницы
     * @param path путь страницы для ответа
     * @param problems набор проблем страницы
     * @param locale локаль для локализации
     * @return DTO ответа для проверки страницы
     */
    private PageCheckResponse buildPageCheckResponse(UUID pageId,
                                                     String path,
                                                     List<PageProblemEntry> problems,
                                                     Locale locale) {
        // checkedAt is the current UTC time; each entry is converted with localized cause and
        // remedy texts.
        List<PageProblem> items = new ArrayList<>();
        for (PageProblemEntry entry : problems) {
            items.add(toPageProblem(entry, locale));
        }
        PageCheckResponse resp = new PageCheckResponse();
        resp.setPageId(pageId);
        resp.setPath(path);
        resp.setCheckedAt(OffsetDateTime.now(ZoneOffset.UTC));
        resp.setProblems(items);
        return resp;
    }

    /**
     * Severity ERROR maps to ERROR and any other severity to WARNING. Missing details become an
     * undefined nullable, so the field is omitted rather than sent as null.
     */
    private PageProblem toPageProblem(PageProblemEntry entry, Locale locale) {
        PageProblemType type = entry.type();
        PageProblem problem = new PageProblem();
        problem.setType(type.name());
        problem.setSeverity(type.getSeverity() == PageProblemSeverity.ERROR
                ? PageProblem.SeverityEnum.ERROR
                : PageProblem.SeverityEnum.WARNING);
        problem.setBlocking(type.isBlocking());
        problem.setCause(localizeProblemText(type.getCauseMessageKey(), locale));
        problem.setRemedy(localizeProblemText(type.getRemedyMessageKey(), locale));
        problem.setDetails(entry.details() == null
                ? JsonNullable.undefined()
                : JsonNullable.of(entry.details()));
        return problem;
    }

    /**
     * Without a message helper the key itself is shown; a null locale uses the helper's default.
     */
    private String localizeProblemText(String key, Locale locale) {
        if (messageHelper == null) {
            return key;
        }
        return locale != null
                ? messageHelper.getMessage(key, locale)
                : messageHelper.getMessage(key);
    }

    /**
     * Finds a page from one of its content files. The file's own folder index is searched first
     * for a file node with that name. Otherwise the folder is treated as a directory page: its
     * entry is taken from the parent index by dir_name when its file_content (default
     * <dirName>.md) equals the name. Example: "guide/Setup/Setup.md" resolves to the "Setup" entry
     * of "guide".
     */
    @Override
    public DocumentationPageInfo getPageInfoByContentPath(String relativeContentPath, DocumentationRepositoryContext ctx) {
        ensureRepositoryReady();
        // Only content files of the page kinds that createPage writes (.md, .puml, .yaml) are
        // accepted; other files are rejected as an invalid path.
        if (relativeContentPath == null || relativeContentPath.isBlank()
                || !relativeContentPath.matches("(?s).*\\.(md|puml|yaml)")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                    Map.of("0", String.valueOf(relativeContentPath)));
        }
        // The extension test uses matches, so the whole string must end with a lowercase
        // extension; "a.MD" is rejected.
        String normalized = stripLeadingSlashes(relativeContentPath);
        if (normalized.contains("..")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", relativeContentPath));
        }
        Path content = baseDir.resolve(normalized).normalize();
        if (!content.startsWith(baseDir) || !Files.isRegularFile(content)) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", normalized));
        }
        Path pageDir = content.getParent();
        if (pageDir == null) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", relativeContentPath));
        }
        try {
            String fileName = content.getFileName().toString();
            ObjectNode pageIndex = indexJsonService.read(pageDir);
            ArrayNode pageChildren = (ArrayNode) pageIndex.get("child_pages");
            // The order must be read from the same array that held the node, which becomes the
            // parent's array when the folder match is used.
            ArrayNode orderLookupChildren = pageChildren;
            ObjectNode childIndex = findChildByFileName(pageChildren, fileName);
            // Узел страницы-каталога хранится в индексе родителя: ищем по dir_name и сверяем
            // file_content (по умолчанию <dirName>.md) с именем файла.
            if (childIndex == null && !pageDir.equals(baseDir)) {
                Path parentDir = pageDir.getParent();
                String dirName = pageDir.getFileName().toString();
                ObjectNode parentIndex = indexJsonService.read(parentDir);
                ArrayNode parentChildren = (ArrayNode) parentIndex.get("child_pages");
                ObjectNode dirChild = findChildByDirName(parentChildren, dirName);
                if (dirChild != null) {
                    String dirFileContent = dirChild.has("file_content")
                            ? dirChild.get("file_content").asText()
                            : dirName + ".md";
                    if (dirFileContent.equals(fileName)) {
                        childIndex = dirChild;
                        orderLookupChildren = parentChildren;
                    }
                }
            }

            if (childIndex == null) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                        Map.of("0", relativeContentPath));
            }

            // A node with an empty or missing dir_name counts as a file page, which affects only
            // the fallback title below.
            boolean isFileNode = !childIndex.has("dir_name")
                    || childIndex.get("dir_name") == null
                    || childIndex.get("dir_name").asText().isEmpty();

            String title = childIndex.has("title") ? childIndex.get("title").asText() : null;
            if (title == null || title.isBlank()) {
                if (isFileNode) {
                    title = fileName.endsWith(".md") ? fileName.substring(0, fileName.length() - 3) : fileName;
                } else {
                    title = pageDir.getFileName().toString();
                }
            }
            String pagePath = resolveContentPath(pageDir, childIndex);
            if (pagePath == null || pagePath.isBlank()) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", content.toString()));
            }

            DocumentationPageInfo info = new DocumentationPageInfo();
            if (childIndex.has("id")) {
                // A non-UUID id throws IllegalArgumentException out of this method; only I/O
                // errors are wrapped below.
                info.setId(UUID.fromString(childIndex.get("id").asText()));
            }
            info.setTitle(title);
            UUID pageUuid = childIndex.has("id")
                    ? UUID.fromString(childIndex.get("id").asText())
                    : null;
            info.setTags(pageUuid != null ? pageLinksService.getTags(pageUuid.toString()) : new ArrayList<>());
            info.setLinkedObjects(resolveLinkedObjects(childIndex, pageUuid));
            boolean hasChildren = childIndex.has("child_pages")
                    && childIndex.get("child_pages").isArray()
                    && childIndex.get("child_pages").size() > 0;
            info.setHasChildren(hasChildren);

            // Missing ids or order values give order 0.
            int order = 0;
            if (childIndex.has("id")) {
                String id = childIndex.get("id").asText();
                for (JsonNode childRef : orderLookupChildren) {
                    if (childRef.has("id") && id.equals(childRef.get("id").asText())) {
                        order = childRef.has("order") ? childRef.get("order").asInt() : 0;
                        break;
                    }
                }
            }
            info.setOrder(order);

            // The UI path always gets exactly one leading slash, and the absolute path uses
            // forward slashes on every platform.
            String uiPagePath = normalizeUiRelPath(pagePath);
            info.setPagePath(uiPagePath);

            Path absoluteContentPath = baseDir.resolve(pagePath).normalize();
            info.setAbsolutePath(absoluteContentPath.toString().replace("\\", "/"));

            return info;
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при чтении страницы документации", e);
        }
    }

    /**
     * Same lookup with an empty repository context.
     */
    @Override
    public DocumentationPageInfo getPageInfoByContentPath(String contentPath) {
        return getPageInfoByContentPath(contentPath, DocumentationRepositoryContext.empty());
    }

    /**
     * Moves or reorders a page. It resolves source and destination, checks for conflicts and runs
     * the link pre-check before touching any file. It then moves files, edits the in-memory root
     * index, writes it once, stages Git paths, rewrites links and publishes PageMovedEvent. A file
     * page moved to another parent becomes a directory page: guide/Intro.md moved to "api" ends up
     * as api/Intro/Intro.md. Moving it within its own parent only reorders.
     */
    public MoveDocumentPageResponse movePage(MoveDocumentPageRequest request) {
        try {
            ensureRepositoryReady();
            assertDocumentationWritable();
            if (request.getPage() == null || request.getPage().getRelativePath() == null ||
                    request.getPage().getRelativePath().isBlank()) {
                throw new InvalidRequestException(
                        AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", "Отсутствует page.relativePath")
                );
            }

            String destinationDirectory = request.getDestinationDirectory();
            boolean hasDestination = destinationDirectory != null && !destinationDirectory.isBlank();
            Integer order = request.getOrder();
            // Collects old-to-new repository paths of files moved besides the page itself (the
            // converted destination file), so the link service can rewrite links pointing at them.
            Map<String, String> layoutPathRemap = new LinkedHashMap<>();
            Path deferredTargetSource = null;
            Path deferredTargetMarkdown = null;

            if (!hasDestination && order == null) {
                throw new InvalidRequestException(
                        AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", "Укажите destinationDirectory и/или order")
                );
            }

            String sourceRelativePath = stripLeadingSlashes(request.getPage().getRelativePath());
            validatePath(sourceRelativePath);

            // The root index is read once; every index edit below works on this tree, and it is
            // written only once, near the end.
            ObjectNode rootIndex = indexJsonService.read(baseDir);

            Path resolvedSourcePath = resolveDocumentationPath(sourceRelativePath, rootIndex);
            if (resolvedSourcePath == null || !resolvedSourcePath.startsWith(baseDir)) {
                throw new PageNotFoundException(
                        AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                        Map.of("0", sourceRelativePath)
                );
            }

            String pageId = resolvePageId(request.getPage(), resolvedSourcePath);

            PageParentContext sourceContext = findPageParentContext(rootIndex, baseDir, pageId);

            Path sourcePagePath;
            boolean isFileBased;
            boolean isDirBased;
            ObjectNode sourceChildNode;

            // When the id is indexed, the index decides the page kind as in renamePage; otherwise
            // the kind of the resolved path decides and the node is searched more loosely.
            if (sourceContext != null) {
                RenameSource sourceRename = resolveRenameSource(
                        resolvedSourcePath,
                        sourceContext.parentDir(),
                        sourceContext.childNode()
                );
                sourcePagePath = sourceRename.sourcePath();
                isFileBased = sourceRename.fileBased();
                isDirBased = !isFileBased;
                validateExistingRenameSource(sourceRename);
                sourceChildNode = sourceContext.childNode();
            } else {
                sourcePagePath = resolvedSourcePath;
                isFileBased = Files.isRegularFile(sourcePagePath);
                isDirBased = Files.isDirectory(sourcePagePath);
                if (!isFileBased && !isDirBased) {
                    throw new PageNotFoundException(
                            AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                            Map.of("0", sourceRelativePath)
                    );
                }
                sourceChildNode = findSourceChildNode(rootIndex, pageId, sourcePagePath.getParent());
            }

            Path oldParentDir = sourcePagePath.getParent();
            if (oldParentDir == null) {
                throw new InvalidRequestException(
                        AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", "Нельзя переместить корневую страницу")
                );
            }

            Path targetParentDir;
            if (hasDestination) {
                String targetParentRelativePath = stripLeadingSlashes(destinationDirectory);
                validatePath(targetParentRelativePath);
                Path rawTargetPath = resolveDocumentationPath(targetParentRelativePath, rootIndex);

                if (rawTargetPath == null || !rawTargetPath.startsWith(baseDir)) {
                    throw new PageNotFoundException(
                            AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                            Map.of("0", targetParentRelativePath)
                    );
                }

                // A destination folder is used as it is; a destination Markdown page file is
                // planned to become a folder page. Anything else is not found.
                if (Files.isDirectory(rawTargetPath)) {
                    targetParentDir = rawTargetPath;
                } else if (Files.isRegularFile(rawTargetPath) && rawTargetPath.getFileName().toString().endsWith(".md")) {
                    // A file page used as destination is converted into a directory page
                    String targetFileName = rawTargetPath.getFileName().toString();
                    Path targetParentOfTarget = rawTargetPath.getParent();
                    if (targetParentOfTarget == null) {
                        throw new InvalidRequestException(
                                AppCodeMessageKey.RESP_INVALID_PATH,
                                Map.of("0", "Нельзя конвертировать корневую страницу")
                        );
                    }

                    // The destination page's own id, read from its parent index; it must be
                    // indexed or this throws.
                    String targetPageId = extractPageId(rawTargetPath);
                    String targetTitle = targetFileName.endsWith(".md")
                            ? targetFileName.substring(0, targetFileName.length() - 3)
                            : targetFileName;

                    String targetParentRel = baseDir.relativize(targetParentOfTarget).toString().replace("\\", "/");
                    String[] targetParentSegments = targetParentRel.isEmpty() ? new String[0] : targetParentRel.split("/");
                    ObjectNode targetParentNode = findNodeByPath(rootIndex, targetParentSegments);
                    ObjectNode targetChild = null;

                    if (targetParentNode != null && targetParentNode.has("child_pages")) {
                        targetChild = findChildById((ArrayNode) targetParentNode.get("child_pages"), targetPageId);
                        if (targetChild != null && targetChild.has("title")) {
                            targetTitle = targetChild.get("title").asText();
                        }
                    }

                    // An existing dir_name is reused; otherwise the sanitized file stem, so
                    // "Plans.md" gets the folder "Plans".
                    String newTargetDirName;
                    if (targetChild != null && targetChild.has("dir_name") &&
                            !targetChild.get("dir_name").asText().trim().isEmpty()) {
                        newTargetDirName = targetChild.get("dir_name").asText().trim();
                    } else {
                        newTargetDirName = sanitizeName(
                                targetFileName.endsWith(".md") ? targetFileName.substring(0, targetFileName.length() - 3) : targetFileName
                        );
                    }

                    Path newTargetDir = targetParentOfTarget.resolve(newTargetDirName);
                    String originalTargetFileName = rawTargetPath.getFileName().toString();
                    Path newMdPath = newTargetDir.resolve(originalTargetFileName);

                    // An existing folder is accepted only when it sits beside the file and holds
                    // nothing but that file, index files and subfolders.
                    if (Files.exists(newTargetDir) && !canReuseTargetDirectoryForFileConversion(
                            newTargetDir, rawTargetPath, originalTargetFileName)) {
                        throw new PageConflictException(
                                AppCodeMessageKey.RESP_PAGE_CONFLICT,
                                Map.of("0", newTargetDirName)
                        );
                    }

                    // The file itself is moved later, after the link checks have passed
                    if (Files.isRegularFile(rawTargetPath) && !rawTargetPath.equals(newMdPath)) {
                        deferredTargetSource = rawTargetPath;
                        deferredTargetMarkdown = newMdPath;
                    }

                    // These index edits stay in memory; if a later check throws, they are never
                    // written because the write happens only at the end.
                    if (targetChild != null) {
                        targetChild.put("dir_name", newTargetDirName);
                        targetChild.put("file_content", originalTargetFileName);
                        if (!targetChild.has("child_pages") || !targetChild.get("child_pages").isArray()) {
                            targetChild.set("child_pages", objectMapper.createArrayNode());
                        }
                    } else if (targetParentNode != null) {
                        indexJsonService.addOrUpdateChild(targetParentNode, targetPageId, targetTitle, false, null, null);
                        ArrayNode targetChildren = (ArrayNode) targetParentNode.get("child_pages");
                        if (targetChildren != null) {
                            for (var child : targetChildren) {
                                if (child.isObject() && child.has("id") &&
                                        targetPageId.equals(child.get("id").asText())) {
                                    ((ObjectNode) child).put("dir_name", newTargetDirName);
                                    ((ObjectNode) child).put("file_content", originalTargetFileName);
                                    break;
                                }
                            }
                        }
                    }

                    targetParentDir = newTargetDir;
                } else {
                    throw new PageNotFoundException(
                            AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                            Map.of("0", targetParentRelativePath)
                    );
                }
            } else {
                targetParentDir = oldParentDir;
            }

            String pageFileName = sourcePagePath.getFileName().toString();
            String sourceTitle = null;
            JsonNode sourceTags = null;
            // The fallback title of a file page drops ".md"; a folder page keeps its folder name.
            String titleFallback = isFileBased
                    ? (pageFileName.endsWith(".md")
                    ? pageFileName.substring(0, pageFileName.length() - 3)
                    : pageFileName)
                    : pageFileName;

            if (sourceChildNode != null) {
                sourceTitle = sourceChildNode.has("title") ? sourceChildNode.get("title").asText() : titleFallback;
                if (sourceChildNode.has("tags")) {
                    sourceTags = sourceChildNode.get("tags");
                }
            } else {
                sourceTitle = titleFallback;
            }

            // dir_name from the index when set, otherwise the sanitized stem of a file page or the
            // folder name of a directory page.
            String pageDirName = resolvePageDirName(isFileBased, pageFileName, sourceChildNode);
            Path targetPagePath = targetParentDir.resolve(pageDirName).normalize();
            if (!targetPagePath.startsWith(baseDir)) {
                throw new InvalidRequestException(
                        AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", targetPagePath.toString())
                );
            }

            // No physical move when the path would not change, or when a file page stays in its
            // parent; a file page moved there would turn into a folder under the same parent, so
            // that case only reorders.
            boolean physicalMove = !sourcePagePath.equals(targetPagePath) &&
                    !(isFileBased && oldParentDir.equals(targetParentDir));

            // An existing target is accepted only when it holds just the page's own files, index
            // files and subfolders; it is then deleted whole, subfolders included, before the page
            // takes its place.
            if (physicalMove && Files.exists(targetPagePath)) {
                boolean reusableSourceDir = isFileBased &&
                        canReuseSourcePageDirectory(targetPagePath, sourcePagePath, pageFileName, sourceChildNode);
                boolean reusableDirectorySource = isDirBased && canReuseDirectoryPageForMove(
                        targetPagePath, sourcePagePath, sourceChildNode);

                if (!reusableSourceDir && !reusableDirectorySource) {
                    throw new PageConflictException(
                            AppCodeMessageKey.RESP_PAGE_CONFLICT,
                            Map.of("0", pageDirName)
                    );
                }
                if (reusableDirectorySource || reusableSourceDir) {
                    deleteDirectoryRecursively(targetPagePath);
                }
            }

            ObjectNode oldParentNode = null;
            ObjectNode newParentNode = null;
            PageMoveLinkService.PageMoveRelationships moveRelationships = null;
            Path oldMdForLinks = null;
            Path newMdForLinks = null;
            Path oldPageDirForLinks = null;

            // Runs before any file is touched, so a link graph that is not ready, or a failed
            // check, aborts the move with nothing changed on disk.
            if (physicalMove && pageMoveLinkService != null && linkGraphBuildService != null) {
                try {
                    // The Markdown file name the link service tracks: the file itself for a file
                    // page, otherwise file_content or <dirName>.md.
                    String mdFileNameForLinks = isFileBased
                            ? pageFileName
                            : (sourceChildNode != null && sourceChildNode.has("file_content")
                            ? sourceChildNode.get("file_content").asText()
                            : pageDirName + ".md");
                    oldMdForLinks = isFileBased ? sourcePagePath : sourcePagePath.resolve(mdFileNameForLinks);
                    newMdForLinks = targetPagePath.resolve(mdFileNameForLinks);
                    oldPageDirForLinks = isFileBased ? oldParentDir : sourcePagePath;
                    moveRelationships = pageMoveLinkService.preparePageMove(
                            baseDir, pageId, oldPageDirForLinks, targetPagePath,
                            oldMdForLinks, newMdForLinks, layoutPathRemap);
                } catch (DocumentationLinkGraphNotReadyException graphEx) {
                    log.error("Перенос запрещён: граф ссылок не готов: {}", graphEx.getMessage());
                    throw new BadRequestException(
                            AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_GRAPH_NOT_READY,
                            Map.of("0", graphEx.getMessage() != null
                                    ? graphEx.getMessage()
                                    : graphEx.getClass().getSimpleName())
                    );
                } catch (BadRequestException staleEx) {
                    throw staleEx;
                } catch (Exception discoveryEx) {
                    log.error("Не удалось проверить связи до переноса: {}", discoveryEx.getMessage(), discoveryEx);
                    throw new BadRequestException(
                            AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_REWRITE_FAILED,
                            Map.of("0", discoveryEx.getMessage() != null
                                    ? discoveryEx.getMessage()
                                    : discoveryEx.getClass().getSimpleName())
                    );
                }
            }

            // The destination file is converted only now, after all checks have passed; the remap
            // records its new location for the link rewrite.
            if (deferredTargetSource != null && deferredTargetMarkdown != null) {
                Files.createDirectories(deferredTargetMarkdown.getParent());
                Files.move(deferredTargetSource, deferredTargetMarkdown, StandardCopyOption.REPLACE_EXISTING);
                layoutPathRemap.put(
                        toRepositoryRelativePath(deferredTargetSource),
                        toRepositoryRelativePath(deferredTargetMarkdown));
            }

            if (physicalMove) {
                // A file page keeps its file name inside the new folder, so "Intro.md" stays
                // "Intro.md".
                if (isFileBased) {
                    Files.createDirectories(targetPagePath);
                    Path newMdFilePath = targetPagePath.resolve(pageFileName);
                    if (!sourcePagePath.equals(newMdFilePath)) {
                        Files.move(sourcePagePath, newMdFilePath, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else {
                    // This move has no replace option; an existing target was deleted above when
                    // it qualified for reuse. A flat "<dirName>.md" beside the old folder moves
                    // along.
                    Files.move(sourcePagePath, targetPagePath);
                    Path oldMdFile = oldParentDir.resolve(pageDirName + ".md");
                    Path newMdFile = targetParentDir.resolve(pageDirName + ".md");
                    if (Files.exists(oldMdFile)) {
                        Files.move(oldMdFile, newMdFile);
                    }
                    assertRenameSourceRemoved(sourcePagePath, targetPagePath);
                    assertNoOrphanPageArtifacts(oldParentDir, pageDirName);
                }
            }

            // The node is detached from the old parent with all its fields and children and
            // appended to the new parent, with dir_name and file_content set for a former file
            // page. When it cannot be detached, a new entry is created from the saved title and
            // tags.
            if (physicalMove) {
                String oldParentRel = baseDir.relativize(oldParentDir).toString().replace("\\", "/");
                String[] oldSegments = oldParentRel.isEmpty() ? new String[0] : oldParentRel.split("/");
                oldParentNode = findNodeByPath(rootIndex, oldSegments);
                ObjectNode movedChild = null;
                if (oldParentNode != null) {
                    movedChild = detachChildById(oldParentNode, pageId);
                    if (movedChild != null && oldParentNode.has("child_pages") && oldParentNode.get("child_pages").isArray()) {
                        oldParentNode.put("has_children", !oldParentNode.get("child_pages").isEmpty());
                    }
                }

                String newParentRel = baseDir.relativize(targetParentDir).toString().replace("\\", "/");
                String[] newSegments = newParentRel.isEmpty() ? new String[0] : newParentRel.split("/");
                newParentNode = findNodeByPath(rootIndex, newSegments);
                if (newParentNode != null) {
                    if (movedChild != null) {
                        if (isFileBased) {
                            movedChild.put("dir_name", pageDirName);
                            movedChild.put("file_content", pageFileName);
                            if (!movedChild.has("child_pages") || !movedChild.get("child_pages").isArray()) {
                                movedChild.set("child_pages", objectMapper.createArrayNode());
                            }
                        }
                        attachChild(newParentNode, movedChild);
                    } else {
                        indexJsonService.addOrUpdateChild(newParentNode, pageId, sourceTitle, false, null, sourceTags);
                        if (isFileBased) {
                            ArrayNode newChildren = (ArrayNode) newParentNode.get("child_pages");
                            if (newChildren != null) {
                                for (var child : newChildren) {
                                    if (child.isObject() && child.has("id") &&
                                            pageId.equals(child.get("id").asText())) {
                                        ((ObjectNode) child).put("dir_name", pageDirName);
                                        ((ObjectNode) child).put("file_content", pageFileName);
                                        break;
                                    }
                                }
                            }
                        }
                        if (newParentNode.has("child_pages") && newParentNode.get("child_pages").isArray()) {
                            newParentNode.put("has_children", !newParentNode.get("child_pages").isEmpty());
                        }
                    }

                    // The order is applied only in the new parent; the old parent is renumbered by
                    // finalizeOrdersAfterMove.
                    if (order != null) {
                        indexJsonService.applyChildOrder(newParentNode, pageId, order, 0);
                    }
                }
            } else if (order != null) {
                String parentRel = baseDir.relativize(targetParentDir).toString().replace("\\", "/");
                String[] parentSegments = parentRel.isEmpty() ? new String[0] : parentRel.split("/");
                newParentNode = findNodeByPath(rootIndex, parentSegments);
                if (newParentNode != null) {
                    indexJsonService.applyChildOrder(newParentNode, pageId, order);
                }
            }

            finalizeOrdersAfterMove(oldParentNode, newParentNode);

            // The single write of every index change made during this move.
            indexJsonService.write(baseDir, rootIndex);

            if (physicalMove) {
                List<String> gitRemovedPaths = new ArrayList<>();
                List<String> gitAddedPaths = new ArrayList<>();
                gitRemovedPaths.add(toRepositoryRelativePath(sourcePagePath));
                Path oldFlatMd = oldParentDir.resolve(pageDirName + ".md");
                Path newFlatMd = targetParentDir.resolve(pageDirName + ".md");
                // A flat sibling file that moved along is gone from the old place and present in
                // the new one.
                if (!Files.exists(oldFlatMd) && Files.isRegularFile(newFlatMd)) {
                    gitRemovedPaths.add(toRepositoryRelativePath(oldFlatMd));
                    gitAddedPaths.add(toRepositoryRelativePath(newFlatMd));
                }
                // Every regular file now under the target is staged as added.
                gitAddedPaths.addAll(collectRepositoryRelativeFiles(targetPagePath));

                // The rewrite runs after disk and index have changed; a failure here turns into a
                // BadRequestException while those changes stay in place.
                if (pageMoveLinkService != null) {
                    try {
                        List<String> rewriteGitAddedPaths = new ArrayList<>();
                        // With the relationships from the pre-check, only the new locations are
                        // needed; without them (no graph builder), the old and new paths are
                        // passed so the service can find links itself.
                        if (moveRelationships != null) {
                            pageMoveLinkService.rewriteRelativeLinksAfterPageMove(
                                    baseDir, pageId, targetPagePath, newMdForLinks,
                                    rewriteGitAddedPaths, layoutPathRemap, moveRelationships);
                        } else {
                            pageMoveLinkService.rewriteRelativeLinksAfterPageMove(
                                    baseDir, pageId, oldPageDirForLinks, targetPagePath,
                                    oldMdForLinks, newMdForLinks, rewriteGitAddedPaths, layoutPathRemap);
                        }
                        // Rewritten files are merged without duplicates into the staged paths.
                        for (String rewritePath : rewriteGitAddedPaths) {
                            if (rewritePath != null && !rewritePath.isBlank() && !gitAddedPaths.contains(rewritePath)) {
                                gitAddedPaths.add(rewritePath);
                            }
                        }
                    } catch (Exception linkEx) {
                        if (linkEx instanceof DocumentationLinkGraphNotReadyException) {
                            throw new BadRequestException(
                                    AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_GRAPH_NOT_READY,
                                    Map.of("0", linkEx.getMessage() != null
                                            ? linkEx.getMessage()
                                            : linkEx.getClass().getSimpleName())
                            );
                        }
                        log.error("Не удалось переписать ссылки после переноса: {}", linkEx.getMessage(), linkEx);
                        throw new BadRequestException(
                                AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_REWRITE_FAILED,
                                Map.of("0", linkEx.getMessage() != null
                                        ? linkEx.getMessage()
                                        : linkEx.getClass().getSimpleName())
                        );
                    }
                }

                stageRenameInGit(gitRemovedPaths, gitAddedPaths);

                try {
                    applicationEventPublisher.publishEvent(
                            new DocPageIndexService.PageMovedEvent(
                                    UUID.fromString(pageId), sourcePagePath, targetPagePath));
                } catch (IllegalArgumentException ex) {
                    log.warn("Failed to publish PageMovedEvent for {}: {}", pageId, ex.getMessage());
                }
            }

            // The response carries targetPagePath; for a file page this is the page folder name
            // under the target parent.
            String newRelativePath = baseDir.relativize(targetPagePath).toString().replace("\\", "/");

            MoveDocumentPageResponse response = new MoveDocumentPageResponse();
            response.setRelativePath(newRelativePath);
            return response;

        } catch (IOException e) {
            log.error("Ошибка при перемещении страницы: {}", e.getMessage(), e);
            throw new BadRequestException(
                    AppCodeMessageKey.RESP_ERROR_SERVER_MOVE_PAGE,
                    Map.of("0", e.getMessage())
            );
        }
    }

    /**
     * Предпросмотр перемещения страницы документации в другой каталог и(или) на другую позицию:
     * вычисляет целевой путь, затрагиваемые ссылки и файлы без изменения репозитория.
     */
    public PageMovePreviewResponse previewPageMove(MoveDocumentPageRequest request) {
        // Calls the writable check too, so read-only documentation also rejects previews. The
        // later steps mirror movePage up to the link pre-check but leave files and index alone.
        try {
            ensureRepositoryReady();
            assertDocumentationWritable();

            if (request.getPage() == null || request.getPage().getRelativePath() == null
                    || request.getPage().getRelativePath().isBlank()) {
                throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", "Отсутствует page.relativePath"));
            }

            String destinationDirectory = request.getDestinationDirectory();
            boolean hasDestination = destinationDirectory != null && !destinationDirectory.isBlank();
            Integer requestedOrder = request.getOrder();
            if (!hasDestination && requestedOrder == null) {
                throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", "Укажите destinationDirectory и/или order"));
            }

            String sourceRelativePath = stripLeadingSlashes(request.getPage().getRelativePath());
            validatePath(sourceRelativePath);

            final ObjectNode rootIndex = indexJsonService.read(baseDir);
            final Path sourcePath = resolveDocumentationPath(sourceRelativePath, rootIndex);

            if (sourcePath == null || !sourcePath.startsWith(baseDir)) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", sourceRelativePath));
            }

            String id = resolvePageId(request.getPage(), sourcePath);
            final PageParentContext sourceParent = findPageParentContext(rootIndex, baseDir, id);
            final Path sourcePage;
            final ObjectNode sourceNode;
            final boolean fileBased;
            final boolean dirBased;

            if (sourceParent != null) {
                RenameSource resolvedSource = resolveRenameSource(sourcePath, sourceParent.parentDir(), sourceParent.childNode());
                sourcePage = resolvedSource.sourcePath();
                fileBased = resolvedSource.fileBased();
                dirBased = !fileBased;
                validateExistingRenameSource(resolvedSource);
                sourceNode = sourceParent.childNode();
            } else {
                sourcePage = sourcePath;
                fileBased = Files.isRegularFile(sourcePage);
                dirBased = Files.isDirectory(sourcePage);
                if (!fileBased && !dirBased) {
                    throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", sourceRelativePath));
                }
                sourceNode = findSourceChildNode(rootIndex, id, sourcePage.getParent());
            }
            final Path oldParent = sourcePage.getParent();
            if (oldParent == null) {
                throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", "Нельзя переместить корневую страницу"));
            }

            Path targetParent;
            if (hasDestination) {
                String targetParentRelativePath = stripLeadingSlashes(destinationDirectory);
                validatePath(targetParentRelativePath);
                Path rawTargetPath = resolveDocumentationPath(targetParentRelativePath, rootIndex);
                if (rawTargetPath == null || !rawTargetPath.startsWith(baseDir)) {
                    throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", targetParentRelativePath));
                }
                if (Files.isDirectory(rawTargetPath)) {
                    targetParent = rawTargetPath;
                } else if (Files.isRegularFile(rawTargetPath) && rawTargetPath.getFileName().toString().endsWith(".md")) {
                    // Target is a file-based page: it would become a directory page holding the moved page
                    String targetFileName = rawTargetPath.getFileName().toString();
                    Path targetParentOfTarget = rawTargetPath.getParent();
                    if (targetParentOfTarget == null) {
                        throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                                Map.of("0", "Нельзя конвертировать корневую страницу"));
                    }
                    String targetPageId = extractPageId(rawTargetPath);
                    String targetTitle = targetFileName.endsWith(".md")
                            ? targetFileName.substring(0, targetFileName.length() - 3) : targetFileName;
                    String targetParentRel = baseDir.relativize(targetParentOfTarget).toString().replace("\\", "/");
                    String[] targetParts = targetParentRel.isEmpty() ? new String[0] : targetParentRel.split("/");
                    ObjectNode targetParentNode = findNodeByPath(rootIndex, targetParts);
                    ObjectNode targetChild = null;
                    if (targetParentNode != null && targetParentNode.has("child_pages")) {
                        targetChild = findChildById((ArrayNode) targetParentNode.get("child_pages"), targetPageId);
                        if (targetChild != null && targetChild.has("title")) {
                            targetTitle = targetChild.get("title").asText();
                        }
                    }
                    String newTargetDirName;
                    if (targetChild != null && targetChild.has("dir_name") && !targetChild.get("dir_name").asText().trim().isEmpty()) {
                        newTargetDirName = targetChild.get("dir_name").asText().trim();
                    } else {
                        newTargetDirName = sanitizeName(targetFileName.endsWith(".md")
                                ? targetFileName.substring(0, targetFileName.length() - 3) : targetFileName);
                    }
                    Path newTargetDir = targetParentOfTarget.resolve(newTargetDirName);
                    String originalTargetFileName = rawTargetPath.getFileName().toString();
                    Path dstFile = newTargetDir.resolve(originalTargetFileName);
                    if (Files.exists(newTargetDir)
                            && !canReuseTargetDirectoryForFileConversion(newTargetDir, rawTargetPath, originalTargetFileName)) {
                        throw new PageConflictException(AppCodeMessageKey.RESP_PAGE_CONFLICT, Map.of("0", newTargetDirName));
                    }
                    targetParent = newTargetDir;
                } else {
                    throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", targetParentRelativePath));
                }
            } else {
                targetParent = oldParent;
            }

            String pageFileName = sourcePage.getFileName().toString();
            String pageDirName = resolvePageDirName(fileBased, pageFileName, sourceNode);
            Path targetPage = targetParent.resolve(pageDirName).normalize();
            if (!targetPage.startsWith(baseDir)) {
                throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", targetPage.toString()));
            }

            // The same rule as in movePage, written in a different but equal form.
            boolean physicalMove = !sourcePage.equals(targetPage)
                    && (!fileBased || !oldParent.equals(targetParent));
            // Conflict rules match movePage; an existing reusable target is only accepted here,
            // not deleted.
            if (physicalMove && Files.exists(targetPage)) {
                boolean reusableSourceDir = fileBased
                        && canReuseSourcePageDirectory(targetPage, sourcePage, pageFileName, sourceNode);
                boolean reusableDirectorySource = dirBased
                        && canReuseDirectoryPageForMove(targetPage, sourcePage, sourceNode);
                if (!reusableSourceDir && !reusableDirectorySource) {
                    throw new PageConflictException(AppCodeMessageKey.RESP_PAGE_CONFLICT, Map.of("0", pageDirName));
                }
            }

            PageMoveLinkService.PageMoveRelationships moveRelationships = null;
            Map<String, String> layoutPathRemap = new LinkedHashMap<>();
            Path oldMdForLinks = null;
            Path newMdForLinks = null;
            Path oldPageDirForLinks = null;
            if (physicalMove && pageMoveLinkService != null && linkGraphBuildService != null) {
                try {
                    String mdFileNameForLinks = fileBased
                            ? pageFileName
                            : (sourceNode != null && sourceNode.has("file_content")
                                    ? sourceNode.get("file_content").asText() : pageDirName + ".md");
                    oldMdForLinks = fileBased ? sourcePage : sourcePage.resolve(mdFileNameForLinks);
                    newMdForLinks = targetPage.resolve(mdFileNameForLinks);
                    oldPageDirForLinks = fileBased ? oldParent : sourcePage;
                    moveRelationships = pageMoveLinkService.preparePageMove(
                            baseDir, id, oldPageDirForLinks, targetPage, oldMdForLinks, newMdForLinks, layoutPathRemap);
                } catch (DocumentationLinkGraphNotReadyException graphEx) {
                    log.error("Перенос запрещён: граф ссылок не готов: {}", graphEx.getMessage());
                    throw new BadRequestException(AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_GRAPH_NOT_READY,
                            Map.of("0", graphEx.getMessage() != null ? graphEx.getMessage() : graphEx.getClass().getSimpleName()));
                } catch (BadRequestException staleEx) {
                    throw staleEx;
                } catch (Exception discoveryEx) {
                    log.error("Не удалось проверить связи до переноса: {}", discoveryEx.getMessage(), discoveryEx);
                    throw new BadRequestException(AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_REWRITE_FAILED,
                            Map.of("0", discoveryEx.getMessage() != null ? discoveryEx.getMessage() : discoveryEx.getClass().getSimpleName()));
                }
            }

            PageMovePreviewResponsePage page = new PageMovePreviewResponsePage();
            page.setRelativePath(toRepositoryRelativePath(sourcePage));
            page.setTargetRelativePath(toRepositoryRelativePath(targetPage));
            PageMovePreviewResponse response = new PageMovePreviewResponse();
            // Without both optional link services there are no relationships, and both impact
            // lists come back empty.
            if (moveRelationships == null) {
                response.setInbound(List.of());
                response.setOutbound(List.of());
            } else {
                response.setInbound(moveRelationships.incoming().stream()
                        .map(row -> toPageMoveLinkImpact(row, PageMoveLinkImpact.DirectionEnum.INCOMING)).toList());
                response.setOutbound(moveRelationships.outgoing().stream()
                        .map(row -> toPageMoveLinkImpact(row, PageMoveLinkImpact.DirectionEnum.OUTGOING)).toList());
            }
            // Lists the files currently under the source, which are the files a real move would
            // carry.
            response.setFiles(collectRepositoryRelativeFiles(sourcePage));
            response.setWarnings(List.of());
            response.setPage(page);
            return response;
        } catch (IOException e) {
            log.error("Ошибка при перемещении страницы: {}", e.getMessage(), e);
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_SERVER_MOVE_PAGE,
                    Map.of("0", e.getMessage()));
        }
    }

    /**
     * A null page UUID stays null; a non-UUID string throws IllegalArgumentException.
     */
    private PageMoveLinkImpact toPageMoveLinkImpact(LinkGraphBuildService.RelationshipRow row, PageMoveLinkImpact.DirectionEnum direction) {
        PageMoveLinkImpact impact = new PageMoveLinkImpact();
        impact.setPageUuid(row.pageUuid() != null ? UUID.fromString(row.pageUuid()) : null);
        impact.setSourceFilePath(row.sourceFilePath());
        impact.setLineNumber(row.lineNumber());
        impact.setOriginalText(row.originalText());
        impact.setOldResolvedPath(row.oldResolvedPath());
        impact.setLinkTarget(row.linkTarget());
        impact.setDirection(direction);
        return impact;
    }

    /**
     * An explicit id in the request saves the parent index lookup.
     */
    private String resolvePageId(DocumentPageRef pageRef, Path sourcePageDir) throws IOException {
        if (pageRef.getId() != null) {
            return pageRef.getId().toString();
        }
        return extractPageId(sourcePageDir);
    }

    /**
     * The old parent is handled only when it is a different node object, so a move within one
     * parent is handled once.
     */
    private void finalizeOrdersAfterMove(ObjectNode oldParentNode, ObjectNode newParentNode) {
        if (newParentNode != null) {
            indexJsonService.ensureChildOrdersAssigned(newParentNode);
            if (indexJsonService.hasDuplicateOrders(newParentNode)) {
                indexJsonService.fixDuplicateOrders(newParentNode);
            }
        }
        if (oldParentNode != null && oldParentNode != newParentNode) {
            indexJsonService.ensureChildOrdersAssigned(oldParentNode);
            if (indexJsonService.hasDuplicateOrders(oldParentNode)) {
                indexJsonService.fixDuplicateOrders(oldParentNode);
            }
        }
    }

    /**
     * Находит узел по пути директорий от корня индекса.
     * Для пути [a, b, c] находит: index.json → child "a" → child_pages → child "b" → child_pages → child "c"
     */
    private ObjectNode findNodeByPath(ObjectNode root, String[] pathSegments) {
        // Each step matches dir_name ignoring case. File nodes have no dir_name and can never be a
        // path step. An empty segment array returns the root, and any missing step gives null.
        ObjectNode current = root;
        for (String segment : pathSegments) {
            if (current == null || !current.has("child_pages") || !current.get("child_pages").isArray()) {
                return null;
            }
            ArrayNode children = (ArrayNode) current.get("child_pages");
            ObjectNode next = null;
            for (JsonNode child : children) {
                if (child.isObject() && child.has("dir_name") && segment.equalsIgnoreCase(child.get("dir_name").asText())) {
                    next = (ObjectNode) child;
                    break;
                }
            }
            current = next;
        }
        return current;
    }

    /**
     * Lets the repository service make sure the repository exists, then re-reads its path; public
     * entry points call this first because the configured repository may have changed.
     */
    private void ensureRepositoryReady() {
        localGitRepositoryService.ensureRepositoryExists();
        refreshBaseDir();
    }

    /**
     * Проверяет, что документация сейчас доступна для записи.
     */
    private void assertDocumentationWritable() {
        // Without the lock bean every write is allowed; a read-only exception is turned into a
        // BadRequestException carrying its message.
        if (documentationEditLock != null) {
            try {
                documentationEditLock.assertWritable(baseDir);
            } catch (DocumentationReadOnlyException ex) {
                throw new BadRequestException(AppCodeMessageKey.ERROR_DOCUMENTATION_READ_ONLY, Map.of("0", ex.getMessage()));
            }
        }
    }

    /**
     * For callers that write documentation files themselves and need the same checks.
     */
    public void assertWritableForEdits() {
        ensureRepositoryReady();
        assertDocumentationWritable();
    }

    /**
     * Does nothing before a repository is set or when no graph builder exists.
     */
    public void ensureLinkGraphSynchronized() {
        if (linkGraphBuildService != null && baseDir != null) {
            linkGraphBuildService.ensureLinkGraphSynchronized(baseDir);
        }
    }

    public void ensureRepositoryReadyForLinkGraph() {
        ensureRepositoryReady();
    }

    /**
     * После записи {@code .md} на диск: уведомляет граф ссылок о правке страницы.
     */
    public void notifyPageMarkdownEdited(String relativeMdPath) {
        // Only .md paths inside baseDir are reported. extractPageId throws when it finds no entry,
        // and the catch below turns that into a warning, so the index-wide lookup runs only when
        // extractPageId returns null.
        if (linkGraphBuildService == null || baseDir == null) {
            return;
        }
        if (relativeMdPath == null || relativeMdPath.isBlank()) {
            return;
        }
        try {
            String normalized = stripLeadingSlashes(relativeMdPath).replace("\\", "/");
            if (!normalized.toLowerCase(Locale.ROOT).endsWith(".md")) {
                return;
            }
            ObjectNode rootIndex = indexJsonService.read(baseDir);
            Path resolved = resolveDocumentationPath(normalized, rootIndex);
            if (resolved == null) {
                resolved = baseDir.resolve(normalized).normalize();
            }
            if (!resolved.startsWith(baseDir) || !Files.isRegularFile(resolved)) {
                return;
            }
            String pageId = extractPageId(resolved);
            if (pageId == null) {
                pageId = findPageIdByContentFile(rootIndex, normalized);
            }
            if (pageId == null) {
                return;
            }
            notifyLinkGraph(LinkGraphChange.edit(pageId, normalized));
        } catch (Exception e) {
            log.warn("Не удалось уведомить link-graph об edit {}: {}", relativeMdPath, e.getMessage());
        }
    }

    /**
     * После сохранения в каталоге {@code files/}.
     */
    public void notifyPageAttachment(String relativeFilePath) {
        // Example: "guide/Setup/files/diagram.png" maps to the page folder "guide/Setup". Paths
        // without "/files/", or that start with "files/", are ignored. The page folder must hold
        // exactly one .md file directly; that file is reported as changed.
        if (linkGraphBuildService == null || baseDir == null) {
            return;
        }
        if (relativeFilePath == null || relativeFilePath.isBlank()) {
            return;
        }
        try {
            String normalized = stripLeadingSlashes(relativeFilePath).replace("\\", "/");
            int filesIdx = normalized.indexOf("/files/");
            if (filesIdx <= 0) {
                return;
            }
            String pageDirRel = normalized.substring(0, filesIdx);
            Path pageDir = baseDir.resolve(pageDirRel).normalize();
            if (!pageDir.startsWith(baseDir) || !Files.isDirectory(pageDir)) {
                return;
            }
            List<Path> mdFiles = new ArrayList<>();
            try (Stream<Path> stream = Files.list(pageDir)) {
                stream.filter(p -> Files.isRegularFile(p)
                        && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".md"))
                        .forEach(mdFiles::add);
            }
            if (mdFiles.size() != 1) {
                return;
            }
            String pageId = extractPageId(pageDir);
            String mdRel = baseDir.relativize(mdFiles.get(0)).toString().replace("\\", "/");
            notifyLinkGraph(LinkGraphChange.attachment(pageId, mdRel));
        } catch (Exception e) {
            log.warn("Не удалось уведомить link-graph об attachment {}: {}", relativeFilePath, e.getMessage());
        }
    }

    /**
     * Pre-order search by plain string suffix without a segment boundary: "a/MySetup.md" ends with
     * "Setup.md" and matches a node with that file_content.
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
     * One change per incremental rebuild; a failure is logged and never reaches the caller.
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
        // Example: for "guide/Setup", when the folder exists and the index names a file that
        // exists beside it, that file wins over the folder. When no folder exists,
        // "guide/Setup.md" is tried next, and finally the index is searched by titles and names.
        String relPath = stripLeadingSlashes(relativePath);
        Path direct = baseDir.resolve(relPath).normalize();
        if (direct.startsWith(baseDir) && Files.exists(direct)) {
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
        // The node is found by dir_name path, else anywhere in the tree by name or title. The file
        // it names is looked for in the folder's parent, not inside the folder.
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
        // Example: "guide/Getting Started" takes the "guide" node by dir_name and matches a child
        // titled "Getting Started". The parent folder is the literal "guide" under baseDir, and
        // the child's path comes from file_content first, then dir_name.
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
     * Every comparison ignores case. The segment, with a trailing ".md" removed (only in
     * lowercase), is compared with the title, the sanitized title, dir_name and the file_content
     * name or stem. Example: "getting started_.md" matches the title "Getting Started?".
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
     * Null-safe: a null on either side is never equal.
     */
    private boolean textEquals(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /**
     * The existing folder must sit beside the file and contain only the file itself (by name, any
     * case), _index.json, _page_links.json and subfolders. Any other regular file or special entry
     * makes it unusable, as does a listing error.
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

    /**
     * For a file page: the file must be the node's file_content, a set dir_name must name the
     * target folder (any case), and the folder may hold only that file, index files and
     * subfolders.
     */
    private boolean canReuseSourcePageDirectory(Path targetPageDir, Path sourcePagePath, String pageFileName, ObjectNode sourceNode) {
        if (!Files.isDirectory(targetPageDir) || !Files.isRegularFile(sourcePagePath) || sourceNode == null) {
            return false;
        }
        String fileContent = sourceNode.has("file_content") && sourceNode.get("file_content").isTextual()
                ? sourceNode.get("file_content").asText().trim()
                : pageFileName;
        if (!textEquals(sourcePagePath.getFileName().toString(), fileContent)) {
            return false;
        }
        String dirName = sourceNode.has("dir_name") && sourceNode.get("dir_name").isTextual()
                ? sourceNode.get("dir_name").asText().trim()
                : "";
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

    /**
     * The same folder is always reusable. Otherwise the folder name must equal dir_name or the
     * source folder name, ignoring case; when the node has no file_content, regular files in it
     * are not checked at all.
     */
    private boolean canReuseDirectoryPageForMove(Path targetPageDir, Path sourcePageDir, ObjectNode sourceNode) {
        if (!Files.isDirectory(targetPageDir) || !Files.isDirectory(sourcePageDir)) {
            return false;
        }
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
     * The only regular files allowed in a folder that will be reused or replaced.
     */
    private boolean isAllowedFileInReusedPageDirectory(String fileName, String mdFileName) {
        return textEquals(fileName, mdFileName)
                || textEquals(fileName, "_index.json")
                || textEquals(fileName, "_page_links.json");
    }

    /**
     * Looks in the expected parent first, then anywhere in the tree.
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
     * Pre-order; the root itself can match.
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
     * Example: "Intro.md" without dir_name gives "Intro"; a folder page without dir_name keeps its
     * own name.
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
     * Does nothing for a missing path or one outside baseDir; deleteIfExists tolerates entries
     * that vanish during the walk.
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
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * The file is tried before the folder, so for a node with dir_name "Setup" and file_content
     * "Setup.md", an existing guide/Setup.md beside the folder is returned instead of guide/Setup.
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
     * Looks in the parent folder's index. A name equal to that index's own file_content returns
     * the parent's id, so "guide/guide.md" yields the guide page id (or null when it has none).
     * Otherwise children are matched by dir_name, then by any file_content, then as file nodes. No
     * match throws PageNotFoundException.
     */
    private String extractPageId(Path pageDir) throws IOException {
        Path parentDir = pageDir.getParent();
        if (parentDir == null) {
            throw new IllegalArgumentException("Корневая страница не поддерживается");
        }

        ObjectNode parentIndex = indexJsonService.read(parentDir);
        String name = pageDir.getFileName().toString();


        if (parentIndex.has("file_content") && !parentIndex.get("file_content").isNull()) {
            if (name.equals(parentIndex.get("file_content").asText())) {
                return parentIndex.has("id") ? parentIndex.get("id").asText() : null;
            }
        }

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


    /**
     * Counts only subfolders directly in the path; files do not count, and an unreadable or
     * missing folder gives false.
     */
    @Override
    public boolean hasChildren(String relativeDirPath, DocumentationRepositoryContext ctx) {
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

    /**
     * Same check with an empty repository context.
     */
    @Override
    public boolean hasChildren(String path) {
        return hasChildren(path, DocumentationRepositoryContext.empty());
    }

    /**
     * Any ".." anywhere is rejected, so "a..b" fails too.
     */
    private void validatePath(String path) {
        if (path == null || path.isBlank() || path.contains("..")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", String.valueOf(path)));
        }
    }

    /**
     * Trims the name, replaces each of \ / : * ? " < > | with "_" and drops trailing dots and
     * spaces. Example: "..." becomes empty and is replaced by "page_" plus eight characters of a
     * random UUID, so that name differs on every call; null becomes "unnamed".
     */
    private String sanitizeName(String name) {
        if (name == null) return "unnamed";
        String s = name.trim();
        s = s.replaceAll("[\\\\/:*?\"<>|]", "_");
        s = s.replaceAll("[. ]+$", "");
        if (s.isEmpty()) s = "page_" + UUID.randomUUID().toString().substring(0, 8);
        return s;
    }

    /**
     * The returned path is a folder for directory pages and the content file for file pages.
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
     * Direct children are checked first, then only children with dir_name are entered, resolved by
     * their literal name. An indexed page whose file and folder are both missing still returns the
     * path it would have, built from dir_name or else file_content.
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

    /**
     * Links the page at {@code pagePath} to the node or event {@code objectId} of the given graph:
     * the object gets the page in its documentation links and related pages, the page gets the
     * object in {@code _page_links.json} and the link table, and the graph file is written; both
     * files are staged. Returns the updated graph.
     */
    public EventGraphDTO linkPageToGraph(AddPageLinkRequest request) throws IOException {
        // Runs only the repository check, not the writable check.
        ensureReadyForGraphLinking();
        DocumentationPageInfo page = getPageInfoByContentPath(request.getPagePath());
        UUID objectId = request.getObjectId();
        EventGraphDTO graph = request.getEventGraph();
        String contentPath = stripLeadingSlashes(page.getPagePath());
        String type = null;
        // A node match sets the type from the node's type; the event loop below runs afterwards,
        // so a matching event sets the type to EVENT.
        for (NodeDTO node : graph.getNodes() != null ? graph.getNodes() : List.<NodeDTO>of()) {
            if (objectId != null && objectId.equals(node.getId()) && node.getType() != null) {
                type = node.getType().getValue();
                node.addRelatedPagesItem(page.getId()).addDocumentationFileLinksItem(contentPath);
            }
        }
        for (EventDTO event : graph.getEvents() != null ? graph.getEvents() : List.<EventDTO>of()) {
            if (objectId != null && objectId.equals(event.getId())) {
                type = LinkedObject.TypeEnum.EVENT.getValue();
                // The existing sets are copied into new LinkedHashSets before adding, which keeps
                // their order and tolerates null or fixed-size sets.
                event.setRelatedPages(new LinkedHashSet<>(Objects.requireNonNullElse(event.getRelatedPages(), Set.of())));
                event.getRelatedPages().add(page.getId());
                event.setDocumentationFileLinks(new LinkedHashSet<>(
                        Objects.requireNonNullElse(event.getDocumentationFileLinks(), Set.of())));
                event.getDocumentationFileLinks().add(contentPath);
            }
        }
        // Fails before any write when nothing matched or when the requested type differs, compared
        // ignoring case.
        if (type == null || request.getObjectType() != null && !type.equalsIgnoreCase(request.getObjectType())) {
            throw new BadRequestException(AppCodeMessageKey.RESP_BAD_REQUEST,
                    Map.of("0", "objectId " + objectId + " (" + request.getObjectType() + ")"));
        }
        pageLinksService.addLink(page.getId().toString(), objectId.toString());
        linkRepository.upsert(page.getId(), objectId, type);
        String graphFile = eventGraphService.saveEventGraphToRepository(graph);
        // The graph file and the root _page_links.json are staged one by one; a failure only logs
        // a warning.
        for (String path : List.of(graphFile, "_page_links.json")) {
            try {
                gitCommandService.addFile(path);
            } catch (RuntimeException ex) {
                log.warn("Не удалось застейджить {}: {}", path, ex.getMessage());
            }
        }
        return graph;
    }

    public UUID getPageUuidFromDirectory(Path pageDir) throws IOException {
        return pageIdFromDir(pageDir);
    }

    /**
     * A blank id is reported as not found; a non-UUID id throws IllegalArgumentException.
     */
    private UUID pageIdFromDir(Path pageDir) throws IOException {
        String id = extractPageId(pageDir);
        if (id == null || id.isBlank()) {
            throw new PageNotFoundException(
                    AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                    Map.of("0", pageDir.toString())
            );
        }
        return UUID.fromString(id);
    }

    /**
     * Builds the levels along a page path. "Intro.md" at the root returns the root level, with the
     * root's own page first when it is the root main file. "guide/api/Setup.md" returns the root,
     * "guide" and "guide/api" levels; each segment must be an exact dir_name in the index and an
     * existing folder, and the final file name itself is not checked.
     */
    @Override
    public DocumentationTreeResponse getTreeByPath(String pagePath, DocumentationRepositoryContext ctx) {
        ensureRepositoryReady();
        if (pagePath != null && !pagePath.isBlank()) {
            String normalized = stripLeadingSlashes(pagePath);
            if (normalized.contains("..") || !normalized.endsWith(".md")) {
                throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", "Path must end with .md"));
            }
            // Путь без "/" — файл в корне: проверяем его по index.json и возвращаем дерево от root
            int lastSlash = normalized.lastIndexOf('/');
            if (lastSlash < 0) {
                try {
                    ObjectNode rootIndex = indexJsonService.read(baseDir);
                    boolean isRootMainFile = rootIndex.has("file_content") && !rootIndex.get("file_content").isNull()
                            && normalized.equals(rootIndex.get("file_content").asText());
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
                    currentDir = currentDir.resolve(segment);
                    if (!Files.exists(currentDir) || !Files.isDirectory(currentDir)) {
                        throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", "Directory not found: " + currentDir));
                    }
                    levels.add(buildLevel(currentDir));
                    current = childNode;
                }
                return new DocumentationTreeResponse(levels);
            } catch (IOException e) {
                throw new RuntimeException("Ошибка при построении дерева", e);
            }
        }
        return new DocumentationTreeResponse(List.of(buildLevel(baseDir)));
    }

    /**
     * Same tree with an empty repository context.
     */
    @Override
    public DocumentationTreeResponse getTreeByPath(String path) {
        return getTreeByPath(path, DocumentationRepositoryContext.empty());
    }

    /**
     * A blank path means the root level; any other path must resolve to an indexed folder or it is
     * reported as not found.
     */
    @Override
    public DocumentationTreeLevel getLevel(String levelPath, DocumentationRepositoryContext ctx) {
        ensureRepositoryReady();
        try {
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

    @Override
    public DocumentationTreeLevel getLevel(String path) {
        return getLevel(path, DocumentationRepositoryContext.empty());
    }

    /**
     * Resolves a level path to a directory: directly under baseDir when it has an index node,
     * otherwise via the index.json tree.
     */
    private Path resolveLevelDirectory(String levelPath, ObjectNode rootIndex) {
        // A direct folder counts only when the index has a node for it.
        String norm = stripLeadingSlashes(levelPath);
        validatePath(norm);

        Path direct = baseDir.resolve(norm).normalize();
        if (direct.startsWith(baseDir)
                && Files.isDirectory(direct)
                && resolveIndexNodeForDirectory(direct, rootIndex) != null) {
            return direct;
        }

        return resolveLevelDirectoryViaIndex(norm, rootIndex);
    }

    /**
     * The root maps to the root node. Otherwise the node is found by dir_name path, and failing
     * that by searching the tree for a node whose folder on disk is this one.
     */
    private ObjectNode resolveIndexNodeForDirectory(Path dir, ObjectNode rootIndex) {
        if (baseDir.equals(dir.normalize())) {
            return rootIndex;
        }

        String rel = baseDir.relativize(dir).toString().replace("\\", "/");
        if (rel.isEmpty() || ".".equals(rel)) {
            return rootIndex;
        }

        ObjectNode byPath = findNodeByPath(rootIndex, rel.split("/"));
        if (byPath != null) {
            return byPath;
        }

        return findIndexNodeByPhysicalDirectory(rootIndex, baseDir, dir);
    }

    /**
     * Descends only through existing folders and compares with isSameDirectory, so a folder whose
     * dir_name differs in case still matches.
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

    /**
     * dir_name first, in any case; otherwise the stem of file_content, so a file page "Setup.md"
     * maps to a sibling folder "Setup" when one exists.
     */
    private Path resolvePhysicalDirectoryForIndexNode(Path parentDir, ObjectNode node) {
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

    /**
     * Starts the search at the root.
     */
    private Path findPhysicalDirectoryForIndexNode(ObjectNode rootIndex, ObjectNode targetNode) {
        return findPhysicalDirectoryForIndexNode(rootIndex, baseDir, targetNode);
    }

    /**
     * Matches the node by identity or by equal id, then returns its folder; descends only through
     * existing folders.
     */
    private Path findPhysicalDirectoryForIndexNode(ObjectNode parentNode, Path parentDir, ObjectNode targetNode) {
        if (!parentNode.has("child_pages") || !parentNode.get("child_pages").isArray()) {
            return null;
        }
        for (JsonNode child : parentNode.get("child_pages")) {
            if (!child.isObject()) {
                continue;
            }
            ObjectNode childObj = (ObjectNode) child;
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

    /**
     * Pre-order over the whole tree, excluding the root itself; the first node that matches the
     * identifier wins.
     */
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
            ObjectNode nested = findChildInTreeByIdentifier(childObj, identifier);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /**
     * Nodes without ids are equal only when they are the same object.
     */
    private boolean isSameIndexNode(ObjectNode a, ObjectNode b) {
        if (a == b) {
            return true;
        }
        return a.has("id") && b.has("id") && a.get("id").asText().equals(b.get("id").asText());
    }

    /**
     * isSameFile needs both paths to exist; when it throws, the normalized path strings are
     * compared ignoring case.
     */
    private boolean isSameDirectory(Path a, Path b) {
        if (a == null || b == null) {
            return false;
        }
        try {
            return Files.isSameFile(a.normalize(), b.normalize());
        } catch (IOException e) {
            return a.normalize().toString().equalsIgnoreCase(b.normalize().toString());
        }
    }

    /**
     * Exact spelling first, then the first folder whose name matches ignoring case; an unreadable
     * parent gives null.
     */
    private Path resolveChildDirectory(Path parentDir, String dirName) {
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

    /**
     * A file result maps to a sibling folder with the same stem. For example, "guide/Setup" found
     * as guide/Setup.md yields the folder guide/Setup when it exists.
     */
    private Path resolveLevelDirectoryViaIndex(String relativePath, ObjectNode rootIndex) {
        // Адресация через index.json + физическая файловая система
        Path resolved = resolvePathViaIndex(relativePath, rootIndex);
        if (resolved != null) {
            if (Files.isDirectory(resolved)) {
                return resolved;
            }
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

    /**
     * Example: "guide/Guide" or "guide/readme" is accepted when the last segment matches the
     * "guide" node's title, dir_name or main file stem; the node's folder is returned, or else the
     * literal "guide" folder.
     */
    private Path resolveDirectoryWhenPathEndsWithMainFileStem(String relativePath, ObjectNode rootIndex) {
        int slashIdx = relativePath.lastIndexOf('/');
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
        // A missing main file yields readme.md with exists false. Callers then skip reading it,
        // and updateIndexNode still records readme.md as file_content.
        Optional<Path> foundPath = findDocumentationFile(repo, dir, axenapiIgnore, preferredFileContent);

        if (foundPath.isEmpty()) {
            Path mdPath = dir.resolve("readme.md");
            log.info("\u0413\u043b\u0430\u0432\u043d\u044b\u0439 \u0444\u0430\u0439\u043b \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u0430 \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442, \u0444\u0430\u0439\u043b \u043d\u0435 \u0441\u043e\u0437\u0434\u0430\u0451\u0442\u0441\u044f: {}", mdPath);
            return new MainDocFile(mdPath, false);
        }

        log.info("\u041d\u0430\u0439\u0434\u0435\u043d \u0444\u0430\u0439\u043b \u043a\u043e\u043d\u0442\u0435\u043d\u0442\u0430 {}", foundPath.get());
        return new MainDocFile(foundPath.get(), true);
    }

    /**
     * readFailed is true, so reconcilePageProblem leaves the problem state of a page without a
     * main file untouched.
     */
    private static NodeContentResult missingMainFileContent(String dirName) {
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
        // The title follows the main file's stem when the file exists and the folder or file name
        // changed. Example: dir_name "Old" with the folder now "New" and "New.md" present gives
        // the title "New" and rewrites the heading. Otherwise an existing title stays, and failing
        // that the content title is used.
        String newFileContent = mdPath.getFileName().toString();

        String oldDir = node.has("dir_name") && node.get("dir_name").isTextual()
                ? node.get("dir_name").asText() : null;
        String oldFile = node.has("file_content") && node.get("file_content").isTextual()
                ? node.get("file_content").asText().trim() : null;
        String oldTitle = node.has("title") && node.get("title").isTextual()
                ? node.get("title").asText() : null;

        boolean dirChanged = oldDir != null && !oldDir.equals(dirName);
        boolean fileChanged = oldFile != null && !oldFile.equals(newFileContent);
        boolean fileAppeared = oldFile == null && newFileContent != null && !newFileContent.isBlank();

        String newStem = mdFileStem(newFileContent, titleFromContent);

        boolean followFilename = contentFileExists && (dirChanged || fileChanged);

        // Case of a file appearing where none was recorded: index.md, readme.md and <dir>.md keep
        // the old title. A differently named file replaces it unless its stem equals the folder
        // name, the old title or the sanitized old title. Example: the old title "Payments" with a
        // new "Billing.md" becomes "Billing".
        if (contentFileExists && !followFilename && fileAppeared && oldTitle != null && !oldTitle.isBlank()) {
            // index.md / readme.md / {dir_name}.md — канонические имена главного файла директории,
            // не отражающие реальный сдвиг title по сравнению со старой записью.
            // Для них оставляем существующий title.
            boolean canonicalMain = isCanonicalMainMarkdownName(newFileContent, dirName);
            if (!canonicalMain) {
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

        node.put("title", resolvedTitle);
        node.put("dir_name", dirName);
        node.put("file_content", newFileContent);
    }

    /**
     * Каноничные имена главного md внутри директории (не отражают title страницы / H1).
     */
    private static boolean isCanonicalMainMarkdownName(String fileName, String dirName) {
        // Example: "README.md" and "Guide.md" in folder "guide" both count, ignoring case.
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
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
        // Drops path segments and the last extension: "a.b.md" gives "a.b". A leading dot is not
        // treated as an extension, so ".md" stays ".md".
        if (fileName == null || fileName.isBlank()) {
            return fallback;
        }
        String name = java.nio.file.Path.of(fileName).getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Replaces the heading on the first line of the .md file with new text,
     * or inserts a heading at the beginning if the first line is not one.
     */
    private void setMarkdownH1(Path mdFile, String newTitle) throws java.io.IOException {
        // Unlike updateMarkdownH1IfMatches, a heading is inserted when the first line is not one,
        // and an empty file gets just the heading. Line endings are normalized by Files.write.
        if (mdFile == null || !Files.isRegularFile(mdFile) || newTitle == null || newTitle.isBlank()) {
            return;
        }
        java.util.List<String> lines = Files.readAllLines(mdFile, StandardCharsets.UTF_8);
        if (lines.isEmpty()) {
            Files.writeString(mdFile, "# " + newTitle + System.lineSeparator(), StandardCharsets.UTF_8);
            return;
        }
        String firstLine = lines.get(0).trim();
        String headingText = extractHeadingText(firstLine);
        if (headingText != null) {
            if (headingText.equals(newTitle)) {
                return; // already synced
            }
            if (firstLine.startsWith("#")) {
                lines.set(0, "# " + newTitle);
            } else if (firstLine.toLowerCase(java.util.Locale.ROOT).startsWith("<h1")) {
                lines.set(0, "<h1>" + newTitle + "</h1>");
            } else {
                lines.add(0, "# " + newTitle);
            }
        } else {
            lines.add(0, "# " + newTitle);
        }
        Files.write(mdFile, lines, StandardCharsets.UTF_8);
    }

    /**
     * Without the ignore file an empty rule set is returned, which ignores nothing.
     */
    private IgnoreNode loadAxenapiIgnore(Path repositoryBaseDir) throws IOException {
        Path ignoreFile = repositoryBaseDir.resolve(IGNORE_FILE);
        final IgnoreNode ignoreNode = new IgnoreNode();

        if (Files.exists(ignoreFile)) {
            log.info("Загружаю правила игнорирования из файла: {}", ignoreFile);
            try (InputStream is = Files.newInputStream(ignoreFile)) {
                ignoreNode.parse(is);
            }
        }

        return ignoreNode;
    }

    /**
     * Находит YAML-спецификации в рабочем дереве, пропуская файлы из {@code .gitignore} и axenapi-ignore.
     *
     * @return отсортированный список относительных путей через {@code /}
     */
    List<String> discoverYamlSpecFiles(Repository repo, Path repositoryBaseDir, IgnoreNode axenapiIgnore)
            throws IOException {
        // Walks the working tree only, with no commit involved. The sorted set removes duplicates
        // and orders the paths by case-sensitive string order. A path is skipped when Git ignores
        // it or when the custom rules match it or any folder above it.
        SortedSet<String> found = new TreeSet<>();
        try (TreeWalk treeWalk = new TreeWalk(repo)) {
            treeWalk.addTree(new FileTreeIterator(repo));
            treeWalk.setRecursive(true);
            treeWalk.setFilter(YAML_SCAN_FILTER);
            while (treeWalk.next()) {
                if (treeWalk.isSubtree()) {
                    continue;
                }
                String currentPath = treeWalk.getPathString().replace('\\', '/');
                FileTreeIterator iterator = treeWalk.getTree(0, FileTreeIterator.class);
                if (iterator != null && iterator.isEntryIgnored() || isAxenapiIgnored(axenapiIgnore, currentPath)) {
                    continue;
                }
                found.add(currentPath);
            }
        }
        return new ArrayList<>(found);
    }

    /**
     * Проверяет путь и каждый его родительский каталог по правилам axenapi-ignore.
     */
    private static boolean isAxenapiIgnored(IgnoreNode axenapiIgnore, String relativePath) {
        // Example: "specs/old/a.yaml" is tested as "specs" (folder), "specs/old" (folder) and the
        // file path, so a rule naming any ancestor folder excludes the file.
        if (axenapiIgnore == null || relativePath == null || relativePath.isBlank()) {
            return false;
        }
        String path = relativePath.replace('\\', '/');
        String[] parts = path.split("/");
        StringBuilder acc = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                acc.append('/');
            }
            acc.append(parts[i]);
            boolean isDirectory = i < parts.length - 1;
            if (axenapiIgnore.isIgnored(acc.toString(), isDirectory) == IgnoreNode.MatchResult.IGNORED) {
                return true;
            }
        }
        return false;
    }

    /**
     * A clone, checkout or pull replaced the files of the working tree: the index follows them.
     */
    @EventListener
    public void onWorkingTreeChanged(PageLinksService.DocumentationWorkingTreeChangedEvent event) {
        // Spring calls this listener on the publisher's thread, so a sync failure's
        // BadRequestException reaches whoever published the event.
        syncDocumentationIndex();
    }

    /**
     * The flag lets one run through; a concurrent call returns at once without waiting or
     * queueing, and the finally block clears the flag even when the sync throws.
     */
    public void syncDocumentationIndex() {
        if (!documentationSyncRunning.compareAndSet(false, true)) {
            log.warn("Синхронизация документации уже выполняется — повторный запуск пропущен");
            return;
        }
        long syncStarted = System.currentTimeMillis();
        try {
            syncDocumentationIndexLocked();
            log.info("Синхронизация документации полностью завершена за {} мс",
                System.currentTimeMillis() - syncStarted);
        } finally {
            documentationSyncRunning.set(false);
        }
    }

    /**
     * Основной сценарий синка: читает {@code _index.json}, выравнивает его по файловой системе, записывает обратно,
     * импортирует найденные YAML-спецификации и сверяет ссылки страниц с актуальным индексом.
     */
    private void syncDocumentationIndexLocked() {
        // Index work runs first and is written before the YAML import, so an import failure leaves
        // the new index in place.
        ensureRepositoryReady();
        String repositoryId = localGitRepositoryService.getDocumentationRepositoryId();
        Path repositoryBaseDir = Path.of(localGitRepositoryService.getRepositoryLocalPath());
        // Snapshot of the disk state before the sync; compared afterwards to count changed pages.
        Map<String, IndexPageSnapshot> before = indexPageSnapshotService.readSnapshot(repositoryBaseDir);
        boolean indexWritten = false;
        // The repository is closed when the try block ends, whatever the outcome.
        try (Repository repo = localGitRepositoryService.getLocalGitRepository()) {
            try {
                String path = localGitRepositoryService.getRepositoryLocalPath();
                log.info("Начинаю синхронизацию {} с файловой системой: {}", "_index.json", path);
                long stageStarted = System.currentTimeMillis();
                ObjectNode root = indexJsonService.read(repositoryBaseDir);

                IgnoreNode axenapiIgnore = loadAxenapiIgnore(repositoryBaseDir);

                String dirName = repositoryBaseDir.getFileName() != null ? repositoryBaseDir.getFileName().toString() : "root";
                // The recorded file_content is preferred only when it is a conventional main name;
                // otherwise readme.md, index.md and <dir>.md are tried in that order.
                MainDocFile rootMainFile = prepareDocumentationFile(repo, repositoryBaseDir, dirName, axenapiIgnore,
                        root.has("file_content") && root.get("file_content").isTextual()
                            ? root.get("file_content").asText() : null);
                Path mdPath = rootMainFile.path();

                // A root without an id gets a random one, which is then written with the index.
                if (root.get("id") == null || root.get("id").isNull()) {
                    root.put("id", UUID.randomUUID().toString());
                }
                String rootPageId = root.get("id").asText();
                boolean rootHadProblem = nodeHasEncodingProblem(repositoryId, rootPageId);
                NodeContentResult rootContent = rootMainFile.exists()
                    ? resolveNodeContent(mdPath, mdFileStem(mdPath.getFileName().toString(), dirName))
                    : missingMainFileContent(dirName);
                // Dropping the title lets updateIndexNode fall back to the title read from
                // content, so a page whose encoding is now valid regains its real heading.
                if (rootHadProblem) {
                    root.remove("title");
                }
                // The root node receives its main file name in the dirName argument.
                updateIndexNode(root, mdPath.getFileName().toString(), rootContent.title(), mdPath,
                    rootMainFile.exists());
                reconcilePageProblem(repositoryId, rootPageId, rootHadProblem, rootContent, mdPath);

                if (indexJsonService.hasDuplicateOrders(root)) {
                    log.warn("Обнаружены дублирующиеся order в _index.json, исправляю дубликаты");
                    indexJsonService.fixDuplicateOrders(root);
                }

                // Rebuilds every level from the working tree; duplicate children are then removed
                // before the single write.
                syncIndexTreeWithGit(repo, repositoryBaseDir, root, axenapiIgnore, repositoryId);
                indexJsonService.deduplicateChildPages(root);
                indexJsonService.write(repositoryBaseDir, root);
                // From here on, a failure no longer sends the index-failed notification, since the
                // file was written.
                indexWritten = true;
                publishIndexUpdated(repositoryId, before, repositoryBaseDir);
                reconcilePageProblemsAfterSync(repositoryId, root);
                notifyPageProblems(repositoryId);
                gitCommandService.ensureGitAttributes();

                log.info("Этап sync: индекс/_index за {} мс", System.currentTimeMillis() - stageStarted);

                // The scan result is kept for the getter even if the import below fails.
                List<String> yamlSpecs = discoverYamlSpecFiles(repo, repositoryBaseDir, axenapiIgnore);
                lastDiscoveredYamlSpecs = List.copyOf(yamlSpecs);
                log.info("Сканирование YAML при синхронизации: найдено {} файл(ов)", yamlSpecs.size());
                if (log.isDebugEnabled()) {
                    yamlSpecs.forEach(p -> log.debug("Найдена YAML-спецификация: {}", p));
                }

                stageStarted = System.currentTimeMillis();
                // Import and auto-linking run inside the event graph service's runWithoutGitCommit
                // wrapper; auto-linking runs only when specs were found.
                eventGraphService.runWithoutGitCommit(() -> {
                    eventGraphService.importDocumentationYamlSpecs(repositoryBaseDir, yamlSpecs);
                    if (!yamlSpecs.isEmpty() && documentationYamlAutoLinkService != null) {
                        documentationYamlAutoLinkService.autoLinkDiscoveredYamlSpecs(repositoryBaseDir, yamlSpecs);
                    }
                });
                log.info("Этап sync: импорт YAML + autolink за {} мс", System.currentTimeMillis() - stageStarted);

                // Page links are reconciled against every id still present in the tree, the root
                // included.
                Set<String> existingPageIds = collectPageIdsFromIndex(root);
                pageLinksService.reconcileWithExistingPageIds(existingPageIds);

                log.info("Синхронизация индекса завершена успешно");
                ensureLinkGraphSynchronized();
            } catch (RuntimeException | IOException e) {
                log.error("Ошибка при синхронизации индекса", e);
                if (!indexWritten) {
                    publishIndexUpdateFailed(repositoryId, e);
                }
                throw new BadRequestException(AppCodeMessageKey.ERROR_SYNC_DOC_INDEX);
            }
        }
    }

    /** Считает {@code changedPages} по снимку диска до/после записи и шлёт {@code INDEX_UPDATED}. */
    private void publishIndexUpdated(String repositoryId, Map<String, IndexPageSnapshot> before, Path repositoryBaseDir) {
        // No-op without a sender or repository id; otherwise it diffs the earlier snapshot against
        // a fresh one and sends the number of changed pages.
        if (documentationIndexWebSocketSender == null) {
            return;
        }
        if (repositoryId == null || repositoryId.isBlank()) {
            log.warn("Пропуск INDEX_UPDATED: у активного репозитория нет id");
            return;
        }
        Map<String, IndexPageSnapshot> after = indexPageSnapshotService.readSnapshot(repositoryBaseDir);
        int changedPages = indexPageSnapshotService.diff(before, after).changedPages();
        documentationIndexWebSocketSender.sendIndexUpdated(repositoryId, changedPages);
    }

    /** Шлёт {@code INDEX_UPDATE_FAILED}, если запись {@code _index.json} не завершилась. */
    private void publishIndexUpdateFailed(String repositoryId, Exception error) {
        // The detail falls back to the exception class name when the message is blank.
        if (documentationIndexWebSocketSender == null) {
            return;
        }
        if (repositoryId == null || repositoryId.isBlank()) {
            log.warn("Пропуск INDEX_UPDATE_FAILED: у активного репозитория нет id");
            return;
        }
        String detail = error.getMessage() != null && !error.getMessage().isBlank()
                ? error.getMessage()
                : error.getClass().getSimpleName();
        documentationIndexWebSocketSender.sendIndexUpdateFailed(repositoryId,
                "не удалось записать _index.json: " + detail);
    }

    /**
     * Рекурсивно собирает все {@code id} страниц из дерева индекса документации.
     *
     * @param root корневой узел {@code _index.json}
     * @return множество идентификаторов страниц, реально представленных в индексе
     */
    private Set<String> collectPageIdsFromIndex(ObjectNode root) {
        // The root's own id is included.
        Set<String> pageIds = new HashSet<>();
        collectPageIdsRecursively(root, pageIds);
        return pageIds;
    }

    /**
     * Non-object nodes are skipped, and a missing id gives an empty string that is not added.
     */
    private void collectPageIdsRecursively(JsonNode node, Set<String> pageIds) {
        if (node == null || !node.isObject()) {
            return;
        }
        String pageId = node.path("id").asText("");
        if (!pageId.isBlank()) {
            pageIds.add(pageId);
        }
        JsonNode children = node.get("child_pages");
        if (children == null || !children.isArray()) {
            return;
        }
        for (JsonNode child : children) {
            collectPageIdsRecursively(child, pageIds);
        }
    }

    /**
     * Отменяет все изменения в рабочем дереве Git репозитория.
     * <p>
     * Выполняет {@code git reset --hard HEAD} для отмены всех изменений
     * и затем {@code git clean} для удаления всех неотслеживаемых файлов.
     *
     * @param git экземпляр Git для выполнения операции
     * @throws IOException при ошибке ввода-вывода
     * @throws GitAPIException при ошибке Git-команды
     */
    private static void discardAllChanges(Git git) throws IOException, GitAPIException {
        // HEAD is resolved and status taken before the reset. In a repository without commits
        // there is nothing to reset to, so added files are unstaged instead. Clean with
        // setIgnore(false) also removes files matched by ignore rules.
        ObjectId head = git.getRepository().resolve("HEAD");
        Status status = git.status().call();
        if (head != null) {
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef("HEAD").call();
        } else {
            // Пустой репозиторий (до первого коммита): снять добавленные файлы с индекса.
            for (String path : status.getAdded()) {
                git.rm().addFilepattern(path).setCached(true).call();
            }
        }

        git.clean().setCleanDirectories(true).setIgnore(false).call();
    }

    /**
     * Orders below 1 never count, so the next order is at least 1, and an empty level starts at 1.
     */
    private int getMaxOrder(ArrayNode children) {
        int max = 0;
        for (JsonNode child : children) {
            if (child.has("order")) {
                max = Math.max(max, child.get("order").asInt());
            }
        }
        return max;
    }

    /**
     * Является ли запись дерева обычным или исполняемым файлом.
     */
    static boolean isIndexableFileEntry(FileMode mode) {
        // Symbolic links and submodule entries are therefore never indexed as pages.
        return FileMode.REGULAR_FILE.equals(mode)
                || FileMode.EXECUTABLE_FILE.equals(mode);
    }

    /**
     * Рекурсивная функция для синхронизации иерархии директорий с дочерними страницами
     */
    private void syncIndexTreeWithGit(Repository repo, Path currentDir, ObjectNode parentNode, IgnoreNode axenapiIgnore, String repositoryId) throws IOException {

        // Множества для отлова "удаленных" (невалидных) элементов
        Set<String> processedDirNames = new HashSet<>();
        // Names this pass found on disk; step 3 removes index entries whose names are not among
        // them.
        Set<String> processedFileNames = new HashSet<>();

        // A missing or non-array child_pages is replaced by an empty array, so the level can be
        // filled.
        if(!parentNode.has("child_pages") || !parentNode.get("child_pages").isArray())
            parentNode.set("child_pages", objectMapper.createArrayNode());
        ArrayNode children = (ArrayNode) parentNode.get("child_pages");

        // Имя основного файла родителя, чтобы исключить его самого из списка под-страниц
        String currentMainFileName = parentNode.has("file_content") ? parentNode.get("file_content").asText() : null;

        // 1. Имена директорий и MD-файлов из Git, упорядоченные по имени без учёта регистра.
        Set<TreeEntry> fsEntries = new TreeSet<>(Comparator.comparing(e -> e.name.toLowerCase()));
        
        // The walk is not recursive. Entries are collected in a set ordered by lowercase name, so
        // names differing only in case collapse into the first one seen, including a folder and a
        // file with the same lowercase name.
        try (TreeWalk treeWalk = new TreeWalk(repo)) {
            treeWalk.addTree(new FileTreeIterator(repo));
            treeWalk.setRecursive(false);

            String relativePath = baseDir.relativize(currentDir).toString().replace("\\", "/");
            boolean isRoot = relativePath.isEmpty() || relativePath.equals(".");
            
            // Позиционируемся на текущей директории
            if (!isRoot) {
                // PathFilter limits the walk to the current folder's path; the loop below then
                // enters one path segment at a time until it reaches that folder.
                treeWalk.setFilter(AndTreeFilter.create(PathFilter.create(relativePath), SYNC_FILTER));
                
                LinkedList<String> paths = Stream.of(relativePath.split("/"))
                        .collect(Collectors.toCollection(LinkedList::new));

                boolean found = false;
                while (treeWalk.next()) {
                    String[] currPaths = treeWalk.getPathString().split("/");

                    // Segments are compared with exact case against the next expected name.
                    if (!currPaths[currPaths.length - 1].equals(paths.get(0))) continue;

                    if (treeWalk.isSubtree()) treeWalk.enterSubtree();

                    paths.remove(0);
                    if (paths.isEmpty()) {
                        found = true;
                        break;
                    }
                }

                // Returning here also skips the cleanup of step 3, so the node's existing children
                // stay as they were.
                if (!found) return;
            } else treeWalk.setFilter(SYNC_FILTER);

            // Заполняем набор записей для директорий и файлов
            while (treeWalk.next()) {
                String currentPath = treeWalk.getPathString();
                // The current folder entry itself is skipped, leaving only its contents.
                if (!isRoot && currentPath.equals(relativePath)) continue;

                FileTreeIterator it = treeWalk.getTree(0, FileTreeIterator.class);
                // Git ignore rules and the custom rules are both checked; the custom rules learn
                // whether the entry is a folder.
                if (it.isEntryIgnored() ||
                        axenapiIgnore.isIgnored(currentPath, it.getEntryFileMode().equals(FileMode.TREE))
                                == IgnoreNode.MatchResult.IGNORED) continue;

                if (it.getEntryFileMode().equals(FileMode.TREE)) {
                    String dirName = treeWalk.getNameString();
                    // "files" folders hold attachments and never become pages.
                    if ("files".equals(dirName)) continue;
                    String expectedPath = isRoot ? dirName : relativePath + "/" + dirName;
                    // Берём только прямых детей, а не всех потомков на любую глубину
                    if (currentPath.equals(expectedPath)) {
                        fsEntries.add(new TreeEntry(dirName, true));
                    }
                } else if (isIndexableFileEntry(it.getEntryFileMode())) {
                    String fileName = treeWalk.getNameString();
                    // The parent's own main file is left out because it is the parent's content,
                    // not a child page; the comparison ignores case.
                    if (fileName.toLowerCase().endsWith(".md") && !fileName.equalsIgnoreCase(currentMainFileName)) {
                        fsEntries.add(new TreeEntry(fileName, false));
                    }
                }
            }
        }

        // New nodes get orders after the largest existing one, in the sorted order of the entries.
        AtomicInteger nextOrder = new AtomicInteger(getMaxOrder(children) + 1);
        // Пути, которые git считает ignored и которых нет в индексе.
        Set<String> ignoredByGit = loadIgnoredNotInIndex(repo);

        // 2. Обработка найденных записей
        for (TreeEntry entry : fsEntries) {
            // Folder entry: reuse or create its node, refresh the title and problem state, then
            // recurse into it.
            if (entry.isDir) {
                // Логика для директорий
                String dirName = entry.name;
                Path subDir = currentDir.resolve(dirName);

                // Папка без .md в поддереве не становится индексной страницей;
                // её прежняя запись, если была, удаляется на шаге 3.
                if (!containsMarkdownInSubtree(subDir, axenapiIgnore, ignoredByGit)) {
                    // A folder without indexable Markdown anywhere below gets no node here, and
                    // its old entry is dropped in step 3.
                    log.info("Пропускаю каталог без MD-файлов при индексации: {}", subDir);
                    continue;
                }

                processedDirNames.add(dirName);

                // Lookup order: exact dir_name, then a file node "<dir>.md" (a file page that
                // became a folder), then the single entry whose folder vanished.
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

                // The recorded main file name is passed on so a conventional name already chosen
                // stays chosen.
                String preferredFileContent = childNode != null && childNode.has("file_content")
                        && childNode.get("file_content").isTextual()
                        ? childNode.get("file_content").asText() : null;
                MainDocFile dirMainFile = prepareDocumentationFile(repo, subDir, dirName, axenapiIgnore, preferredFileContent);
                Path mdPath = dirMainFile.path();

                String existingDirId = childNode != null && childNode.has("id") && childNode.get("id").isTextual()
                        ? childNode.get("id").asText() : null;
                // Read before the node changes; it tells updateIndexNode whether the stored title
                // came from a wrongly decoded file.
                boolean dirHadProblem = nodeHasEncodingProblem(repositoryId, existingDirId);
                // Заголовок берётся из основного файла директории, если он есть на диске.
                NodeContentResult dirContent = dirMainFile.exists()
                        ? resolveNodeContent(mdPath, mdFileStem(mdPath.getFileName().toString(), dirName))
                        : missingMainFileContent(dirName);
                // A new node gets a fresh id and order; hadProblem is false, so only a newly found
                // encoding problem is recorded.
                if (childNode == null) {
                    String pageId = UUID.randomUUID().toString();
                    childNode = indexJsonService.newIndex(pageId, dirContent.title());
                    childNode.put("order", nextOrder.getAndIncrement());
                    updateIndexNode(childNode, dirName, dirContent.title(), mdPath, dirMainFile.exists());
                    children.add(childNode);
                    reconcilePageProblem(repositoryId, pageId, false, dirContent, mdPath);
                } else {
                    if (dirHadProblem) childNode.remove("title");
                    updateIndexNode(childNode, dirName, dirContent.title(), mdPath, dirMainFile.exists());
                    // An existing order is kept; only nodes without one are appended at the end.
                    if (!childNode.has("order")) childNode.put("order", nextOrder.getAndIncrement());
                    reconcilePageProblem(repositoryId, existingDirId, dirHadProblem, dirContent, mdPath);
                }
                // Any folder that yields a node marks the parent as having children; step 3
                // recomputes this from the final list.
                parentNode.put("has_children", true);

                // Depth-first: the child's level is finished before the next sibling is handled.
                syncIndexTreeWithGit(repo, subDir, childNode, axenapiIgnore, repositoryId);

            } else {
                // Логика для md-файлов
                String fileName = entry.name;
                processedFileNames.add(fileName);

                Path mdPath = currentDir.resolve(fileName);
                // The fallback title drops the last extension: "Setup.md" gives "Setup", "a.b.md"
                // gives "a.b".
                String fileFallback = fileName.substring(0, fileName.lastIndexOf('.'));

                ObjectNode fileNode = findChildByFileName(children, fileName);
                // Запись со старым file_content ищем по пути на диске.
                if (fileNode == null) {
                    fileNode = findOrphanIndexEntryForDiskFile(children, currentDir, fileName);
                }
                // A node whose dir_name still names an existing folder is left to that folder and
                // a new file node is created instead.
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

                // A new file page gets a fresh id, the file-node shape and the next order.
                if (fileNode == null) {
                    String pageId = UUID.randomUUID().toString();
                    fileNode = indexJsonService.newIndex(pageId, fileContent.title());
                    applyAsFileBasedNode(fileNode, fileName, fileContent.title(), mdPath);
                    fileNode.put("order", nextOrder.getAndIncrement());
                    children.add(fileNode);
                    log.info("В индекс добавлена новая страница из файла: {}", fileName);
                    reconcilePageProblem(repositoryId, pageId, false, fileContent, mdPath);
                } else {
                    // Removing the title makes applyAsFileBasedNode use the freshly read title.
                    if (fileHadProblem) fileNode.remove("title");
                    applyAsFileBasedNode(fileNode, fileName, fileContent.title(), mdPath);
                    if (!fileNode.has("order")) fileNode.put("order", nextOrder.getAndIncrement());
                    reconcilePageProblem(repositoryId, existingFileId, fileHadProblem, fileContent, mdPath);
                }
            }
        }

        // 3. Self-healing для удаления несуществующих
        if(parentNode.has("child_pages") && parentNode.get("child_pages").isArray()) {
            for (int i=children.size()-1;i>=0;i--) {
                JsonNode child = children.get(i);
                
                if (child.has("dir_name")) {
                    String dirNameInIndex = child.get("dir_name").asText();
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
            // Recomputed from the final list, overriding the value set while processing.
            parentNode.put("has_children", children.size() > 0);
        }
    }

    /**
     * Все пути репозитория, которые git считает ignored и которых нет в индексе.
     * Используется для проверки вложенных MD в поддереве.
     */
    private Set<String> loadIgnoredNotInIndex(Repository repo) {
        // One full-repository status call; on failure an empty set is returned, which treats
        // nothing as ignored by Git.
        try {
            return new Git(repo).status().call().getIgnoredNotInIndex();
        } catch (Exception e) {
            log.warn("Не удалось получить список git-ignored путей для проверки MD в поддереве", e);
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
        // Files.walk stops at the first indexable Markdown file found, so large trees are not read
        // whole.
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile)
                    .anyMatch(path -> isIndexableMarkdownFile(path, axenapiIgnore, ignoredByGit));
        }
    }

    /**
     * Должен ли этот .md попасть в иерархию индекса: не под служебным исключённым путём,
     * не в {@code files/}, не ignored по правилам axenapi и не ignored-not-in-index по git.
     */
    private boolean isIndexableMarkdownFile(Path path, IgnoreNode axenapiIgnore, Set<String> ignoredByGit) {
        // The path is made relative to baseDir. The custom rules are checked against the full path
        // only, not each ancestor as isAxenapiIgnored does.
        String fileName = path.getFileName().toString();
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".md")) return false;

        String relativePath = baseDir.relativize(path).toString().replace("\\", "/");
        for (String excluded : EXCLUDED_PATHS) {
            if (relativePath.equals(excluded) || relativePath.startsWith(excluded + "/")) return false;
        }
        for (String segment : relativePath.split("/")) {
            if ("files".equals(segment)) return false;
        }
        if (axenapiIgnore.isIgnored(relativePath, false) == IgnoreNode.MatchResult.IGNORED) return false;
        if (ignoredByGit.contains(relativePath)) return false;
        return true;
    }

    /**
     * Ищет файл документации в директории.
     * Приоритет: предпочтительный файл — README.md — index.md — {@code <имя директории>.md}.
     */
    private Optional<Path> findDocumentationFile(Repository repo, Path dir, IgnoreNode axenapiIgnore, String preferredFileContent) throws IOException {
        // Git status is limited to this folder. A preferred file is honored only when it has a
        // conventional main name; otherwise README.md, index.md and <folder>.md are taken in that
        // order, all ignoring case. Example: folder "Guide" with "guide.md" and "README.md" yields
        // README.md.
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
            if (!relativeDirPath.isEmpty() && !relativeDirPath.equals(".")) {
                statusCommand.addPath(relativeDirPath);
            }
            ignoredByGit = statusCommand.call().getIgnoredNotInIndex();
        } catch (Exception e) {
            log.warn("Ошибка при получении статуса Git для {}", relativeDirPath, e);
        }
        final Set<String> finalIgnoredByGit = ignoredByGit;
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

                if (preferredLower != null && preferredLower.equals(nameLower)
                        && isCanonicalMainMarkdownName(name, originalDirName)) {
                    preferredMd = p;
                    continue;
                }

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

    /**
     * A file that is not valid UTF-8 makes Files.readString throw a CharacterCodingException; it
     * then gives no title rather than an error.
     */
    private Optional<String> extractTitleFromMdFile(Path mdFile) throws IOException {
        try {
            return extractTitleFromContent(Files.readString(mdFile, StandardCharsets.UTF_8));
        } catch (CharacterCodingException e) {
            // Нарушена кодировка источника истины: заголовок из такого файла не извлекаем.
            log.warn("Файл документации не в кодировке UTF-8, заголовок не извлечён: {}", mdFile);
            return Optional.empty();
        }
    }

    /** Извлекает текст первого H1-заголовка из MD или HTML контента. */
    private Optional<String> extractTitleFromContent(String content) {
        // Finds the first first-level heading anywhere in the content, not only on the first line:
        // "intro\n# Setup" gives "Setup".
        if (content == null) return Optional.empty();
        Matcher matcher = HEADING_PATTERN.matcher(content);
        if (matcher.find()) {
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
        // A null path counts as readable content with the fallback title, not as a read failure.
        if (mdPath == null) {
            return new NodeContentResult(fallbackTitle, false, null, false);
        }
        if (!Files.exists(mdPath)) {
            return new NodeContentResult(fallbackTitle, false, null, true);
        }
        try {
            byte[] bytes = Files.readAllBytes(mdPath);
            String content = Utf8Support.decode(bytes);
            String title = extractTitleFromContent(content).orElse(fallbackTitle);
            return new NodeContentResult(title, false, null, false);
        } catch (CharacterCodingException e) {
            return new NodeContentResult(fallbackTitle, true, e.getMessage(), false);
        } catch (IOException e) {
            log.warn("Не удалось прочитать файл документации {}: {}", mdPath, e.getMessage());
            return new NodeContentResult(fallbackTitle, false, e.getMessage(), true);
        }
    }

    /**
     * Reconciles the ENCODING_NOT_UTF8 problem for a page.
     *
     * <p>Semantics:
     * <ul>
     *   <li>{@code encodingProblem} The file is not readable as UTF-8 → mark the page with a problem.</li>
     *   <li>{@code readFailed} I/O error while reading the file → <strong>do not touch</strong>
     *       the repo state at all and publish no event.</li>
     *   <li>The file is fine and there is no problem → nothing to clear either</li>
     *   <li>The file is fine but there was a problem ({@code hadProblem=true}) → clear the flag
     *       and publish {@link DocumentPageReindexedEvent}.</li>
     * </ul>
     */
    private void reconcilePageProblem(String repositoryId, String pageId, boolean hadProblem,
                                      NodeContentResult content, Path mdPath) {
        // A page with a non-UUID id is left alone.
        if (content.readFailed()) {
            // read error → do not touch repo and do not publish an event: the state is unknown
            return;
        }
        if (pageProblemRepository == null || repositoryId == null
                || repositoryId.isBlank() || pageId == null) {
            return;
        }
        UUID id;
        try {
            id = UUID.fromString(pageId);
        } catch (IllegalArgumentException e) {
            return;
        }
        // An encoding problem is recorded every time it is seen, and nothing else happens.
        if (content.encodingProblem()) {
            pageProblemRepository.record(repositoryId, id,
                    PageProblemType.ENCODING_NOT_UTF8, content.details());
            return;
        }
        if (hadProblem) {
            // The file now reads cleanly: clear the flag and publish a reindex event.
            pageProblemRepository.clear(repositoryId, id,
                    PageProblemType.ENCODING_NOT_UTF8);
            String contentPath = mdPath != null
                    ? baseDir.relativize(mdPath).toString().replace("\\", "/") : null;
            applicationEventPublisher.publishEvent(
                    new DocumentPageReindexedEvent(repositoryId, pageId, contentPath));
        }
    }

    /** Read-only: is this page currently in the repository problem store. Does not send an event, does not change the state. */
    private boolean nodeHasEncodingProblem(String repositoryId, String pageId) {
        // A non-UUID id counts as having no problem.
        if (pageProblemRepository == null || repositoryId == null
                || repositoryId.isBlank() || pageId == null) {
            return false;
        }
        try {
            return pageProblemRepository.exists(repositoryId, UUID.fromString(pageId),
                    PageProblemType.ENCODING_NOT_UTF8);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Listens for the page-reindexed event and propagates a link graph change.
     */
    @org.springframework.context.event.EventListener
    public void onDocumentPageReindexed(DocumentPageReindexedEvent event) {
        // reconcilePageProblem publishes this event when it clears a problem, so a page whose file
        // became readable again is re-read by the link graph.
        if (event == null || event.pageId() == null || event.contentPath() == null) {
            return;
        }
        notifyLinkGraph(LinkGraphChange.edit(event.pageId(), event.contentPath()));
    }

    /**
     * Reconciliation after reading {@code index.json}: collects the UUIDs of the pages present
     * in the index and replaces the ENCODING_NOT_UTF8 page set in the repository with them.
     */
    private void reconcilePageProblemsAfterSync(String repositoryId, ObjectNode root) {
        // Non-UUID ids are skipped.
        if (pageProblemRepository == null || repositoryId == null || repositoryId.isBlank()) {
            return;
        }
        Set<UUID> current = new HashSet<>();
        for (String id : collectPageIdsFromIndex(root)) {
            try {
                current.add(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
                // the index has a non-UUID id - skip it
            }
        }
        pageProblemRepository.replace(repositoryId,
                PageProblemType.ENCODING_NOT_UTF8, current);
    }

    /** Broadcasts the current ENCODING_NOT_UTF8 counter via WebSocket when it is non-zero. */
    private void notifyPageProblems(String repositoryId) {
        // Nothing is sent when the count is zero.
        if (documentationIndexWebSocketSender == null || pageProblemRepository == null
                || repositoryId == null || repositoryId.isBlank()) {
            return;
        }
        int count = pageProblemRepository.findPageIdsByType(repositoryId,
                PageProblemType.ENCODING_NOT_UTF8).size();
        if (count > 0) {
            documentationIndexWebSocketSender.sendPageProblems(repositoryId, count);
        }
    }

    /**
     * With the access service, the id comes from the scope resolved for the caller's context;
     * otherwise the context is ignored and the configured documentation repository id is used.
     */
    private String resolveRepositoryIdForContext(
            pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext ctx) {
        if (documentationAccessService != null) {
            pro.drarinia.axenapi.web.service.documentation.ResolvedDocumentationScope scope =
                    documentationAccessService.resolve(ctx);
            return scope.repository().getId().toString();
        }
        return localGitRepositoryService.getDocumentationRepositoryId();
    }

    /**
     * Matches dir_name exactly; otherwise returns a fresh random UUID, which is not stored
     * anywhere by this method.
     */
    private String findOrCreatePageId(ObjectNode parentNode, String dirName, String title) {
        if (parentNode.has("child_pages") && parentNode.get("child_pages").isArray()) {
            for (JsonNode child : parentNode.get("child_pages")) {
                if (child.isObject() && child.has("dir_name") && dirName.equals(child.get("dir_name").asText()) && child.has("id")) {
                    return child.get("id").asText();
                }
            }
        }
        return UUID.randomUUID().toString();
    }

    /**
     * Reads the root index and delegates; an I/O error becomes a RuntimeException.
     */
    private DocumentationTreeLevel buildLevel(Path dir) {
        try {
            ObjectNode rootIndex = indexJsonService.read(baseDir);
            return buildLevel(dir, rootIndex);
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при чтении уровня документации", e);
        }
    }

    /**
     * Builds one level from the folder's index node: one page per child with a content path. The
     * final sort by order, title and id makes the result independent of set order. Jackson object
     * nodes compare by content, so two children with identical JSON appear once.
     */
    private DocumentationTreeLevel buildLevel(Path dir, ObjectNode rootIndex) throws IOException {
        ObjectNode parentIndex = resolveIndexNodeForDirectory(dir, rootIndex);
        if (parentIndex == null) {
            throw new IOException("Node not found for path: " + baseDir.relativize(dir));
        }
        Map<String, ObjectNode> indexedByDirName = new HashMap<>();
        Map<String, ObjectNode> indexedByTitle = new HashMap<>();
        if (parentIndex.has("child_pages") && parentIndex.get("child_pages").isArray()) {
            ArrayNode children = (ArrayNode) parentIndex.get("child_pages");
            for (JsonNode child : children) {
                if (child.isObject()) {
                    ObjectNode obj = (ObjectNode) child;
                    if (obj.has("dir_name")) indexedByDirName.put(obj.get("dir_name").asText(), obj);
                    if (obj.has("title")) indexedByTitle.put(obj.get("title").asText(), obj);
                }
            }
        }
        Set<ObjectNode> allIndexNodes = new HashSet<>();
        if (parentIndex.has("child_pages") && parentIndex.get("child_pages").isArray()) {
            ArrayNode children = (ArrayNode) parentIndex.get("child_pages");
            for (JsonNode child : children) {
                if (child.isObject()) {
                    allIndexNodes.add((ObjectNode) child);
                }
            }
        }
        List<DocumentationPageInfo> items = new ArrayList<>();
        for (ObjectNode node : allIndexNodes) {
            String dirName = node.has("dir_name") ? node.get("dir_name").asText() : null;
            String title = node.has("title") ? node.get("title").asText() : dirName;
            // Если dirName отсутствует или пустая строка
            Path subDir;
            // File pages resolve their content against the level folder; folder pages against
            // their child folder, or the level folder when that folder is missing.
            if (dirName == null || dirName.isBlank()) {
                subDir = dir;
            } else {
                Path dirPath = resolveChildDirectory(dir, dirName);
                subDir = dirPath != null ? dirPath : dir;
            }
            // A child without an id gets a random one for this response only.
            String id = node.has("id") ? node.get("id").asText() : UUID.randomUUID().toString();
            int order = node.has("order") ? node.get("order").asInt() : 0;
            String contentPath = resolveContentPath(subDir, node);
            if (contentPath == null || contentPath.isBlank()) {
                continue;
            }
            DocumentationPageInfo item = buildPageInfo(id, title, order, subDir, contentPath, node);
            items.add(item);
        }
        items.sort(java.util.Comparator.comparingInt(DocumentationPageInfo::getOrder)
                .thenComparing(DocumentationPageInfo::getTitle)
                .thenComparing(DocumentationPageInfo::getId));
        DocumentationTreeLevel level = new DocumentationTreeLevel();
        level.setPages(items);
        String levelPath = baseDir.relativize(dir).toString().replace("\\", "/");
        level.setLevelPath(levelPath.isEmpty() ? "." : levelPath);
        // The root level has no parent page; any other level's node id must be a UUID or this
        // throws.
        if (!dir.equals(baseDir) && parentIndex.has("id")) {
            level.setParentPageUUID(UUID.fromString(parentIndex.get("id").asText()));
        }
        enrichLevelWithGitStatus(level);
        enrichLevelWithPageProblems(level);
        return level;
    }

    /**
     * The root's own page is put first with order 0. Enrichment runs again over the whole list, so
     * the pages buildLevel already handled are enriched a second time.
     */
    private DocumentationTreeLevel buildLevelWithRootSelf(Path dir, ObjectNode selfNode) {
        DocumentationTreeLevel level = buildLevel(dir);
        if (selfNode.has("file_content") && !selfNode.get("file_content").isNull()) {
            String fileContent = selfNode.get("file_content").asText();
            String idStr = selfNode.has("id") ? selfNode.get("id").asText() : UUID.randomUUID().toString();
            String title = selfNode.has("title") ? selfNode.get("title").asText() : fileContent;
            String contentPath = baseDir.relativize(baseDir.resolve(fileContent)).toString().replace("\\", "/");
            DocumentationPageInfo rootSelfPage = buildPageInfo(idStr, title, 0, baseDir, contentPath, selfNode);
            List<DocumentationPageInfo> newPages = new ArrayList<>();
            newPages.add(rootSelfPage);
            newPages.addAll(level.getPages());
            level.setPages(newPages);
        }
        enrichLevelWithGitStatus(level);
        enrichLevelWithPageProblems(level);
        return level;
    }

    /**
     * Включает статус «проблемных» страниц (сейчас — ENCODING_NOT_UTF8) в каждую страницу
     * уровня. Репозиторий читается одним пакетным запросом на уровень, сгруппировано по page_id,
     * чтобы не ходить в базу на каждую страницу отдельно.
     */
    private void enrichLevelWithPageProblems(DocumentationTreeLevel level) {
        // Every page gets a problem list, possibly empty; a missing repository bean leaves every
        // list empty.
        if (level == null || level.getPages() == null) {
            return;
        }
        Map<UUID, List<PageProblemType>> grouped = Map.of();
        if (pageProblemRepository != null) {
            String repositoryId = localGitRepositoryService.getDocumentationRepositoryId();
            // ID дочерних уровней не собираем — берём только страницы текущего уровня.
            grouped = pageProblemRepository.findTypesByPages(repositoryId, collectLevelPageIds(level));
        }
        for (DocumentationPageInfo page : level.getPages()) {
            List<String> codes = new ArrayList<>();
            List<PageProblemType> types = page.getId() != null ? grouped.get(page.getId()) : null;
            if (types != null) {
                for (PageProblemType t : types) {
                    codes.add(t.name());
                }
            }
            page.setProblems(codes);
        }
    }

    /**
     * Pages without an id are left out of the query.
     */
    private List<UUID> collectLevelPageIds(DocumentationTreeLevel level) {
        List<UUID> ids = new ArrayList<>();
        for (DocumentationPageInfo page : level.getPages()) {
            if (page.getId() != null) {
                ids.add(page.getId());
            }
        }
        return ids;
    }

    /**
     * One changed-files query per level; any failure leaves statuses unset and is only logged.
     */
    private void enrichLevelWithGitStatus(DocumentationTreeLevel level) {
        try {
            ChangedFilesInfo changedFiles = gitCommandService.getChangedFiles();
            for (DocumentationPageInfo page : level.getPages()) {
                enrichPageWithGitStatus(page, changedFiles);
            }
        } catch (Exception e) {
            log.warn("Не удалось получить git-статусы для страниц уровня", e);
        }
    }

    /**
     * The UI path loses its leading slash to match Git's repository paths exactly. Modified wins
     * over added, and added over removed.
     */
    private void enrichPageWithGitStatus(DocumentationPageInfo page, ChangedFilesInfo changedFiles) {
        String relPath = page.getPagePath().replaceAll("^/+", "");
        if (isInList(relPath, changedFiles.getModified())) {
            page.gitStatus(DocumentationPageInfo.GitStatusEnum.MODIFIED);
        } else if (isInList(relPath, changedFiles.getAdded())) {
            page.gitStatus(DocumentationPageInfo.GitStatusEnum.ADDED);
        } else if (isInList(relPath, changedFiles.getRemoved())) {
            page.gitStatus(DocumentationPageInfo.GitStatusEnum.REMOVED);
        }
    }

    private boolean isInList(String path, List<String> paths) {
        return paths != null && paths.contains(path);
    }

    /**
     * hasChildren comes from the node's child_pages count, or from any subfolder on disk when the
     * node has no array. idStr must be a UUID.
     */
    private DocumentationPageInfo buildPageInfo(String idStr, String title, int order, Path pageDir, String contentPath, ObjectNode childNode) {
        DocumentationPageInfo item = new DocumentationPageInfo();
        item.setId(UUID.fromString(idStr));
        item.setTitle(title);
        item.setOrder(order);
        boolean hasChildren = false;
        if (childNode != null && childNode.has("child_pages") && childNode.get("child_pages").isArray()) {
            hasChildren = childNode.get("child_pages").size() > 0;
        } else {
            // fallback: смотрим на файловую систему, если нет child_pages
            try (java.util.stream.Stream<Path> stream = Files.list(pageDir)) {
                hasChildren = stream.anyMatch(Files::isDirectory);
            } catch (IOException ignored) {
            }
        }
        item.setHasChildren(hasChildren);
        // --- tags ---
        UUID pageUuid = UUID.fromString(idStr);
        item.setTags(pageLinksService.getTags(pageUuid.toString()));
        item.setLinkedObjects(new ArrayList<>(resolveLinkedObjects(childNode, pageUuid)));
        String uiPagePath = normalizeUiRelPath(contentPath);
        item.setPagePath(uiPagePath);
        java.nio.file.Path absoluteContentPath = baseDir.resolve(contentPath).normalize();
        item.setAbsolutePath(absoluteContentPath.toString().replace("\\", "/"));
        return item;
    }

    /**
     * Объединяет связи из _page_links.json и БД по ключу «тип:id».
     * Записи из _page_links.json идут первыми, связи из БД добавляются, если такого ключа ещё нет.
     */
    private List<LinkedObject> resolveLinkedObjects(ObjectNode indexNode, UUID pageUuid) {
        // Example key "node:<uuid>". A null page id gives an empty list.
        Map<String, LinkedObject> merged = new LinkedHashMap<>();

        if (pageUuid != null) {
            for (LinkedObject linked : parseLinkedObjectsFromPageLinks(pageUuid)) {
                merged.put(linkedObjectKey(linked), linked);
            }
        }

        if (pageUuid != null) {
            for (LinkedObject linked : parseLinkedObjectsFromRepository(pageUuid)) {
                merged.putIfAbsent(linkedObjectKey(linked), linked);
            }
        }

        return new ArrayList<>(merged.values());
    }

    /**
     * Type values are lowercased so the two sources' keys compare equally.
     */
    private static String linkedObjectKey(LinkedObject linked) {
        return linked.getType().getValue().toLowerCase(java.util.Locale.ROOT)
                + ":" + linked.getId();
    }

    /**
     * The stored type is uppercased before fromValue; unknown types are logged and dropped.
     */
    private List<LinkedObject> parseLinkedObjectsFromRepository(UUID pageUuid) {
        return linkRepository.findByPage(pageUuid)
                .stream()
                .map(link -> {
                    try {
                        LinkedObject.TypeEnum type =
                                LinkedObject.TypeEnum.fromValue(link.getObjectType().toUpperCase(java.util.Locale.ROOT));
                        return new LinkedObject(type, link.getObjectUuid());
                    } catch (IllegalArgumentException e) {
                        log.warn("Неверный тип связи для страницы {}: тип={}, объект={}",
                                pageUuid, link.getObjectType(), link.getObjectUuid(), e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * An entry with an unknown type or a non-UUID object id is logged and dropped.
     */
    private List<LinkedObject> parseLinkedObjectsFromPageLinks(UUID pageUuid) {
        return pageLinksService.getLinkedObjects(pageUuid.toString())
                .stream()
                .map(entry -> {
                    try {
                        LinkedObject.TypeEnum type = LinkedObject.TypeEnum.fromValue(
                                entry.objectType().toUpperCase(java.util.Locale.ROOT));
                        UUID objectUuid = UUID.fromString(entry.objectId());
                        return new LinkedObject(type, objectUuid);
                    } catch (IllegalArgumentException e) {
                        log.warn("Некорректная запись в _page_links.json для страницы {}: objectId={}, objectType={}",
                                pageUuid, entry.objectId(), entry.objectType(), e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Content file of a page directory picked by title (see {@link DocPageIndexService}), relative
     * to the repository root.
     */
    public String resolveContentPath(Path pageDir, String title) {
        // In this class the delegate is the no-op subclass, so the lookup uses the implementation
        // it inherits.
        return docPageIndexService.resolveContentPath(pageDir, title);
    }

    /**
     * No existence check. Example: folder "guide/Setup" without file_content gives
     * "guide/Setup/Setup.md".
     */
    public String resolveContentPath(Path pageDir, ObjectNode node) {
        if (node == null) return null;
        String fileName = node.has("file_content") ? node.get("file_content").asText() : pageDir.getFileName().toString() + ".md";
        Path path = pageDir.resolve(fileName);
        return baseDir.relativize(path).toString().replace("\\", "/");
    }

    /**
     * Example: "\\a\\b.md" or "//a/b.md" gives "/a/b.md".
     */
    private String normalizeUiRelPath(String rel) {
        if (rel == null) return null;
        String f = rel.replace("\\", "/");
        // убираем возможные ведущие слеши, затем гарантируем один ведущий
        f = f.replaceAll("^/+", "");
        return "/" + f;
    }

    /**
     * Example: "//a\\b" gives "a/b".
     */
    private String stripLeadingSlashes(String s) {
        if (s == null) return null;
        String f = s.replace("\\", "/");
        return f.replaceAll("^/+", "");
    }


    /**
     * Валидация линков. Возвращает количество проверенных ссылок, количество проблемных и список проблем.
     */
    public ValidateLinksResponse validateLinks() {
        // Checks only the format of the root _page_links.json: each page key must hold an array of
        // non-blank UUID strings. Whether the pages or objects exist is not checked. Array
        // elements count toward the total, while a non-array entry counts as broken without adding
        // to the total.
        ensureRepositoryReady();
        java.util.concurrent.atomic.AtomicInteger total = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger broken = new java.util.concurrent.atomic.AtomicInteger();
        List<ValidateLinksResponseIssuesInner> issues = new ArrayList<>();

        Path linksFile = baseDir.resolve("_page_links.json");
        if (!Files.exists(linksFile)) {
            return new ValidateLinksResponse().totalLinks(0).brokenLinks(0).issues(java.util.Collections.emptyList());
        }

        try {
            ObjectNode linksRoot = (ObjectNode) objectMapper.readTree(linksFile.toFile());

            java.util.Iterator<Map.Entry<String, JsonNode>> fields = linksRoot.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String pageIdStr = entry.getKey();
                JsonNode linksArray = entry.getValue();

                // Проверка структуры: pageId -> массив строк
                if (!linksArray.isArray()) {
                    broken.incrementAndGet();
                    issues.add(new ValidateLinksResponseIssuesInner()
                            .pageId(pageIdStr)
                            .objectId(null)
                            .type("INVALID_FORMAT"));
                    continue;
                }

                for (JsonNode linkNode : linksArray) {
                    total.incrementAndGet();

                    if (!linkNode.isTextual()) {
                        broken.incrementAndGet();
                        issues.add(new ValidateLinksResponseIssuesInner()
                                .pageId(pageIdStr)
                                .objectId(linkNode.asText())
                                .type("NOT_STRING"));
                        continue;
                    }

                    String objectId = linkNode.asText();

                    // Проверка формата UUID
                    if (objectId == null || objectId.isBlank()) {
                        broken.incrementAndGet();
                        issues.add(new ValidateLinksResponseIssuesInner()
                                .pageId(pageIdStr)
                                .objectId(objectId)
                                .type("EMPTY"));
                        continue;
                    }

                    try {
                        UUID.fromString(objectId);
                    } catch (IllegalArgumentException e) {
                        broken.incrementAndGet();
                        issues.add(new ValidateLinksResponseIssuesInner()
                                .pageId(pageIdStr)
                                .objectId(objectId)
                                .type("INVALID_UUID"));
                        continue;
                    }

                    // Ссылка с корректным форматом UUID считается валидной
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Не удалось прочитать _page_links.json", e);
        }

        return new ValidateLinksResponse()
                .totalLinks(total.get())
                .brokenLinks(broken.get())
                .issues(issues);
    }

    /**
     * Exact, case-sensitive match.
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

    /**
     * Matches direct children only.
     */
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
     * Removes the child from the array and returns it, so the caller can attach the same node
     * elsewhere with all its fields and children.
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
     * Appends at the end and creates the array when missing; the final position is then set by the
     * order logic.
     */
    private void attachChild(ObjectNode parentNode, ObjectNode child) {
        ArrayNode children = parentNode.has("child_pages") && parentNode.get("child_pages").isArray()
                ? (ArrayNode) parentNode.get("child_pages")
                : objectMapper.createArrayNode();
        children.add(child);
        parentNode.set("child_pages", children);
        parentNode.put("has_children", !children.isEmpty());
    }

    /**
     * Matches folder nodes too, unlike findChildByFileName.
     */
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
     * Only file nodes, those without dir_name, can match.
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

    /**
     * Size is clamped to 1..100 and the page number to at least 0; for example page 2 with size 10
     * returns results 20 to 29. The total counts every hit before paging. Exact title matches,
     * ignoring case, sort first, then titles in case-sensitive order.
     */
    @Override
    public SearchResultWithTotal searchPagesWithTotal(String query, int page, int size, DocumentationRepositoryContext ctx) {
        if (query == null || query.isBlank()) {
            return new SearchResultWithTotal(new ArrayList<>(), 0L);
        }

        int pageSize = Math.min(Math.max(size, 1), 100);
        int pageNum = Math.max(0, page);
        String normalizedQuery = query.toLowerCase().trim();

        try {
            // The search root may differ from baseDir, because a system property can override it.
            Path docsBaseDir = getDocsBaseDir();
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

            allResults.sort((a, b) -> {
                String titleA = a.getTitle().toLowerCase();
                String titleB = b.getTitle().toLowerCase();
                boolean aExact = titleA.equals(normalizedQuery);
                boolean bExact = titleB.equals(normalizedQuery);
                if (aExact && !bExact) return -1;
                if (!aExact && bExact) return 1;
                return a.getTitle().compareTo(b.getTitle());
            });

            int startIndex = pageNum * pageSize;
            List<DocumentationSearchResult> paginatedResults = new ArrayList<>();

            if (startIndex < allResults.size()) {
                int endIndex = Math.min(startIndex + pageSize, allResults.size());
                paginatedResults = new ArrayList<>(allResults.subList(startIndex, endIndex));
            }

            return new SearchResultWithTotal(paginatedResults, allResults.size());
        } catch (IOException e) {
            log.warn("Ошибка при поиске в локальной документации: {}", e.getMessage(), e);
            return new SearchResultWithTotal(new ArrayList<>(), 0L);
        }
    }

    /**
     * Same search with an empty repository context.
     */
    @Override
    public SearchResultWithTotal searchPagesWithTotal(String query, int page, int size) {
        return searchPagesWithTotal(query, page, size, DocumentationRepositoryContext.empty());
    }

    /**
     * Recurses through child _index.json files on disk when present, else through the embedded
     * child_pages. A folder page whose title equals its folder name is titled from its content
     * file's first heading. Hits match on title or id substring. Paths: "Intro.md" for a root file
     * page, "/guide/Intro.md" below it, "/guide/Setup/Setup.md" for a folder page.
     */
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
                    title = fileName.endsWith(".md") ? fileName.substring(0, fileName.length() - 3) : fileName;
                } else {
                    title = dirName;
                }
            }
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

            // The query arrives already lowercased and trimmed by the caller; normalizing again
            // changes nothing.
            String normalizedQuery = query.toLowerCase().trim();
            String childId = child.has("id") && child.get("id").isTextual()
                    ? child.get("id").asText().trim()
                    : "";
            boolean titleMatches = title.toLowerCase().contains(normalizedQuery);
            boolean idMatches = !childId.isEmpty() && childId.toLowerCase().contains(normalizedQuery);
            if (titleMatches || idMatches) {
                String fullPath;
                if (isFileNode) {
                    fullPath = currentPath.isEmpty() ? fileName : currentPath + "/" + fileName;
                } else {
                    String dirPath = currentPath.isEmpty() ? "/" + dirName : currentPath + "/" + dirName;
                    String resolvedFile = !fileContent.isEmpty() ? fileContent : dirName + ".md";
                    if (!resolvedFile.toLowerCase().endsWith(".md")) {
                        resolvedFile = resolvedFile + ".md";
                    }
                    fullPath = dirPath + "/" + resolvedFile;
                }
                String pathWithExtension = fullPath;
                if (!fullPath.toLowerCase().endsWith(".md")) {
                    pathWithExtension = fullPath + ".md";
                }

                DocumentationSearchResult result = new DocumentationSearchResult();
                // A child without an id gets a random id in the result.
                result.setId(child.has("id") ? UUID.fromString(child.get("id").asText()) : UUID.randomUUID());
                result.setTitle(title);
                result.setPagePath(pathWithExtension);
                // Whether the hit is a folder comes from has_children, not from the disk.
                boolean isDirectory = child.has("has_children") && child.get("has_children").asBoolean();
                result.setIsDirectory(isDirectory);
                result.setParentPath(currentPath.isEmpty() ? "/" : currentPath);

                results.add(result);
            }

            if (isFileNode) {
                continue;
            }

            String nextPath = currentPath.isEmpty() ? "/" + dirName : currentPath + "/" + dirName;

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

    /**
     * Falls back to slug, then to the sanitized title; null means the entry cannot be placed and
     * is skipped.
     */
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

    /**
     * Only one leading slash is removed, and the path must stay inside baseDir. An existing file
     * is returned as bytes. A missing main file of an indexed folder is served as a single heading
     * line. Anything else is an IllegalArgumentException.
     */
    @Override
    public byte[] getFileContent(String filePath, DocumentationRepositoryContext ctx) {
        if (filePath == null || filePath.trim().isEmpty()) {
            throw new IllegalArgumentException("File path cannot be null or empty");
        }

        final String normalizedFilePath;
        if (filePath.startsWith("/")) {
            normalizedFilePath = filePath.substring(1);
        } else {
            normalizedFilePath = filePath;
        }

        if (baseDir == null) {
            throw new IllegalStateException("Base directory is not initialized");
        }

        Path requestedFile = baseDir.resolve(normalizedFilePath).normalize();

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

        Optional<String> missingMainTitle = resolveMissingMainFileTitle(requestedFile);
        if (missingMainTitle.isPresent()) {
            return ("# " + missingMainTitle.get() + System.lineSeparator())
                    .getBytes(StandardCharsets.UTF_8);
        }

        throw new IllegalArgumentException("File does not exist or is a directory: " + requestedFile);
    }

    /**
     * Same read with an empty repository context.
     */
    @Override
    public byte[] getFileContent(String path) {
        return getFileContent(path, DocumentationRepositoryContext.empty());
    }

    /**
     * Example: guide/Setup/readme.md is missing, but the index node for guide/Setup names
     * "readme.md" as its file; the result is that node's title, or "Setup" when the title is
     * blank. The file name must match with exact case.
     */
    private Optional<String> resolveMissingMainFileTitle(Path requestedFile) {
        String fileName = requestedFile.getFileName() != null ? requestedFile.getFileName().toString() : "";
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".md")) {
            return Optional.empty();
        }

        Path parentDir = requestedFile.getParent();
        if (parentDir == null || !parentDir.startsWith(baseDir) || !Files.isDirectory(parentDir)) {
            return Optional.empty();
        }

        try {
            ObjectNode rootIndex = indexJsonService.read(baseDir);
            ObjectNode dirNode = resolveIndexNodeForDirectory(parentDir, rootIndex);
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

    /**
     * Common extensions are mapped ignoring case; anything else is probed through the platform,
     * with application/octet-stream as the fallback.
     */
    @Override
    public String getContentType(String fileName) {
        if (fileName == null) {
            return "application/octet-stream";
        }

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

    /**
     * A system property overrides the repository path; used only by search.
     */
    private Path getDocsBaseDir() {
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
}
