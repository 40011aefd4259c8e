/*
 * Row mapper that builds a GitRepo from one result row. It copies text columns directly and turns
 * the auth_type and type text into enum constants by exact name.
 */
package pro.drarinia.axenapi.web.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.GitRepoAuthType;
import pro.drarinia.axenapi.web.entity.GitRepoType;

@Component
public class GitRepositoryMapper implements RowMapper<GitRepo> {

    @Override
    public @NotNull GitRepo mapRow(final ResultSet resultSet, final int rowNum) throws SQLException {
        // Both enum columns are read first so that a NULL column maps to null. Any non-null text
        // must match a constant name exactly: TOKEN becomes GitRepoAuthType.TOKEN, and any other
        // text makes valueOf throw IllegalArgumentException.
        String authType = resultSet.getString("auth_type");
        String type = resultSet.getString("type");
        // enabled reads as false when the column is NULL, because JDBC getBoolean returns false
        // for SQL NULL.
        return GitRepo.builder()
                .id(resultSet.getString("id"))
                .service(resultSet.getString("service"))
                .url(resultSet.getString("url"))
                .authType(authType == null ? null : GitRepoAuthType.valueOf(authType))
                .token(resultSet.getString("token"))
                .login(resultSet.getString("login"))
                .password(resultSet.getString("password"))
                .status(resultSet.getString("status"))
                .type(type == null ? null : GitRepoType.valueOf(type))
                .enabled(resultSet.getBoolean("enabled"))
                .localPath(resultSet.getString("local_path"))
                .build();
    }
}
