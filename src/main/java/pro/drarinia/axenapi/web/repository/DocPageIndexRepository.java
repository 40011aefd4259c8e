/*
 * Keeps an index from page UUIDs to file paths in the doc_page_index table and stamps updated_at
 * with the database's CURRENT_TIMESTAMP on every write. Lookups by UUID or by path return Optional
 * and turn the no-row case into empty. The upsert, delete and findAll methods cover the rest of
 * the index.
 */
package pro.drarinia.axenapi.web.repository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import pro.drarinia.axenapi.web.entity.DocPageIndex;
import pro.drarinia.axenapi.web.mapper.DocPageIndexRowMapper;

@Repository
@RequiredArgsConstructor
public class DocPageIndexRepository {
    private final JdbcTemplate jdbcTemplate;
    private final DocPageIndexRowMapper mapper;

    /**
     * Refreshes updated_at even when filePath is unchanged, because the UPDATE matches on
     * page_uuid alone; a null pageUuid throws NullPointerException from toString before any SQL
     * runs.
     */
    public void upsert(UUID pageUuid, String filePath) {
        // Try update first; insert when no row matched
        int updated = jdbcTemplate.update(
                "UPDATE doc_page_index SET file_path=?, updated_at=CURRENT_TIMESTAMP WHERE page_uuid=?",
                filePath, pageUuid.toString());
        // Zero rows means the page is not indexed yet, so the insert writes the path with a fresh
        // timestamp.
        if (updated == 0) {
            jdbcTemplate.update(
                    "INSERT INTO doc_page_index(page_uuid, file_path, updated_at) VALUES (?, ?, CURRENT_TIMESTAMP)",
                    pageUuid.toString(), filePath);
        }
    }

    public Optional<DocPageIndex> findByUuid(UUID pageUuid) {
        try {
            // queryForObject throws EmptyResultDataAccessException when no row matches, and the
            // catch turns that into an empty Optional; more than one row raises
            // IncorrectResultSizeDataAccessException, which is not caught.
            DocPageIndex r = jdbcTemplate.queryForObject(
                    "SELECT page_uuid, file_path, updated_at FROM doc_page_index WHERE page_uuid=?",
                    mapper, pageUuid.toString());
            return Optional.ofNullable(r);
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    public Optional<DocPageIndex> findByFilePath(String filePath) {
        try {
            // The path must match exactly as stored; if several pages share it, the size exception
            // from queryForObject reaches the caller.
            DocPageIndex r = jdbcTemplate.queryForObject(
                    "SELECT page_uuid, file_path, updated_at FROM doc_page_index WHERE file_path=?",
                    mapper, filePath);
            return Optional.ofNullable(r);
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    public int deleteByUuid(UUID pageUuid) {
        return jdbcTemplate.update("DELETE FROM doc_page_index WHERE page_uuid=?", pageUuid.toString());
    }

    public List<DocPageIndex> findAll() {
        // The query has no ORDER BY, so rows come back in whatever order the database returns
        // them.
        return jdbcTemplate.query("SELECT page_uuid, file_path, updated_at FROM doc_page_index", mapper);
    }
}
