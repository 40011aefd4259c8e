package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.ignore.IgnoreNode;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.websocket.DocumentationIndexWebSocketSender;

/**
 * Источник документации для не-облачного профиля.
 * <p>
 * Синхронизирует {@code _index.json} локального Git-репозитория с файловой системой
 * и импортирует найденные YAML-спецификации.
 */
@Slf4j
@Component
@NonCloudProfile
@RequiredArgsConstructor
public class LocalDocumentationProvider implements DocumentationProvider {


    private record MainDocFile(Path path, boolean exists) {
    }


    /** Результат разбора контента узла: {@code title} и признаки проблем кодировки и чтения. */
    private record NodeContentResult(String title, boolean encodingProblem, String details, boolean readFailed) {
    }

    /** Последний результат сканирования YAML при синхронизации индекса. */
    private List<String> lastDiscoveredYamlSpecs = List.of();

    private final AtomicBoolean documentationSyncRunning = new AtomicBoolean(false);

    private final LocalGitRepositoryService localGitRepositoryService;
    private final GitCommandService gitCommandService;
    private final IndexJsonService indexJsonService;
    private final PageLinksService pageLinksService;
    private final EventGraphService eventGraphService;

    @Lazy
    @Autowired
    private DocumentationYamlAutoLinkService documentationYamlAutoLinkService;

    /**
     * Может отсутствовать; нотификация индекса опциональна.
     */
    @Autowired(required = false)
    private DocumentationIndexWebSocketSender documentationIndexWebSocketSender;

    private final IndexPageSnapshotService indexPageSnapshotService = new IndexPageSnapshotService();

    /**
     * Находит YAML-спецификации в рабочем дереве, пропуская файлы из {@code .gitignore} и axenapi-ignore.
     *
     * @return отсортированный список относительных путей через {@code /}
     */
    List<String> discoverYamlSpecFiles(Repository repo, Path repositoryBaseDir, IgnoreNode axenapiIgnore)
            throws IOException {
        // TreeSet keeps the paths sorted and without duplicates, so the import order does not
        // depend on walk order.
        SortedSet<String> found = new TreeSet<>();
        try (TreeWalk treeWalk = new TreeWalk(repo)) {
            treeWalk.addTree(new FileTreeIterator(repo));
            treeWalk.setRecursive(true);
            treeWalk.setFilter(YAML_SCAN_FILTER);
            while (treeWalk.next()) {
                if (treeWalk.isSubtree()) {
                    continue;
                }
                // Backslashes are normalized so that ignore matching and the stored paths use "/"
                // on every platform.
                String currentPath = treeWalk.getPathString().replace('\\', '/');
                FileTreeIterator iterator = treeWalk.getTree(0, FileTreeIterator.class);
                // && binds tighter than ||, so the gitignore check applies only when the iterator
                // is present, and the axenapi-ignore check always runs.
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
        // A missing ignore node or a blank path never counts as ignored.
        if (axenapiIgnore == null || relativePath == null || relativePath.isBlank()) {
            return false;
        }
        String path = relativePath.replace('\\', '/');
        String[] parts = path.split("/");
        StringBuilder acc = new StringBuilder();
        // Every path prefix is tested, with all but the last treated as a directory: "a/b/c.yaml"
        // checks "a", "a/b", then "a/b/c.yaml". The first IGNORED prefix wins, so a later rule on
        // a deeper path cannot re-include a file under an ignored directory.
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

    @Override
    public void syncDocumentationIndex() {
        // A second call made while a sync is running returns at once without waiting or queueing,
        // so callers cannot assume that the index is fresh when this returns.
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
            // This runs in finally, so the flag is cleared even when the sync throws; without it,
            // every later sync would be skipped.
            documentationSyncRunning.set(false);
        }
    }

    /**
     * Основной сценарий синка: читает {@code _index.json}, выравнивает его по файловой системе, записывает обратно,
     * импортирует найденные YAML-спецификации и сверяет ссылки страниц с актуальным индексом.
     */
    private void syncDocumentationIndexLocked() {
        ensureRepositoryReady();
        String repositoryId = localGitRepositoryService.getDocumentationRepositoryId();
        Path repositoryBaseDir = Path.of(localGitRepositoryService.getRepositoryLocalPath());
        // The snapshot must be taken before _index.json is written, because publishIndexUpdated
        // diffs it against a second snapshot taken after the write; taken later, it would report
        // zero changed pages.
        Map<String, IndexPageSnapshot> before = indexPageSnapshotService.readSnapshot(repositoryBaseDir);
        boolean indexWritten = false;
        try (Repository repo = localGitRepositoryService.getLocalGitRepository()) {
            try {
                String path = localGitRepositoryService.getRepositoryLocalPath();
                log.info("Начинаю синхронизацию {} с файловой системой: {}", "_index.json", path);
                long stageStarted = System.currentTimeMillis();
                ObjectNode root = indexJsonService.read(repositoryBaseDir);

                IgnoreNode axenapiIgnore = loadAxenapiIgnore(repositoryBaseDir);

                // getFileName() is null for a filesystem root, so "root" is used as the name
                // there.
                String dirName = repositoryBaseDir.getFileName() != null ? repositoryBaseDir.getFileName().toString() : "root";
                MainDocFile rootMainFile = prepareDocumentationFile(repo, repositoryBaseDir, dirName, axenapiIgnore,
                        root.has("file_content") && root.get("file_content").isTextual()
                            ? root.get("file_content").asText() : null);
                Path mdPath = rootMainFile.path();

                // An id that is absent or JSON null gets a random UUID; it is kept from then on
                // because the index is written back below.
                if (root.get("id") == null || root.get("id").isNull()) {
                    root.put("id", UUID.randomUUID().toString());
                }
                String rootPageId = root.get("id").asText();
                // The earlier problem state is read before the content is resolved, so
                // reconcilePageProblem can compare the old state with the new one.
                boolean rootHadProblem = nodeHasEncodingProblem(repositoryId, rootPageId);
                NodeContentResult rootContent = rootMainFile.exists()
                    ? resolveNodeContent(mdPath, mdFileStem(mdPath.getFileName().toString(), dirName))
                    : missingMainFileContent(dirName);
                // The stored title is dropped for a page that had an encoding problem, so that it
                // is not carried into updateIndexNode.
                if (rootHadProblem) {
                    root.remove("title");
                }
                updateIndexNode(root, mdPath.getFileName().toString(), rootContent.title(), mdPath,
                    rootMainFile.exists());
                reconcilePageProblem(repositoryId, rootPageId, rootHadProblem, rootContent, mdPath);

                // Duplicate orders are fixed before the tree sync, which appends new children
                // after the current maximum order.
                if (indexJsonService.hasDuplicateOrders(root)) {
                    log.warn("Обнаружены дублирующиеся order в _index.json, исправляю дубликаты");
                    indexJsonService.fixDuplicateOrders(root);
                }

                syncIndexTreeWithGit(repo, repositoryBaseDir, root, axenapiIgnore, repositoryId);
                indexJsonService.deduplicateChildPages(root);
                indexJsonService.write(repositoryBaseDir, root);
                indexWritten = true;
                publishIndexUpdated(repositoryId, before, repositoryBaseDir);
                reconcilePageProblemsAfterSync(repositoryId, root);
                notifyPageProblems(repositoryId);
                gitCommandService.ensureGitAttributes();

                log.info("Этап sync: индекс/_index за {} мс", System.currentTimeMillis() - stageStarted);

                List<String> yamlSpecs = discoverYamlSpecFiles(repo, repositoryBaseDir, axenapiIgnore);
                // This holds an immutable copy and is replaced only when a sync reaches this
                // point.
                lastDiscoveredYamlSpecs = List.copyOf(yamlSpecs);
                log.info("Сканирование YAML при синхронизации: найдено {} файл(ов)", yamlSpecs.size());
                if (log.isDebugEnabled()) {
                    yamlSpecs.forEach(p -> log.debug("Найдена YAML-спецификация: {}", p));
                }

                stageStarted = System.currentTimeMillis();
                eventGraphService.runWithoutGitCommit(() -> {
                    eventGraphService.importDocumentationYamlSpecs(repositoryBaseDir, yamlSpecs);
                    // Autolinking is skipped when no specs were found or the lazily injected
                    // service is absent.
                    if (!yamlSpecs.isEmpty() && documentationYamlAutoLinkService != null) {
                        documentationYamlAutoLinkService.autoLinkDiscoveredYamlSpecs(repositoryBaseDir, yamlSpecs);
                    }
                });
                log.info("Этап sync: импорт YAML + autolink за {} мс", System.currentTimeMillis() - stageStarted);

                // Page links are checked against the ids in the index as just written, so links to
                // pages removed by this sync are reconciled.
                Set<String> existingPageIds = collectPageIdsFromIndex(root);
                pageLinksService.reconcileWithExistingPageIds(existingPageIds);

                log.info("Синхронизация индекса завершена успешно");
                ensureLinkGraphSynchronized();
            } catch (RuntimeException | IOException e) {
                log.error("Ошибка при синхронизации индекса", e);
                // Once the index is written, INDEX_UPDATED has already gone out, so later failures
                // in YAML import or link reconciliation send no failure notice but still throw.
                if (!indexWritten) {
                    publishIndexUpdateFailed(repositoryId, e);
                }
                // IOException and any RuntimeException both become the same BadRequestException;
                // the cause is only logged.
                throw new BadRequestException(AppCodeMessageKey.ERROR_SYNC_DOC_INDEX);
            }
        }
    }

    /** Считает {@code changedPages} по снимку диска до/после записи и шлёт {@code INDEX_UPDATED}. */
    private void publishIndexUpdated(String repositoryId, Map<String, IndexPageSnapshot> before, Path repositoryBaseDir) {
        if (documentationIndexWebSocketSender == null) {
            return;
        }
        // Without a repository id, the event cannot be addressed, so it is only logged.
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
        if (documentationIndexWebSocketSender == null) {
            return;
        }
        if (repositoryId == null || repositoryId.isBlank()) {
            log.warn("Пропуск INDEX_UPDATE_FAILED: у активного репозитория нет id");
            return;
        }
        // This falls back to the exception's simple class name when the message is null or blank.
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
        Set<String> pageIds = new HashSet<>();
        collectPageIdsRecursively(root, pageIds);
        return pageIds;
    }

    private void collectPageIdsRecursively(JsonNode node, Set<String> pageIds) {
        if (node == null || !node.isObject()) {
            return;
        }
        // Nodes with a missing or blank id add nothing, but their children are still visited.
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
        // HEAD is null before the first commit, where a hard reset to HEAD cannot run; in that
        // case the added files are only unstaged, using status taken before any change.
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

        // setIgnore(false) makes clean also delete gitignored files, and setCleanDirectories
        // removes untracked directories.
        git.clean().setCleanDirectories(true).setIgnore(false).call();
    }

    private int getMaxOrder(ArrayNode children) {
        // Children without "order" are skipped, and an empty array gives 0; a non-numeric order
        // counts as 0 through asInt().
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
        // Symlinks, gitlinks and trees are not indexable.
        return FileMode.REGULAR_FILE.equals(mode)
                || FileMode.EXECUTABLE_FILE.equals(mode);
    }
}
