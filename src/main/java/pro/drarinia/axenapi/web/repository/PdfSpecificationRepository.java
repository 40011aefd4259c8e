/*
 * Keeps generated PDF files with their graph name in pdf_specifications. save inserts each one
 * under a new UUID, findById maps a row back through PdfSpecificationMapper, and
 * deleteAllCreatedBefore purges rows by created_at, a column that save does not write.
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

import pro.drarinia.axenapi.web.entity.PdfSpecification;
import pro.drarinia.axenapi.web.mapper.PdfSpecificationMapper;

@Repository
@RequiredArgsConstructor
public class PdfSpecificationRepository {

    private final JdbcTemplate jdbcTemplate;
    private final PdfSpecificationMapper pdfSpecificationMapper;

    public PdfSpecification save(PdfSpecification pdfSpecification) {
        String newId = UUID.randomUUID().toString();
        jdbcTemplate.update(
                "insert into pdf_specifications(id, graph_name, pdf_file) values (?,?,?)",
                newId, pdfSpecification.getGraphName(), pdfSpecification.getPdfFile()
        );
        pdfSpecification.setId(newId);
        return pdfSpecification;
    }

    /**
     * When no row matches, queryForObject raises EmptyResultDataAccessException, which becomes
     * Optional.empty().
     */
    public Optional<PdfSpecification> findById(String id) {
        try {
            PdfSpecification spec = jdbcTemplate.queryForObject(
                    "select id, graph_name, pdf_file, created_at from pdf_specifications where id = ?",
                    pdfSpecificationMapper, id
            );
            return Optional.ofNullable(spec);
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    /**
     * Uses a strict less-than. With a threshold of now minus one day, a row created exactly one
     * day ago is kept. A null threshold throws NullPointerException in Timestamp.from.
     */
    public void deleteAllCreatedBefore(Instant threshold) {
        jdbcTemplate.update(
                "delete from pdf_specifications where created_at < ?",
                Timestamp.from(threshold)
        );
    }
}
