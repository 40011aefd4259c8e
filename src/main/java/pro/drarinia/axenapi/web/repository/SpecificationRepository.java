/*
 * Keeps generated specification files with their graph name and format in specifications. save
 * inserts each one under a fresh UUID, findById reads a row back through SpecificationMapper
 * including created_at, and deleteAllCreatedBefore removes old rows by that column.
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

import pro.drarinia.axenapi.web.entity.Specification;
import pro.drarinia.axenapi.web.mapper.SpecificationMapper;

@Repository
@RequiredArgsConstructor
public class SpecificationRepository {

    private final JdbcTemplate jdbcTemplate;
    private final SpecificationMapper specificationMapper;

    /**
     * Any id already on the object is ignored. The new UUID is set on the object after the insert,
     * and the same object is returned.
     */
    public Specification save(Specification specification) {
        String newId = UUID.randomUUID().toString();
        jdbcTemplate.update(
                "insert into specifications(id, graph_name, spec_file, format) values (?,?,?,?)",
                newId, specification.getGraphName(), specification.getSpecFile(), specification.getFormat()
        );
        specification.setId(newId);
        return specification;
    }

    public Optional<Specification> findById(String id) {
        try {
            Specification spec = jdbcTemplate.queryForObject(
                    "select id, graph_name, spec_file, format, created_at from specifications where id = ?",
                    specificationMapper, id
            );
            return Optional.ofNullable(spec);
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    /**
     * With time set to now minus one hour, a row created two hours ago is deleted, while one
     * created exactly an hour ago is kept.
     */
    public void deleteAllCreatedBefore(Instant time) {
        jdbcTemplate.update(
                "delete from specifications where created_at < ?",
                Timestamp.from(time)
        );
    }
}
