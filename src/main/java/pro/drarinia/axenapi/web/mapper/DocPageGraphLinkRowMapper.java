/*
 * Spring JDBC row mapper that builds a DocPageGraphLink from one result row, parsing page_uuid and
 * object_uuid into UUIDs and copying object_type as plain text.
 */
package pro.drarinia.axenapi.web.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.DocPageGraphLink;

@Component
public class DocPageGraphLinkRowMapper implements RowMapper<DocPageGraphLink> {
    @Override
    public @NotNull DocPageGraphLink mapRow(final ResultSet rs, final int i) throws SQLException {
        // Both UUID columns must hold well-formed UUID text, since UUID.fromString throws on
        // malformed text and on null.
        return DocPageGraphLink.builder().pageUuid(UUID.fromString(rs.getString("page_uuid")))
                .objectUuid(UUID.fromString(rs.getString("object_uuid"))).objectType(rs.getString("object_type"))
                .build();
    }
}
