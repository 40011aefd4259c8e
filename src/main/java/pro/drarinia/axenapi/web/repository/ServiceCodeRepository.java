/*
 * Inserts generated service code files into service_code under a new random UUID and purges rows
 * by age. save does not write created_at, so its value comes from the table.
 */
package pro.drarinia.axenapi.web.repository;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import pro.drarinia.axenapi.web.entity.ServiceCode;

@Repository
@RequiredArgsConstructor
public class ServiceCodeRepository {

    private final JdbcTemplate jdbcTemplate;

    public ServiceCode save(ServiceCode serviceCode) {
        String newId = UUID.randomUUID().toString();
        jdbcTemplate.update(
                "insert into service_code(id, service_code_file) values (?,?)",
                newId, serviceCode.getServiceCodeFile()
        );
        serviceCode.setId(newId);
        return serviceCode;
    }

    /**
     * Strict less-than: rows created exactly at time are kept, and rows with a NULL created_at
     * never match.
     */
    public void deleteAllCreatedBefore(Instant time) {
        jdbcTemplate.update(
                "delete from service_code where created_at < ?",
                Timestamp.from(time)
        );
    }
}
