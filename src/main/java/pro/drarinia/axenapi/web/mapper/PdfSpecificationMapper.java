/*
 * Row mapper that turns one result row into a PdfSpecification, keeping pdf_file as a JDBC Blob
 * rather than reading its bytes here.
 */
package pro.drarinia.axenapi.web.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.PdfSpecification;

@Component
public class PdfSpecificationMapper implements RowMapper<PdfSpecification> {

    /**
     * created_at must be non-null: toInstant is called on the timestamp, so a NULL column throws
     * NullPointerException.
     */
    @Override
    public PdfSpecification mapRow(ResultSet resultSet, int rowNum) throws SQLException {
        return PdfSpecification.builder()
                .id(resultSet.getString("id"))
                .graphName(resultSet.getString("graph_name"))
                .pdfFile(resultSet.getBlob("pdf_file"))
                .createdAt(resultSet.getTimestamp("created_at").toInstant())
                .build();
    }
}
