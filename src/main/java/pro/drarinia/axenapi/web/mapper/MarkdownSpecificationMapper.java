/*
 * Row mapper that turns one result row into a MarkdownSpecification, keeping markdown_file as a
 * JDBC Clob instead of reading its text here.
 */
package pro.drarinia.axenapi.web.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.MarkdownSpecification;

@Component
public class MarkdownSpecificationMapper  implements RowMapper<MarkdownSpecification> {

    /**
     * created_at must be non-null, since toInstant is called directly on the fetched timestamp and
     * a NULL column throws NullPointerException.
     */
    @Override
    public MarkdownSpecification mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        return MarkdownSpecification.builder()
                .id(resultSet.getString("id"))
                .graphName(resultSet.getString("graph_name"))
                .markdownFile(resultSet.getClob("markdown_file"))
                .createdAt(resultSet.getTimestamp("created_at").toInstant())
                .build();
    }
}
