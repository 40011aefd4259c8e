/*
 * Stores generated Markdown files by graph name in markdown_specifications, looks them up by id
 * and purges old rows by age. save inserts only id, graph_name and markdown_file. The created_at
 * that findById reads and deleteAllCreatedBefore filters on is therefore never written here and
 * comes from the table itself.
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

import pro.drarinia.axenapi.web.entity.MarkdownSpecification;
import pro.drarinia.axenapi.web.mapper.MarkdownSpecificationMapper;

@Repository
@RequiredArgsConstructor
public class MarkdownSpecificationRepository {

    private final JdbcTemplate jdbcTemplate;
    private final MarkdownSpecificationMapper markdownSpecificationMapper;

    /**
     * Always inserts a new row under a fresh random UUID and ignores any id already on the object.
     * The new id is then set on that object.
     */
    public MarkdownSpecification save(MarkdownSpecification specification) {
        String newId = UUID.randomUUID().toString();
        jdbcTemplate.update(
                "insert into markdown_specifications(id, graph_name, markdown_file) values (?,?,?)",
                newId, specification.getGraphName(), specification.getMarkdownFile()
        );
        specification.setId(newId);
        return specification;
    }

    public Optional<MarkdownSpecification> findById(String id) {
        try {
            MarkdownSpecification spec = jdbcTemplate.queryForObject(
                    "select id, graph_name, markdown_file, created_at from markdown_specifications where id = ?",
                    markdownSpecificationMapper, id
            );
            return Optional.ofNullable(spec);
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    /**
     * Deletes rows strictly older than time, so a row stamped exactly at time stays. Rows with a
     * null created_at never match the comparison.
     */
    public void deleteAllCreatedBefore(Instant time) {
        jdbcTemplate.update(
                "delete from markdown_specifications where created_at < ?",
                Timestamp.from(time)
        );
    }
}
