/*
 * Builds and maintains a graph of Markdown links for each repository in SQL tables keyed by the
 * normalized repository root, and answers queries about it. A full build clears the repository's
 * rows and collects pages from _index.json, falling back to a walk over .md files. It then
 * analyzes and stores each page's links and attachments, makes a second pass for back references,
 * and stamps the build time in link_graph_schema_meta. The asynchronous entry point holds the
 * repository's edit lock for the whole run, and a per-repository state counter turns requests that
 * arrive mid-build into one extra build rather than a parallel one. Incremental updates delete and
 * re-analyze single pages and then recompute their back references. requireReadyForPageMove blocks
 * page moves unless the last build is under seven days old, and all writes and most queries for
 * one repository serialize on a shared per-repository monitor.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.model.linkgraph.LinkGraphStatus;
import pro.drarinia.axenapi.web.service.IndexJsonService;

/**
 * Построение/обновление графа ссылок.
 *
 * <h3>Формула построения графа</h3>
 * <ol>
 *   <li>Полный pass: для каждого .md-файла извлечь ссылки, записать в link_graph_*</li>
 *   <li>Обратные ссылки: для каждой квалифицированной ссылки построить back_references</li>
 *   <li>Вложения: заполнить таблицы attachments + page_attachments</li>
 * </ol>
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class LinkGraphBuildService {

    /** Порог «подозрительного кэша» по сроку (дней). */
    public static final long STALE_WARNING_DAYS = 7;
    /**
     * Age in days at or above which checkFreshness reports FORCE; ageDays also returns this value
     * when no build time is stored.
     */
    public static final long FORCE_REBUILD_DAYS = 30;

    /**
     * The final fields are filled by the Lombok-generated constructor; the non-final executor
     * below is field-injected instead.
     */
    private final MarkdownLinkExtractor linkExtractor;
    private final DocumentationEditLock editLock;
    private final LinkGraphProgressService progressService;
    private final IndexJsonService indexJsonService;
    /**
     * Each operation opens and closes its own connection from this data source.
     */
    private final DataSource dataSource;

    /** per-repository monitor для предотвращения параллельных записей. */
    private final Map<String, Object> repoLocks = new ConcurrentHashMap<>();

    /**
     * Статус асинхронного построения по репо:
     * 0=idle, 1=running, 2=queued.
     */
    private final ConcurrentHashMap<String, AtomicInteger> asyncBuildState = new ConcurrentHashMap<>();

    /**
     * The qualifier selects the bean named asyncTaskExecutor; startSynchronizeAsync also copes
     * with this field being null.
     */
    @Autowired
    @Qualifier("asyncTaskExecutor")
    private Executor asyncTaskExecutor;

    // ── Public methods ────────────────────────────────────────────────────────

    /** Запуск фоновой полной синхронизации графа ссылок. */
    public LinkGraphBuildResult ensureLinkGraphSynchronized(Path repoRoot) {
        Path root = repoRoot.toAbsolutePath().normalize();
        try {
            log.info("Запуск полной синхронизации link-graph для {}", root);
            // Success is reported as soon as a build is started or queued, so the result says
            // nothing about how the build itself ends; a request made while a build runs also gets
            // success with this warning.
            startSynchronizeAsync(root);
            return LinkGraphBuildResult.builder()
                    .success(true)
                    .warnings(List.of("Запущена фоновая синхронизация графа ссылок"))
                    .build();
        } catch (Exception e) {
            // Reached when startSynchronizeAsync throws, for example a RejectedExecutionException
            // after it has already reset the state and released the edit lock; the failure is
            // recorded in progressService and returned rather than thrown.
            log.error("Ошибка ensureLinkGraphSynchronized: {}", e.getMessage(), e);
            progressService.fail(e.getMessage());
            return LinkGraphBuildResult.builder().success(false)
                    .errors(List.of(e.getMessage())).build();
        }
    }

    /**
     * Требование готового графа для перемещения страниц/папок.
     * Без построенного и достаточно свежего графа перемещение запрещено.
     */
    public void requireReadyForPageMove(Path repoRoot) {
        Path root = repoRoot.toAbsolutePath().normalize();
        String repoKey = repositoryKey(root);
        try {
            // Only OK lets the move proceed; MISSING, STALE_WARNING and FORCE all block it.
            // Example: a build 8 days old gives STALE_WARNING (8 ≥ 7), and the message reports 8
            // days.
            CacheFreshness freshness = withConnection(repoKey, (conn, key) -> checkFreshness(conn, key));
            if (freshness != CacheFreshness.OK) {
                if (freshness == CacheFreshness.MISSING) {
                    throw new DocumentationLinkGraphNotReadyException(
                            "граф ссылок отсутствует — выполните синхронизацию link-graph");
                }
                // The age is read again in a second locked connection; with no meta row or a NULL
                // built_at it comes back as 30.
                long age = withConnection(repoKey, this::ageDays);
                throw new DocumentationLinkGraphNotReadyException(
                        "граф ссылок устарел (" + age + " дн.) — выполните синхронизацию link-graph");
            }
        } catch (DocumentationLinkGraphNotReadyException e) {
            // Rethrown unchanged so the specific missing or stale message is not wrapped by the
            // generic catch below.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as an SQLException from the queries, also blocks the move
            // instead of letting it run against an unchecked graph.
            throw new DocumentationLinkGraphNotReadyException(
                    "не удалось проверить граф ссылок: " + e.getMessage());
        }
    }

    /**
     * Асинхронный запуск полного построения link-graph.
     */
    public LinkGraphStatus startSynchronizeAsync(Path repoRoot) {
        Path root = repoRoot.toAbsolutePath().normalize();
        String repoKey = repositoryKey(root);
        // One counter per repository key, created idle on first use and kept for all later calls.
        AtomicInteger state = asyncBuildState.computeIfAbsent(repoKey, k -> new AtomicInteger(0));

        // Compare-and-set loop: only the caller that moves 0 to 1 starts a worker; a failed CAS
        // while the value is 0 means another caller won the race, so the value is re-read.
        while (true) {
            int cur = state.get();
            if (cur == 0) {
                if (state.compareAndSet(0, 1)) break;
                continue;
            }
            // Пока строится — только отметка о следующем прогоне, без сброса счётчика в progressService
            state.compareAndSet(cur, 2);
            // Repeated requests during a build collapse into a single extra run because a queued 2
            // stays 2; these callers get the current status and do not touch the edit lock.
            log.info("Link-graph уже строится для {} — повторный запуск отложен (прогресс не сбрасываем)", root);
            return progressService.getStatus();
        }

        // Блокируем редактирование/доступ до завершения построения
        editLock.lock(root, "Строится граф ссылок");
        // The edit lock is taken before the worker is submitted, so synchronizeLinkGraph finds it
        // already held and leaves the release to runAsyncBuildsUntilIdle.
        progressService.emitEditBlock("Строится граф ссылок");

        // When the field is null, as when the service is built outside Spring, the build runs on
        // the calling thread and this method returns only after it finishes.
        Executor executor = asyncTaskExecutor != null ? asyncTaskExecutor : Runnable::run;
        try {
            executor.execute(() -> runAsyncBuildsUntilIdle(root, repoKey, state));
        } catch (RejectedExecutionException e) {
            // Undoes the steps above so that a rejected submission leaves the repository idle and
            // editable before the exception propagates.
            state.set(0);
            progressService.emitEditAllow(LinkGraphProgressService.REASON_EDIT_ALLOW_FAILED);
            editLock.unlock(root);
            throw e;
        }
        return progressService.getStatus();
    }

    /**
     * Worker body: repeats full builds while requests were queued during a run, then returns the
     * counter to idle, and in every outcome emits the edit-allow event and releases the edit lock
     * taken by startSynchronizeAsync.
     */
    private void runAsyncBuildsUntilIdle(Path root, String repoKey, AtomicInteger state) {
        boolean failed = false;
        try {
            while (true) {
                // synchronizeLinkGraph catches exceptions from its build body and returns them in
                // a result, which is ignored here, so a failed build still falls through to the
                // state check.
                synchronizeLinkGraph(root);
                // Moving 2 to 1 consumes the queued request. Example: two requests arriving during
                // one run leave the value at 2 and cause exactly one more build.
                if (state.compareAndSet(2, 1)) {
                    log.info("Повторное построение link-graph по отложенному запросу: {}", root);
                    continue;
                }
                // Returns the counter to idle when no request was queued, so the next
                // startSynchronizeAsync call starts a new worker.
                state.compareAndSet(1, 0);
                break;
            }
        } catch (Exception e) {
            failed = true;
            log.error("Фоновая синхронизация link-graph завершилась с ошибкой: {}", e.getMessage(), e);
            progressService.fail(e.getMessage());
            // Forced to idle even if a request was queued, so an exception drops any pending
            // rerun.
            state.set(0);
        } finally {
            String allowReason = failed
                    ? "Построение графа ссылок завершено с ошибкой"
                    : "Построение графа ссылок завершено";
            // The phase check also catches failures that synchronizeLinkGraph recorded through
            // progressService.fail without throwing, so the allow message reports an error in that
            // case too.
            LinkGraphStatus st = progressService.getStatus();
            if (st != null && st.getPhase() == LinkGraphStatus.Phase.FAILED) {
                allowReason = "Построение графа ссылок завершено с ошибкой";
            }
            progressService.emitEditAllow(allowReason);
            editLock.unlock(root);
        }
    }

    // ── Public build methods ──────────────────────────────────────────────────

    /** Полное построение/пересборка графа ссылок для репозитория. */
    public LinkGraphBuildResult synchronizeLinkGraph(Path repoRoot) {
        Path root = repoRoot.toAbsolutePath().normalize();
        String repoKey = repositoryKey(root);
        long started = System.currentTimeMillis();
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        // The edit lock is taken here only when nobody holds it yet. Called from the async worker
        // it is already held, lockedHere is false, and the finally block leaves the release to the
        // worker.
        boolean lockedHere = !editLock.isLocked(root);
        if (lockedHere) {
            editLock.lock(root, "Строится граф ссылок");
            progressService.emitEditBlock("Строится граф ссылок");
        }
        try {
        // This is the same monitor used by incremental updates and the locked queries, so they
        // wait for the whole clear-and-rebuild instead of seeing half-written tables.
        Object lock = repoLocks.computeIfAbsent(repoKey, k -> new Object());
        synchronized (lock) {
            try (Connection conn = dataSource.getConnection()) {
                // 1. Чистим старый контент
                clearAll(conn, repoKey);

                // 2. Полный pass над .md
                List<PageRef> pages = collectPages(root);
                // If collectPages throws, the repository's rows have already been cleared above
                // and the outer catch reports the build as failed.
                progressService.startBuilding(pages.size());
                int linkCount = 0;
                int attachmentCount = 0;
                int processed = 0;

                // Строим аналитику и пишем страницы/ссылки
                Map<String, String> pathToUuid = new LinkedHashMap<>();
                // The map is filled before any page is analyzed, so the back-reference pass can
                // resolve links to pages later in the list. Insertion order follows collectPages
                // and decides the directory fallback in buildBackReferences, and a duplicate path
                // keeps the last page's uuid.
                for (PageRef page : pages) {
                    pathToUuid.put(normalizePath(page.path()), page.uuid());
                }

                for (PageRef page : pages) {
                    try {
                        // A failing page is recorded in errors and skipped, so one bad file does
                        // not stop the build, but it makes success false.
                        PageAnalysis analysis = analyzePage(root, page);
                        persistPage(conn, repoKey, analysis);
                        linkCount += analysis.links().size();
                        // Counts the image and attachment links of stored pages, including those
                        // without a resolved path that persistPage does not store as attachments.
                        attachmentCount += (int) analysis.links().stream()
                                .filter(l -> "image".equals(l.link().linkType())
                                        || "attachment".equals(l.link().linkType()))
                                .count();
                    } catch (Exception e) {
                        errors.add(page.path() + ": " + e.getMessage());
                        log.warn("Ошибка анализа страницы {}: {}", page.path(), e.getMessage());
                    }
                    processed++;
                    // Progress is sent every 10 pages and on the last one: with 25 pages at 10, 20
                    // and 25. With 0 pages the loop never runs and only startBuilding and complete
                    // are reported.
                    if (processed % 10 == 0 || processed == pages.size()) {
                        progressService.progress(processed, pages.size());
                    }
                }

                // 3. Обратные ссылки (второй проход по pathToUuid)
                for (PageRef page : pages) {
                    try {
                        // Back-reference failures only become warnings and do not affect success,
                        // unlike page-analysis failures.
                        buildBackReferences(conn, repoKey, root, page, pathToUuid);
                    } catch (Exception e) {
                        warnings.add("back-ref " + page.path() + ": " + e.getMessage());
                    }
                }

                // 4. Помечаем метаданные
                updateMeta(conn, repoKey, null);

                // Reached even when some pages failed; built_at was refreshed just before, so
                // requireReadyForPageMove treats a partly failed build as fresh.
                progressService.complete(pages.size(), linkCount, warnings);
                log.info("Полное построение link-graph: {} страниц, {} ссылок за {} мс",
                        pages.size(), linkCount, System.currentTimeMillis() - started);

                // success is true only when every page was analyzed and stored without an
                // exception.
                return LinkGraphBuildResult.builder()
                        .success(errors.isEmpty())
                        .durationMs(System.currentTimeMillis() - started)
                        .totalPages(pages.size())
                        .totalLinks(linkCount)
                        .totalAttachments(attachmentCount)
                        .errors(errors)
                        .warnings(warnings)
                        .build();
            }
        }
        } catch (Exception e) {
            // Failures of the connection, clearAll, collectPages or updateMeta end here; fail sets
            // the FAILED phase that the finally block reads to choose its message.
            log.error("Сбой полного построения link-graph: {}", e.getMessage(), e);
            progressService.fail(e.getMessage());
            return LinkGraphBuildResult.builder().success(false)
                    .durationMs(System.currentTimeMillis() - started)
                    .errors(List.of(e.getMessage())).build();
        } finally {
            // Only the call that took the edit lock releases it, with the error message when
            // progress is in the FAILED phase.
            if (lockedHere) {
                String allowReason = "Построение графа ссылок завершено";
                LinkGraphStatus st = progressService.getStatus();
                if (st != null && st.getPhase() == LinkGraphStatus.Phase.FAILED) {
                    allowReason = "Построение графа ссылок завершено с ошибкой";
                }
                progressService.emitEditAllow(allowReason);
                editLock.unlock(root);
            }
        }
    }

    /** Инкрементальное обновление по списку изменений. */
    public LinkGraphBuildResult rebuildIncremental(Path repoRoot, List<LinkGraphChange> changes) {
        Path root = repoRoot.toAbsolutePath().normalize();
        String repoKey = repositoryKey(root);
        long started = System.currentTimeMillis();
        List<String> errors = new ArrayList<>();

        // This is the same per-repository monitor as the full build, so an incremental update
        // cannot interleave with a clear-and-rebuild.
        Object lock = repoLocks.computeIfAbsent(repoKey, k -> new Object());
        try {
            synchronized (lock) {
            try (Connection conn = dataSource.getConnection()) {
                // Применяем изменения в порядке объявления их типов
                List<LinkGraphChange> ordered = changes.stream()
                        .sorted((a, b) -> Integer.compare(a.type().ordinal(), b.type().ordinal()))
                        .toList();
                // Stream sorting is stable, so changes of the same type keep their given order.
                // Each failing change is recorded and skipped while the rest are still applied.
                for (LinkGraphChange change : ordered) {
                    try {
                        applyChange(conn, repoKey, root, change);
                    } catch (Exception e) {
                        errors.add(change.type() + " " + change.pageUuid()
                                + ": " + e.getMessage());
                        log.warn("Ошибка инкрементального обновления {}: {}", change, e.getMessage());
                    }
                }
                // built_at is refreshed even when some changes failed.
                updateMeta(conn, repoKey, null);
            }
            }
        } catch (Exception e) {
            // Failures outside single changes, such as getting a connection, return here without
            // calling progressService; incremental updates emit no progress or edit-lock events at
            // all.
            return LinkGraphBuildResult.builder().success(false)
                    .durationMs(System.currentTimeMillis() - started)
                    .errors(List.of(e.getMessage())).build();
        }

        return LinkGraphBuildResult.builder()
                .success(errors.isEmpty())
                .durationMs(System.currentTimeMillis() - started)
                .errors(errors)
                .build();
    }

    // ── Queries ───────────────────────────────────────────────────────────────

    public List<RelationshipRow> findIncoming(Path repoRoot, String resolvedPath) throws Exception {
        // Finds the stored outgoing links whose target resolved to resolvedPath, that is, the
        // links pointing at a page or file at its indexed location. Backslashes in the argument
        // become slashes to match the stored form.
        String repoKey = repositoryKey(repoRoot.toAbsolutePath().normalize());
        Object lock = repoLocks.computeIfAbsent(repoKey, k -> new Object());
        List<RelationshipRow> rows;
        synchronized (lock) {
        rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                "SELECT page_uuid, direction, source_file_path, line_number, original_text, " +
                "       old_resolved_path, link_target " +
                "FROM link_graph_page_relationships " +
                "WHERE repository_key = ? AND old_resolved_path = ? AND direction = 'outgoing' "
             )) {
            ps.setString(1, repoKey);
            ps.setString(2, normalizePath(resolvedPath));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(mapRelationship(rs));
            }
        }
        }
        return rows;
    }

    public List<RelationshipRow> findOutgoing(Path repoRoot, String pageUuid) throws Exception {
        // Returns the outgoing relationship rows of one page, which persistPage writes only for
        // valid, relative page, image and attachment links with a resolved path.
        String repoKey = repositoryKey(repoRoot.toAbsolutePath().normalize());
        List<RelationshipRow> rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                "SELECT page_uuid, direction, source_file_path, line_number, original_text, " +
                "       old_resolved_path, link_target " +
                "FROM link_graph_page_relationships " +
                "WHERE repository_key = ? AND page_uuid = ? AND direction = 'outgoing' "
             )) {
            ps.setString(1, repoKey);
            ps.setString(2, pageUuid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(mapRelationship(rs));
            }
        }
        return rows;
    }

    /** Страницы графа, которые лежат в папке {@code pathPrefix} (включая саму папку при совпадении). */
    public List<PageRef> findPagesUnderPathPrefix(Path repoRoot, String pathPrefix) throws SQLException {
        String prefix = normalizePath(pathPrefix);
        // A null or blank prefix returns no pages instead of matching the whole repository.
        if (prefix == null || prefix.isBlank()) return List.of();
        String repoKey = repositoryKey(repoRoot.toAbsolutePath().normalize());
        Object lock = repoLocks.computeIfAbsent(repoKey, key -> new Object());
        synchronized (lock) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 """
                 SELECT uuid, path, title
                 FROM link_graph_pages
                 WHERE repository_key = ?
                   AND (path = ? OR path LIKE ?)
                 ORDER BY path
                 """
             )) {
            ps.setString(1, repoKey);
            ps.setString(2, prefix);
            // The exact match finds the folder's own path and the slash pattern finds its
            // descendants: prefix docs/api matches docs/api and docs/api/x.md but not
            // docs/apiary.md.
            ps.setString(3, prefix + "/%");
            List<PageRef> pages = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    pages.add(new PageRef(
                            rs.getString("uuid"), rs.getString("path"), rs.getString("title")));
                }
            }
            return pages;
        }
        }
    }

    /** Хеш файла страницы в графе, если страница уже проиндексирована. */
    public Optional<String> findPageFileHash(Path repoRoot, String pagePath, String pageUuid) throws SQLException {
        String repoKey = repositoryKey(repoRoot.toAbsolutePath().normalize());
        Object lock = repoLocks.computeIfAbsent(repoKey, key -> new Object());
        synchronized (lock) {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 """
                 SELECT file_hash
                 FROM link_graph_pages
                 WHERE repository_key = ?
                   AND ((? IS NOT NULL AND path = ?) OR (? IS NOT NULL AND uuid = ?))
                 ORDER BY CASE WHEN path = ? THEN 0 ELSE 1 END
                 LIMIT 1
                 """
             )) {
            // Each lookup branch is active only when its argument is non-null; when path and uuid
            // match different rows, the ORDER BY puts the path match first. Example: a path with a
            // null uuid matches only by path.
            String normalizedPath = normalizePath(pagePath);
            ps.setString(1, repoKey);
            ps.setString(2, normalizedPath);
            ps.setString(3, normalizedPath);
            ps.setString(4, pageUuid);
            ps.setString(5, pageUuid);
            ps.setString(6, normalizedPath);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return Optional.empty();
                // Empty when no row matches, and also when the matching row has a NULL hash.
                return Optional.ofNullable(rs.getString("file_hash"));
            }
        }
        }
    }

    private RelationshipRow mapRelationship(ResultSet rs) throws SQLException {
        // Reads the columns selected by findIncoming and findOutgoing; a NULL line_number comes
        // back as 0 through getInt.
        return new RelationshipRow(
                rs.getString("page_uuid"),
                rs.getString("direction"),
                rs.getString("source_file_path"),
                rs.getInt("line_number"),
                rs.getString("original_text"),
                rs.getString("old_resolved_path"),
                rs.getString("link_target")
        );
    }

    // ── Internal incremental change application ───────────────────────────────

    private void applyChange(Connection conn, String repoKey, Path root, LinkGraphChange change)
            throws Exception {
        // Without a given page uuid, one is derived name-based from the new path, or from the old
        // path when there is no new one, with the same UUID.nameUUIDFromBytes scheme collectPages
        // uses for files found without _index.json. With both paths null the uuid stays null and
        // deletePage does nothing.
        String uuid = change.pageUuid();
        if (uuid == null || uuid.isBlank()) {
            String pathKey = change.newPath() != null ? change.newPath() : change.oldPath();
            if (pathKey != null) {
                uuid = UUID.nameUUIDFromBytes(pathKey.getBytes(StandardCharsets.UTF_8)).toString();
            }
        }

        switch (change.type()) {
            case DELETE -> deletePage(conn, repoKey, uuid);
            case MOVE, RENAME -> {
                // Дроп всех связанных данных, потом заново анализ. A derived uuid is that of the new
                // path, so the page indexed under the old path is dropped by its own derived uuid.
                if ((change.pageUuid() == null || change.pageUuid().isBlank()) && change.oldPath() != null) {
                    deletePage(conn, repoKey, UUID.nameUUIDFromBytes(
                            change.oldPath().getBytes(StandardCharsets.UTF_8)).toString());
                }
                // Removes everything stored under the uuid, then re-analyzes the file at its new
                // path; without a newPath the page is only dropped.
                deletePage(conn, repoKey, uuid);
                if (change.newPath() != null) {
                    PageRef page = new PageRef(uuid, change.newPath(),
                            leafTitle(change.newPath()));
                    persistPage(conn, repoKey, analyzePage(root, page));
                    // Пересчитываем обратные ссылки перемещённой страницы
                    rebuildBackReferences(conn, repoKey, uuid, normalizePath(change.newPath()));
                }
            }
            case CREATE, EDIT, ATTACHMENT -> {
                if (change.newPath() != null) {
                    // Deleting before persisting is needed because persistPage inserts links,
                    // relationships and attachment bindings as new rows, and only the page row
                    // itself is merged. A change without a newPath does nothing.
                    deletePage(conn, repoKey, uuid);
                    PageRef page = new PageRef(uuid, change.newPath(),
                            leafTitle(change.newPath()));
                    persistPage(conn, repoKey, analyzePage(root, page));
                    rebuildBackReferences(conn, repoKey, uuid, normalizePath(change.newPath()));
                }
            }
        }
    }

    private void deletePage(Connection conn, String repoKey, String uuid) throws SQLException {
        // A null uuid, from a change with no path at all, makes deletion a no-op.
        if (uuid == null) return;
        // Собираем вложения перед удалением
        List<String> collected = new ArrayList<>();
        // The attachment paths are read first because the page-attachment rows are deleted below,
        // yet they are needed afterwards to recount each attachment.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT attachment_path FROM link_graph_page_attachments " +
                "WHERE repository_key = ? AND page_uuid = ?")) {
            ps.setString(1, repoKey); ps.setString(2, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) collected.add(rs.getString(1));
            }
        }

        // Удаляем по порядку: привязки, обратные ссылки, ссылки, страница
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM link_graph_page_relationships WHERE repository_key = ? AND page_uuid = ?")) {
            ps.setString(1, repoKey); ps.setString(2, uuid); ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM link_graph_page_attachments WHERE repository_key = ? AND page_uuid = ?")) {
            ps.setString(1, repoKey); ps.setString(2, uuid); ps.executeUpdate();
        }
        // Each attachment is recounted after this page's bindings are gone, and attachments no
        // page references any more are dropped. Example: an image used by this page and one other
        // goes from 2 to 1 and stays, with is_shared false; one used only here goes to 0 and is
        // removed.
        for (String path : collected) {
            refreshAttachmentStats(conn, repoKey, path);
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM link_graph_attachments WHERE repository_key = ? AND resolved_path = ? " +
                    " AND  reference_count = 0")) {
                ps.setString(1, repoKey); ps.setString(2, path); ps.executeUpdate();
            }
        }
        // Rows with the page on either side are removed, so other pages' back references to it
        // also disappear until rebuildBackReferences restores them.
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM link_graph_back_references " +
                "WHERE repository_key = ? AND (source_uuid = ? OR target_uuid = ?)")) {
            ps.setString(1, repoKey); ps.setString(2, uuid); ps.setString(3, uuid);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM link_graph_links WHERE repository_key = ? AND source_uuid = ?")) {
            ps.setString(1, repoKey); ps.setString(2, uuid); ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM link_graph_pages WHERE repository_key = ? AND uuid = ?")) {
            ps.setString(1, repoKey); ps.setString(2, uuid); ps.executeUpdate();
        }
    }

    /** Пересчёт обратных ссылок для указанной страницы после изменений. */
    private void rebuildBackReferences(Connection conn, String repoKey,
                                       String pageUuid, String pagePath) throws SQLException {
        // Удаляем все обратные ссылки, в которых эта страница участвовала
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM link_graph_back_references WHERE repository_key = ? " +
                        "AND (source_uuid = ? OR target_uuid = ?)")) {
            // Both directions are cleared before re-inserting, so repeated calls for the same page
            // do not duplicate rows.
            ps.setString(1, repoKey); ps.setString(2, pageUuid); ps.setString(3, pageUuid);
            ps.executeUpdate();
        }
        // Карта путь → uuid всех страниц репозитория
        Map<String, String> pathToUuid = new HashMap<>();
        // The map is read from the database after the caller persisted the page, so it already
        // contains the page at its new path.
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT uuid, path FROM link_graph_pages WHERE repository_key = ?")) {
            ps.setString(1, repoKey);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) pathToUuid.put(rs.getString("path"), rs.getString("uuid"));
            }
        }
        // Исходящие ссылки этой страницы
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id, resolved_path, line_number FROM link_graph_links " +
                        "WHERE repository_key = ? AND source_uuid = ? AND link_type = 'page' " +
                        " AND is_relative = TRUE AND resolved_path IS NOT NULL")) {
            ps.setString(1, repoKey); ps.setString(2, pageUuid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Outgoing links whose resolved path is not an indexed page are skipped;
                    // unlike buildBackReferences, there is no directory fallback here.
                    String targetUuid = pathToUuid.get(rs.getString("resolved_path"));
                    if (targetUuid == null) continue;
                    try (PreparedStatement ins = conn.prepareStatement(
                            "INSERT INTO link_graph_back_references (repository_key, source_uuid, target_uuid, link_id, line_number)" +
                                    "VALUES (?, ?, ?, ?, ?)")) {
                        ins.setString(1, repoKey);
                        ins.setString(2, pageUuid);
                        ins.setString(3, targetUuid);
                        // Unlike the full build, which stores link_id 0, these rows point at the
                        // actual link_graph_links row.
                        ins.setLong(4, rs.getLong("id"));
                        ins.setInt(5, rs.getInt("line_number"));
                        ins.executeUpdate();
                    }
                }
            }
        }
        // Входящие ссылки на эту страницу
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT id, source_uuid, line_number FROM link_graph_links " +
                "WHERE repository_key = ? AND link_type = 'page' AND is_relative = TRUE " +
                "AND resolved_path = ?AND source_uuid <> ?")) {
            // Leaving out the page's own links keeps a self-link, already inserted by the outgoing
            // pass, from being inserted twice. The path must equal resolved_path exactly as
            // stored.
            ps.setString(1, repoKey);
            ps.setString(2, pagePath);
            ps.setString(3, pageUuid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    try (PreparedStatement ins = conn.prepareStatement(
                            "INSERT INTO link_graph_back_references (repository_key, source_uuid, target_uuid, link_id, line_number)" +
                                    "VALUES (?, ?, ?, ?, ?)")) {
                        ins.setString(1, repoKey);
                        ins.setString(2, rs.getString("source_uuid"));
                        ins.setString(3, pageUuid);
                        ins.setLong(4, rs.getLong("id"));
                        ins.setInt(5, rs.getInt("line_number"));
                        ins.executeUpdate();
                    }
                }
            }
        }
    }

    // ── Connection management ─────────────────────────────────────────────────

    private <T> T withConnection(String repoKey, SqlFunction<T> fn) throws SQLException {
        // Runs fn under the repository's monitor with a fresh connection that is closed before the
        // monitor is released; Java monitors are reentrant, so calling this while already holding
        // the same monitor does not deadlock.
        Object lock = repoLocks.computeIfAbsent(repoKey, k -> new Object());
        synchronized (lock) {
            try (Connection conn = dataSource.getConnection()) {
                return fn.apply(conn, repoKey);
            }
        }
    }

    // ── Freshness ─────────────────────────────────────────────────────────────

    private enum CacheFreshness { OK, MISSING, STALE_WARNING, FORCE }

    /**
     * Classifies the stored graph: no page rows gives MISSING, otherwise the whole-day age
     * decides. Example: 6 days gives OK, 10 gives STALE_WARNING, 30 or more gives FORCE.
     */
    private CacheFreshness checkFreshness(Connection conn, String repoKey) throws SQLException {
        // Есть ли данные?
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM link_graph_pages WHERE repository_key = ?")) {
            ps.setString(1, repoKey);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getInt(1) == 0) return CacheFreshness.MISSING;
            }
        }
        long age = ageDays(conn, repoKey);
        if (age >= FORCE_REBUILD_DAYS) return CacheFreshness.FORCE;
        if (age >= STALE_WARNING_DAYS) return CacheFreshness.STALE_WARNING;
        return CacheFreshness.OK;
    }

    /**
     * Counts whole days since the last recorded build, truncated, so 6 days and 23 hours counts as
     * 6. With no meta row or a NULL built_at it returns FORCE_REBUILD_DAYS, so an unstamped graph
     * always counts as due for a forced rebuild.
     */
    private long ageDays(Connection conn, String repoKey) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT built_at FROM link_graph_schema_meta WHERE repository_key = ?")) {
            ps.setString(1, repoKey);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Timestamp ts = rs.getTimestamp(1);
                    if (ts != null) {
                        return ChronoUnit.DAYS.between(ts.toInstant(), Instant.now());
                    }
                }
            }
        }
        return FORCE_REBUILD_DAYS;
    }

    // ── Cleanup & meta ────────────────────────────────────────────────────────

    private void clearAll(Connection conn, String repoKey) throws SQLException {
        // Сначала дочерние привязки
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM link_graph_page_relationships WHERE repository_key = ?")) {
            // Only this repository's rows are removed from the six tables; rows of other
            // repository keys stay untouched, and the pages table is cleared last.
            ps.setString(1, repoKey); ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM link_graph_page_attachments WHERE repository_key = ?")) {
            ps.setString(1, repoKey); ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM link_graph_back_references WHERE repository_key = ?")) {
            ps.setString(1, repoKey); ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM link_graph_links WHERE repository_key = ?")) {
            ps.setString(1, repoKey); ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM link_graph_attachments WHERE repository_key = ?")) {
            ps.setString(1, repoKey); ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM link_graph_pages WHERE repository_key = ?")) {
            ps.setString(1, repoKey); ps.executeUpdate();
        }
    }

    /**
     * Upserts the repository's single meta row with schema version 1 and the database's current
     * time, which resets the age seen by checkFreshness to 0. Both callers pass a null repoHash,
     * so that column is stored as NULL. MERGE INTO ... KEY is H2's upsert syntax.
     */
    private void updateMeta(Connection conn, String repoKey, String repoHash) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                """
                        MERGE INTO link_graph_schema_meta (repository_key, schema_version, built_at, repo_hash)
                        KEY(repository_key) VALUES (?, ?, CURRENT_TIMESTAMP, ?)
                        """)) {
            ps.setString(1, repoKey);
            ps.setInt(2, 1);
            ps.setString(3, repoHash);
            ps.executeUpdate();
        }
    }

    // ── File scanning ─────────────────────────────────────────────────────────

    private List<PageRef> collectPages(Path root) throws IOException {
        List<PageRef> pages = new ArrayList<>();
        Path indexFile = root.resolve("_index.json");
        // _index.json is used when it exists as a regular file; the file walk below runs when it
        // is absent or yields no entry with an id.
        if (Files.isRegularFile(indexFile)) {
            ObjectNode rootIndex = indexJsonService.read(root);
            walkIndex(rootIndex, root, "", pages);
        }
        // fallback по файлам, если _index.json не помог
        if (pages.isEmpty()) {
            // The fallback walks the whole tree and takes every file ending in .md in any letter
            // case, except paths whose text contains .axenapi. Uuids are name-based on the
            // repository-relative path, and the title is the file name with its extension.
            try (var walk = Files.walk(root)) {
                walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase().endsWith(".md"))
                        .filter(p -> !p.toString().contains(".axenapi"))
                        .forEach(p -> {
                            String rel = RelativePathUtils.toRepoRelative(root, p);
                            pages.add(new PageRef(
                                    UUID.nameUUIDFromBytes(rel.getBytes(StandardCharsets.UTF_8)).toString(),
                                    rel,
                                    p.getFileName().toString()
                            ));
                        });
            }
        }
        return pages;
    }

    /**
     * Depth-first walk over the child_pages arrays of _index.json. Each entry with an id becomes a
     * PageRef whose repository-relative path is built from dir_name and file_content under the
     * accumulated parent directory.
     */
    private void walkIndex(JsonNode node, Path root, String parentDir, List<PageRef> out) {
        if (node == null || !node.has("child_pages") || !node.get("child_pages").isArray()) {
            return;
        }
        for (JsonNode child : node.get("child_pages")) {
            if (!child.isObject()) continue;
            String id = child.has("id") ? child.get("id").asText() : null;
            String dirName = child.has("dir_name") ? child.get("dir_name").asText() : null;
            String fileContent = child.has("file_content") ? child.get("file_content").asText() : null;
            // Without a title field the title falls back to dir_name, then to file_content.
            String title = child.has("title") ? child.get("title").asText() : (dirName != null ? dirName : fileContent);

            // Example with parentDir docs: dir_name guide with file_content intro.md gives
            // docs/guide/intro.md, dir_name guide alone gives docs/guide/guide.md, and
            // file_content intro.md alone gives docs/intro.md.
            String path;
            if (dirName != null && fileContent != null) {
                path = parentDir.isEmpty() ? dirName + "/" + fileContent : parentDir + "/" + dirName + "/" + fileContent;
            } else if (dirName != null) {
                String md = dirName + ".md";
                path = parentDir.isEmpty() ? dirName + "/" + md : parentDir + "/" + dirName + "/" + md;
            } else if (fileContent != null) {
                path = parentDir.isEmpty() ? fileContent : parentDir + "/" + fileContent;
            } else {
                // Без имени страницы нельзя восстановить relative path.
                // Рекурсируем глубже — возможно там есть что-то.
                walkIndex(child, root, parentDir, out);
                continue;
            }
            path = normalizePath(path);
            // Entries without an id are not added, but their children are still walked below.
            if (id != null) {
                // Попытка разрешить реальный путь, если dir_name/file_content не соответствуют реальному файлу
                Path mdFile = root.resolve(path);
                // When the built path is not a regular file, dir_name/dir_name.md is tried:
                // docs/guide/intro.md missing but docs/guide/guide.md present switches to the
                // latter. Otherwise the unchecked path is kept.
                if (!Files.isRegularFile(mdFile) && dirName != null) {
                    String alt = parentDir.isEmpty() ? dirName + "/" + dirName + ".md"
                            : parentDir + "/" + dirName + "/" + dirName + ".md";
                    if (Files.isRegularFile(root.resolve(alt))) {
                        path = normalizePath(alt);
                    }
                }
                out.add(new PageRef(id, path, title != null ? title : path));
            }
            // рекурсия
            String nextParent = dirName != null
                    ? (parentDir.isEmpty() ? dirName : parentDir + "/" + dirName)
                    : parentDir;
            // Children resolve under this entry's directory when it has a dir_name, otherwise
            // under the same parent.
            walkIndex(child, root, nextParent, out);
        }
    }

    private PageAnalysis analyzePage(Path root, PageRef page) throws IOException {
        Path mdFile = root.resolve(page.path());
        String content = "";
        // A missing file or one that is not valid UTF-8 is analyzed as empty text, which yields no
        // links and the hash of the empty string.
        if (Files.isRegularFile(mdFile)) {
            try {
                content = Files.readString(mdFile, StandardCharsets.UTF_8);
            } catch (MalformedInputException e) {
                log.warn("Файл графа ссылок не в кодировке UTF-8, содержимое пропущено: {}", mdFile);
            }
        }
        String hash = sha256(content);
        List<MarkdownLink> links = linkExtractor.extract(content);
        List<AnalyzedLink> analyzed = new ArrayList<>();
        for (MarkdownLink link : links) {
            String resolved = RelativePathUtils.resolveFromSource(root, mdFile, link.linkTarget());
            // A link counts as valid when it could not be resolved, when its resolved target
            // exists under root, or when it is external or an anchor, so only resolved targets
            // missing on disk are invalid.
            boolean valid = resolved == null || Files.exists(root.resolve(resolved))
                    || "external".equals(link.linkType()) || "anchor".equals(link.linkType());
            analyzed.add(new AnalyzedLink(link, resolved, valid));
        }
        return new PageAnalysis(page, hash, mdFile, analyzed);
    }

    private void persistPage(Connection conn, String repoKey, PageAnalysis analysis) throws SQLException {
        PageRef page = analysis.page();
        // The page row is upserted by repository and uuid, so a page at a new path keeps a single
        // row. The link, binding and relationship rows below are plain inserts and need the caller
        // to delete old ones first.
        try (PreparedStatement ps = conn.prepareStatement(
                """
                    MERGE INTO link_graph_pages (repository_key, uuid, path, title, file_hash, last_modified)
                    KEY(repository_key, uuid) VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)
                    """)) {
            ps.setString(1, repoKey);
            ps.setString(2, page.uuid());
            ps.setString(3, normalizePath(page.path()));
            ps.setString(4, page.title());
            ps.setString(5, analysis.fileHash());
            ps.executeUpdate();
        }
        for (AnalyzedLink al : analysis.links()) {
            long linkId;
            try (PreparedStatement ps = conn.prepareStatement(
                    """
                        INSERT INTO link_graph_links (repository_key, source_uuid, link_type, link_target, resolved_path,
                          is_relative, is_valid, moves_with_page, line_number)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                        """,
                    PreparedStatement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, repoKey);
                ps.setString(2, page.uuid());
                ps.setString(3, al.link().linkType());
                ps.setString(4, al.link().linkTarget());
                ps.setString(5, al.resolvedPath());
                ps.setBoolean(6, al.link().isRelative());
                ps.setBoolean(7, al.valid());
                ps.setBoolean(8, al.link().movesWithPage());
                ps.setInt(9, al.link().lineNumber());
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // The generated id ties the attachment binding to this link row; -1 is stored
                    // when the driver returns no key.
                    linkId = keys.next() ? keys.getLong(1) : -1L;
                }
            }

            String type = al.link().linkType();
            // Вложения
            if (("image".equals(type) || "attachment".equals(type)) && al.resolvedPath() != null) {
                // The upsert also resets reference_count to 0 and is_shared to FALSE on an
                // existing attachment; refreshAttachmentStats, called right after the binding is
                // inserted, restores the real values.
                try (PreparedStatement ps = conn.prepareStatement(
                        """
                            MERGE INTO link_graph_attachments (repository_key, resolved_path, is_shared, reference_count)
                            KEY(repository_key, resolved_path) VALUES (?, ?, FALSE, 0)
                            """)) {
                    ps.setString(1, repoKey);
                    ps.setString(2, al.resolvedPath());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = conn.prepareStatement(
                        """
                            INSERT INTO link_graph_page_attachments
                              (repository_key, page_uuid, attachment_path, line_number, link_id)
                            VALUES (?, ?, ?, ?, ?)
                            """)) {
                    ps.setString(1, repoKey);
                    ps.setString(2, page.uuid());
                    ps.setString(3, al.resolvedPath());
                    ps.setInt(4, al.link().lineNumber());
                    ps.setLong(5, linkId);
                    ps.executeUpdate();
                }
                refreshAttachmentStats(conn, repoKey, al.resolvedPath());
            }

            // Исходящая связь для PageRelationship (на старых местах, до перемещения)
            if (al.valid && al.link().isRelative() && al.resolvedPath() != null
                    && ("page".equals(type) || "image".equals(type) || "attachment".equals(type))) {
                // Only valid, relative page, image and attachment links with a resolved path
                // become outgoing relationship rows; these are the rows findIncoming and
                // findOutgoing return.
                try (PreparedStatement ps = conn.prepareStatement(
                        """
                            INSERT INTO link_graph_page_relationships
                              (repository_key, page_uuid, direction, source_file_path, line_number, original_text,
                               old_resolved_path, link_target)
                            VALUES (?, ?, 'outgoing', ?, ?, ?, ?, ?)
                            """)) {
                    ps.setString(1, repoKey);
                    ps.setString(2, page.uuid());
                    ps.setString(3, normalizePath(page.path()));
                    ps.setInt(4, al.link().lineNumber());
                    ps.setString(5, al.link().originalText());
                    ps.setString(6, al.resolvedPath());
                    ps.setString(7, al.link().linkTarget());
                    ps.executeUpdate();
                }
            }
        }
    }

    /**
     * Second pass of a full build: re-reads the page file, and for each relative page link finds
     * the target page's uuid, then inserts a back reference plus an incoming relationship row
     * keyed by the target.
     */
    private void buildBackReferences(Connection conn, String repoKey, Path root,
                                     PageRef page, Map<String, String> pathToUuid)
            throws SQLException, IOException {
        Path mdFile = root.resolve(page.path());
        // Missing or non-UTF-8 files contribute no back references.
        if (!Files.isRegularFile(mdFile)) return;
        String content;
        try {
            content = Files.readString(mdFile, StandardCharsets.UTF_8);
        } catch (MalformedInputException e) {
            log.warn("Файл графа ссылок не в кодировке UTF-8, back-references пропущены: {}", mdFile);
            return;
        }
        for (MarkdownLink link : linkExtractor.extract(content)) {
            if (!"page".equals(link.linkType())) continue;
            if (!link.isRelative()) continue;
            String resolved = RelativePathUtils.resolveFromSource(root, mdFile, link.linkTarget());
            if (resolved == null) continue;
            String targetUuid = pathToUuid.get(normalizePath(resolved));
            if (targetUuid == null) {
                // попробуем как каталог → ищем любую страницу в этом каталоге
                String asDir = resolved.contains("/") ? resolved.substring(0, resolved.lastIndexOf('/')) : resolved;
                targetUuid = pathToUuid.entrySet().stream()
                        .filter(e -> e.getKey().startsWith(asDir + "/"))
                        .map(Map.Entry::getValue)
                        .findFirst()
                        .orElse(null);
            }
            if (targetUuid == null) continue;
            // link_id is stored as 0 because this pass does not look up the link row;
            // rebuildBackReferences stores real ids.
            try (PreparedStatement ps = conn.prepareStatement(
                    """
                        INSERT INTO link_graph_back_references
                          (repository_key, source_uuid, target_uuid, link_id, line_number)
                        VALUES (?, ?, ?, 0, ?)
                        """)) {
                ps.setString(1, repoKey);
                ps.setString(2, page.uuid());
                ps.setString(3, targetUuid);
                ps.setInt(4, link.lineNumber());
                ps.executeUpdate();
            }

            // PageRelationship для входящей связи на старом пути
            try (PreparedStatement ps = conn.prepareStatement(
                    """
                        INSERT INTO link_graph_page_relationships
                          (repository_key, page_uuid, direction, source_file_path, line_number, original_text,
                           old_resolved_path, link_target)
                        VALUES (?, ?, 'incoming', ?, ?, ?, ?, ?)
                        """)) {
                // The incoming row belongs to the target page but records the linking page's path
                // and the target path as resolved at build time.
                ps.setString(1, repoKey);
                ps.setString(2, targetUuid);
                ps.setString(3, normalizePath(page.path()));
                ps.setInt(4, link.lineNumber());
                ps.setString(5, link.originalText());
                ps.setString(6, normalizePath(resolved));
                ps.setString(7, link.linkTarget());
                ps.executeUpdate();
            }
        }
    }

    /**
     * Recomputes reference_count as the number of distinct pages bound to the attachment and
     * is_shared as that count being above 1. Example: one page linking an image twice plus another
     * page linking it once gives 2 and true. Only an existing attachments row is updated.
     */
    private void refreshAttachmentStats(Connection conn, String repoKey, String attachmentPath) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                """
                    UPDATE link_graph_attachments
                    SET reference_count = (
                          SELECT COUNT(DISTINCT page_uuid) FROM link_graph_page_attachments
                          WHERE repository_key = ? AND attachment_path = ?
                        ),
                        is_shared = (
                          SELECT COUNT(DISTINCT page_uuid) FROM link_graph_page_attachments
                          WHERE repository_key = ? AND attachment_path = ?
                        ) > 1
                    WHERE repository_key = ? AND resolved_path = ?
                    """)) {
            ps.setString(1, repoKey); ps.setString(2, attachmentPath);
            ps.setString(3, repoKey); ps.setString(4, attachmentPath);
            ps.setString(5, repoKey); ps.setString(6, attachmentPath);
            ps.executeUpdate();
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    static String repositoryKey(Path repoRoot) {
        // Example: C:\repo\docs becomes C:/repo/docs, so the same directory gives one key
        // whichever separator the Path uses.
        return repoRoot.toAbsolutePath().normalize().toString().replace('\\', '/');
    }

    private static String normalizePath(String p) {
        // Only separators are unified; . and .. segments and trailing slashes are left as they
        // are. Null stays null, which the optional arguments of findPageFileHash depend on.
        return p == null ? null : p.replace("\\", "/");
    }

    private static String leafTitle(String path) {
        // Example: docs/guide/intro.md gives intro, while notes.txt stays notes.txt; callers only
        // pass non-null paths.
        String n = normalizePath(path);
        int slash = n.lastIndexOf('/');
        String name = slash >= 0 ? n.substring(slash + 1) : n;
        if (name.endsWith(".md")) name = name.substring(0, name.length() - 3);
        return name;
    }

    static String sha256(String content) {
        try {
            // Returns the lowercase hex of SHA-256 over the UTF-8 bytes, 64 characters long. If
            // the digest cannot be created, the hex of String.hashCode is returned instead, which
            // is shorter and not comparable with SHA-256 values.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return Integer.toHexString(content.hashCode());
        }
    }

    // ── Records ───────────────────────────────────────────────────────────────

    public record PageRef(String uuid, String path, String title) {}
    /**
     * resolvedPath is null when the target could not be resolved from the source file; valid
     * follows the rule in analyzePage.
     */
    public record AnalyzedLink(MarkdownLink link,
                               String resolvedPath, boolean valid) {}
    /**
     * mdFile is the path the content was read from, kept even when no file existed there.
     */
    public record PageAnalysis(PageRef page, String fileHash, Path mdFile,
                               List<AnalyzedLink> links) {}
    /**
     * Mirrors the columns selected from link_graph_page_relationships; direction is outgoing or
     * incoming as written by persistPage and buildBackReferences.
     */
    public record RelationshipRow(String pageUuid, String direction,
                                  String sourceFilePath, int lineNumber,
                                  String originalText, String oldResolvedPath, String linkTarget) {}

    /**
     * Lets withConnection callbacks throw SQLException, which the java.util.function interfaces do
     * not allow, and passes them the repository key.
     */
    @FunctionalInterface
    private interface SqlFunction<T> {
        T apply(Connection conn, String repoKey) throws SQLException;
    }
}
