/*
 * Row mapper that turns one result row into a Specification, keeping spec_file as a JDBC Clob and
 * copying the format column as plain text.
 */
package pro.drarinia.axenapi.web.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.Specification;

@Component
public class SpecificationMapper implements RowMapper<Specification> {
    /**
     * created_at must be non-null, because toInstant is called directly on the timestamp and a
     * NULL column throws NullPointerException.
     */
    @Override
    public Specification mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        return Specification.builder()
                .id(resultSet.getString("id"))
                .graphName(resultSet.getString("graph_name"))
                .specFile(resultSet.getClob("spec_file"))
                .format(resultSet.getString("format"))
                .createdAt(resultSet.getTimestamp("created_at").toInstant())
                .build();
    }
}
