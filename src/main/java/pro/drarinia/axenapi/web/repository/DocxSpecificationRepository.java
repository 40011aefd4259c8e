/*
 * Persists generated DOCX documents for a graph in the docx_specifications table, looks one up by
 * its string id, and removes rows older than a cutoff instant. Ids are created here, not by the
 * caller.
 */
package pro.drarinia.axenapi.web.repository;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import pro.drarinia.axenapi.web.entity.DocxSpecification;
import pro.drarinia.axenapi.web.mapper.DocxSpecificationMapper;

@Repository
@RequiredArgsConstructor
public class DocxSpecificationRepository {

    private final JdbcTemplate jdbcTemplate;
    private final DocxSpecificationMapper docxSpecificationMapper;

    /**
     * Assigns a new random UUID each time and ignores any id already on the entity, then sets it
     * on the same entity and returns it; created_at is not read back after the insert.
     */
    public DocxSpecification save(DocxSpecification entity) {
        String newId = UUID.randomUUID().toString();
        jdbcTemplate.update("insert into docx_specifications(id, graph_name, docx_file) values (?,?,?)",
                newId, entity.getGraphName(), entity.getDocxFile());
        entity.setId(newId);
        return entity;
    }

    public Optional<DocxSpecification> findById(String id) {
        try {
            DocxSpecification docxSpecification = jdbcTemplate.queryForObject(
                    "select id, graph_name, docx_file, created_at from docx_specifications where id = ?",
                    docxSpecificationMapper, id
            );
            // A missing id yields empty through the caught exception rather than null.
            return Optional.ofNullable(docxSpecification);
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    public void deleteAllCreatedBefore(Instant threshold) {
        // Deletes only strictly older rows, so a row created exactly at threshold is kept;
        // Timestamp.from converts the Instant into the JDBC timestamp type.
        jdbcTemplate.update("delete from docx_specifications where created_at < ?", Timestamp.from(threshold));
    }
}
