/*
 * Keeps the link between documentation pages and tasks in documentation_page_tasks, storing both
 * UUIDs as strings and parsing them back with UUID.fromString.
 */
package pro.drarinia.axenapi.web.repository;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import pro.drarinia.axenapi.web.entity.DocumentationPageTask;

@Repository
@RequiredArgsConstructor
public class DocumentationPageTaskRepository {

    private final JdbcTemplate jdbcTemplate;

    /**
     * A null page id throws NullPointerException from toString before any query runs; the same
     * holds for every argument in this class.
     */
    public List<UUID> findTaskIdsByPageId(UUID pageId) {
        return jdbcTemplate.query(
                "SELECT task_id FROM documentation_page_tasks WHERE page_id = ?",
                (rs, rowNum) -> UUID.fromString(rs.getString("task_id")),
                pageId.toString()
        );
    }

    public List<UUID> findPageIdsByTaskId(UUID taskId) {
        return jdbcTemplate.query(
                "SELECT page_id FROM documentation_page_tasks WHERE task_id = ?",
                (rs, rowNum) -> UUID.fromString(rs.getString("page_id")),
                taskId.toString()
        );
    }

    /**
     * True when this exact page and task pair is already linked.
     */
    public boolean existsByPageIdAndTaskId(UUID pageId, UUID taskId) {
        Integer count = jdbcTemplate.queryForObject(
                """
                SELECT COUNT(*)
                FROM documentation_page_tasks
                WHERE page_id = ? AND task_id = ?
                """,
                Integer.class,
                pageId.toString(),
                taskId.toString()
        );
        return count != null && count > 0;
    }

    public void deleteByPageIdAndTaskId(UUID pageId, UUID taskId) {
        jdbcTemplate.update(
                "DELETE FROM documentation_page_tasks WHERE page_id = ? AND task_id = ?",
                pageId.toString(), taskId.toString());
    }

    /**
     * Inserts the pair as given and returns the same object; no existence check is made here, so
     * existsByPageIdAndTaskId is the way to test for a link first.
     */
    public DocumentationPageTask save(DocumentationPageTask link) {
        jdbcTemplate.update(
                "INSERT INTO documentation_page_tasks (page_id, task_id) VALUES (?, ?)",
                link.getPageId().toString(),
                link.getTaskId().toString()
        );
        return link;
    }
}
