/*
 * Stores links between documentation pages and graph objects in the doc_page_graph_link table
 * through JdbcTemplate, writing and matching UUIDs in their string form. Rows are read through the
 * injected row mapper. The methods find, remove and insert-or-update links by page, by object, or
 * by the full page, object and type triple.
 */
package pro.drarinia.axenapi.web.repository;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import pro.drarinia.axenapi.web.entity.DocPageGraphLink;
import pro.drarinia.axenapi.web.mapper.DocPageGraphLinkRowMapper;

@Repository
@RequiredArgsConstructor
public class DocPageGraphLinkRepository {
    private final JdbcTemplate jdbcTemplate;
    private final DocPageGraphLinkRowMapper mapper;

    /**
     * Keyed on page and object only, so an existing link gets its object_type overwritten;
     * otherwise a new row is inserted. For example, upserting (P, O, service) and then (P, O,
     * topic) retypes that row as topic, and a later delete with type service then matches nothing.
     */
    public void upsert(UUID pageUuid, UUID objectUuid, String objectType) {
        int updated = jdbcTemplate.update(
                "UPDATE doc_page_graph_link SET object_type=? WHERE page_uuid=? AND object_uuid=?",
                objectType, pageUuid.toString(), objectUuid.toString());
        if (updated == 0) {
            jdbcTemplate.update(
                    "INSERT INTO doc_page_graph_link(page_uuid, object_uuid, object_type) VALUES (?,?,?)",
                    pageUuid.toString(), objectUuid.toString(), objectType);
        }
    }

    /**
     * Returns the number of removed rows, which is zero when the page had no links.
     */
    public int deleteByPage(UUID pageUuid) {
        return jdbcTemplate.update("DELETE FROM doc_page_graph_link WHERE page_uuid=?", pageUuid.toString());
    }

    public int delete(UUID pageUuid, UUID objectUuid, String objectType) {
        return jdbcTemplate.update(
                "DELETE FROM doc_page_graph_link WHERE page_uuid=? AND object_uuid=? AND object_type=?",
                pageUuid.toString(), objectUuid.toString(), objectType);
    }

    public List<DocPageGraphLink> findByPage(UUID pageUuid) {
        return jdbcTemplate.query(
                "SELECT page_uuid, object_uuid, object_type FROM doc_page_graph_link WHERE page_uuid=?",
                mapper, pageUuid.toString());
    }

    /**
     * The object id and its type must both match.
     */
    public List<DocPageGraphLink> findByObject(UUID objectUuid, String objectType) {
        return jdbcTemplate.query(
                "SELECT page_uuid, object_uuid, object_type FROM doc_page_graph_link WHERE object_uuid=? AND object_type=?",
                mapper, objectUuid.toString(), objectType);
    }
}
