/*
 * Stores and queries problem markers for documentation pages, one row per repository, page and
 * problem type, with page UUIDs and type names saved as strings. Writers set or remove a single
 * marker (record, clear), drop all of a page's markers (deleteByPage), or prune one type down to a
 * current page set (replace, which reads through findPageIdsByType and deletes through clear).
 * Readers return full entries, per-page type lists or page sets. mapRow and toUuid turn rows into
 * values and yield null rather than throwing on unreadable values. Every public method checks its
 * key arguments first and, on a blank repository id or a null key, returns an empty result or
 * false, or does nothing.
 */
package pro.drarinia.axenapi.web.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;

import pro.drarinia.axenapi.web.entity.PageProblemEntry;
import pro.drarinia.axenapi.web.entity.PageProblemType;

/**
 * Репозиторий для таблицы {@code doc_page_problems} — хранения
 * метаданных проблем страниц документации.
 */
@Slf4j
@Repository
@RequiredArgsConstructor
public class DocumentationPageProblemRepository {

    private final JdbcTemplate jdbcTemplate;

    /**
     * Column list read by mapRow; callers append their own WHERE clause.
     */
    private static final String SELECT_COLUMNS = """
            SELECT page_id, problem_type, details, detected_at FROM doc_page_problems""";

    /**
     * Returns the page's entries in row order; a blank repository id or null page id gives an
     * empty list without a query.
     */
    public List<PageProblemEntry> findByPage(String repositoryId, UUID pageId) {
        if (isBlank(repositoryId) || pageId == null) {
            return List.of();
        }
        return jdbcTemplate.query(
                SELECT_COLUMNS + " WHERE repository_id=? AND page_id=?",
                this::mapRow,
                repositoryId, pageId.toString());
    }

    /**
     * Groups problem types by page for a batch of pages in one query; pages with no stored
     * problems get no key, and rows that mapRow cannot read are skipped.
     */
    public Map<UUID, List<PageProblemType>> findTypesByPages(String repositoryId, Collection<UUID> pageIds) {
        if (isBlank(repositoryId) || pageIds == null || pageIds.isEmpty()) {
            return Map.of();
        }
        // Null ids are dropped and duplicates removed so the placeholder count matches the bound
        // values; if nothing is left the method returns before building an empty IN () clause.
        List<String> ids = pageIds.stream()
                .filter(Objects::nonNull)
                .map(UUID::toString)
                .distinct()
                .toList();
        if (ids.isEmpty()) {
            return Map.of();
        }
        // For three ids this gives "?,?,?" and the argument array becomes [repositoryId, id1, id2,
        // id3], matching placeholder order.
        String placeholders = String.join(",", Collections.nCopies(ids.size(), "?"));
        String sql = SELECT_COLUMNS + " WHERE repository_id=? AND page_id IN (" + placeholders + ")";
        List<Object> args = new ArrayList<>();
        args.add(repositoryId);
        args.addAll(ids);
        Map<UUID, List<PageProblemType>> result = new LinkedHashMap<>();
        jdbcTemplate.query(sql, (RowCallbackHandler) rs -> {
            // mapRow ignores the row number, so 0 is passed.
            PageProblemEntry entry = mapRow(rs, 0);
            if (entry != null && entry.type() != null) {
                result.computeIfAbsent(entry.pageId(), k -> new ArrayList<>()).add(entry.type());
            }
        }, args.toArray());
        return result;
    }

    /**
     * True when at least one row matches the repository, page and type name; a null count is
     * treated as false.
     */
    public boolean exists(String repositoryId, UUID pageId, PageProblemType type) {
        if (isBlank(repositoryId) || pageId == null || type == null) {
            return false;
        }
        Integer count = jdbcTemplate.queryForObject(
                "SELECT COUNT(*) FROM doc_page_problems WHERE repository_id=? AND page_id=? AND problem_type=?",
                Integer.class,
                repositoryId, pageId.toString(), type.name());
        return count != null && count > 0;
    }

    /**
     * The set drops repeated ids, and a page_id that does not parse as a UUID becomes a null
     * element, which replace skips.
     */
    public Set<UUID> findPageIdsByType(String repositoryId, PageProblemType type) {
        if (isBlank(repositoryId) || type == null) {
            return Set.of();
        }
        return new LinkedHashSet<>(jdbcTemplate.query(
                "SELECT page_id FROM doc_page_problems WHERE repository_id=? AND problem_type=?",
                (rs, rowNum) -> toUuid(rs.getString("page_id")),
                repositoryId, type.name()));
    }

    /**
     * Refreshes details and detected_at when the marker already exists and inserts it otherwise;
     * invalid keys are logged and ignored rather than thrown.
     */
    public void record(String repositoryId, UUID pageId, PageProblemType type, String details) {
        if (isBlank(repositoryId) || pageId == null || type == null) {
            log.warn("Пропуск записи проблемы: repositoryId={}, pageId={}, type={}", repositoryId, pageId, type);
            return;
        }
        Timestamp now = Timestamp.from(Instant.now());
        int updated = jdbcTemplate.update(
                "UPDATE doc_page_problems SET details=?, detected_at=? WHERE repository_id=? AND page_id=? AND problem_type=?",
                details, now, repositoryId, pageId.toString(), type.name());
        // Zero updated rows means no row exists for this repository, page and type, so one is
        // inserted with the same timestamp.
        if (updated == 0) {
            jdbcTemplate.update(
                    "INSERT INTO doc_page_problems(repository_id, page_id, problem_type, details, detected_at) VALUES (?,?,?,?,?)",
                    repositoryId, pageId.toString(), type.name(), details, now);
        }
    }

    /**
     * Removes one marker; removing a missing marker changes nothing.
     */
    public void clear(String repositoryId, UUID pageId, PageProblemType type) {
        if (isBlank(repositoryId) || pageId == null || type == null) {
            return;
        }
        jdbcTemplate.update(
                "DELETE FROM doc_page_problems WHERE repository_id=? AND page_id=? AND problem_type=?",
                repositoryId, pageId.toString(), type.name());
    }

    public void deleteByPage(String repositoryId, UUID pageId) {
        if (isBlank(repositoryId) || pageId == null) {
            return;
        }
        jdbcTemplate.update(
                "DELETE FROM doc_page_problems WHERE repository_id=? AND page_id=?",
                repositoryId, pageId.toString());
    }

    /**
     * Удаляет записи о проблеме указанного типа для страниц, которых нет в
     * {@code currentPageIds}.
     */
    public void replace(String repositoryId, PageProblemType type, Collection<UUID> currentPageIds) {
        if (isBlank(repositoryId) || type == null) {
            return;
        }
        // Example: stored pages {A, B} for the type and current {B} clear only A; a null
        // collection counts as empty, so every page with this type is cleared.
        Set<UUID> current = currentPageIds == null ? Set.of() : new LinkedHashSet<>(currentPageIds);
        // Each stale page is removed by its own clear call, one DELETE per page.
        for (UUID existing : findPageIdsByType(repositoryId, type)) {
            if (existing != null && !current.contains(existing)) {
                clear(repositoryId, existing, type);
            }
        }
    }

    /**
     * Returns null when PageProblemType.fromCode gives null or the page id is not a UUID; a null
     * detected_at stays null in the entry.
     */
    private PageProblemEntry mapRow(ResultSet rs, int rowNum) throws SQLException {
        PageProblemType type = PageProblemType.fromCode(rs.getString("problem_type"));
        UUID pageId = toUuid(rs.getString("page_id"));
        if (type == null || pageId == null) {
            return null;
        }
        Timestamp ts = rs.getTimestamp("detected_at");
        return new PageProblemEntry(pageId, type, rs.getString("details"),
                ts != null ? ts.toInstant() : null);
    }

    /**
     * Malformed text maps to null instead of letting IllegalArgumentException escape.
     */
    private static UUID toUuid(String value) {
        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
