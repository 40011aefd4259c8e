/*
 * Row mapper that turns one result row into a DocxSpecification, keeping docx_file as a JDBC Blob
 * rather than reading its bytes here.
 */
package pro.drarinia.axenapi.web.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.DocxSpecification;

@Component
public class DocxSpecificationMapper implements RowMapper<DocxSpecification> {

    @Override
    public DocxSpecification mapRow(final ResultSet resultSet, final int i) throws SQLException {
        // created_at must be non-null: toInstant is called on the returned timestamp, so a NULL
        // column throws NullPointerException.
        return DocxSpecification.builder()
                .id(resultSet.getString("id"))
                .graphName(resultSet.getString("graph_name"))
                .docxFile(resultSet.getBlob("docx_file"))
                .createdAt(resultSet.getTimestamp("created_at").toInstant())
                .build();
    }
}
