/*
 * Turns one JDBC result row into a DocPageIndex, reading page_uuid, file_path and updated_at by
 * column name.
 */
package pro.drarinia.axenapi.web.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.DocPageIndex;

/**
 * Maps one row of the page index; a null updated_at stays null.
 */
@Component
public class DocPageIndexRowMapper implements RowMapper<DocPageIndex> {
    @Override
    public @NotNull DocPageIndex mapRow(final ResultSet rs, final int i) throws SQLException {
        Timestamp updatedAt = rs.getTimestamp("updated_at");
        // page_uuid must hold a UUID string: a null column makes UUID.fromString throw
        // NullPointerException and a malformed one IllegalArgumentException; the row index is not
        // used.
        return DocPageIndex.builder().pageUuid(UUID.fromString(rs.getString("page_uuid")))
                .filePath(rs.getString("file_path")).updatedAt(updatedAt == null ? null : updatedAt.toInstant())
                .build();
    }
}
