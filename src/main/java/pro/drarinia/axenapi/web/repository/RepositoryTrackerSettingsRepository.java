/*
 * Stores per-repository issue tracker settings in repository_tracker_settings with JdbcTemplate
 * and maps rows back through a nested RowMapper. save checks whether the id already exists and
 * then hands off to insert, which stamps both created_at and updated_at, or to update, which
 * refreshes only updated_at. activate and deactivate flip is_active directly and also refresh
 * updated_at. Every timestamp comes from LocalDateTime.now(), so it reflects the JVM's default
 * time zone.
 */
package pro.drarinia.axenapi.web.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import pro.drarinia.axenapi.web.entity.RepositoryTrackerSettings;
import pro.drarinia.axenapi.web.entity.TrackerType;

@Repository
@RequiredArgsConstructor
public class RepositoryTrackerSettingsRepository {

    private final JdbcTemplate jdbcTemplate;

    /**
     * The mapper keeps no state, so this one instance serves every query in the repository.
     */
    private final RepositoryTrackerSettingsRowMapper rowMapper = new RepositoryTrackerSettingsRowMapper();

    /**
     * Expects at most one settings row per repository id. If several exist, queryForObject throws
     * IncorrectResultSizeDataAccessException, which is not caught here.
     */
    public Optional<RepositoryTrackerSettings> findByRepositoryId(String repositoryId) {
        try {
            RepositoryTrackerSettings settings = jdbcTemplate.queryForObject(
                "SELECT id, repository_id, tracker_type, base_url, auth_config, project_id, project_name, is_active, created_at, updated_at " +
                "FROM repository_tracker_settings WHERE repository_id = ?",
                rowMapper, repositoryId
            );
            return Optional.ofNullable(settings);
        } catch (org.springframework.dao.EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    /**
     * A null isActive compares is_active to NULL, which matches no row in SQL, so the result is
     * empty.
     */
    public Optional<RepositoryTrackerSettings> findByRepositoryIdAndIsActive(String repositoryId, Boolean isActive) {
        try {
            RepositoryTrackerSettings settings = jdbcTemplate.queryForObject(
                "SELECT id, repository_id, tracker_type, base_url, auth_config, project_id, project_name, is_active, created_at, updated_at " +
                "FROM repository_tracker_settings WHERE repository_id = ? AND is_active = ?",
                rowMapper, repositoryId, isActive
            );
            return Optional.ofNullable(settings);
        } catch (org.springframework.dao.EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    public boolean existsByRepositoryId(String repositoryId) {
        Boolean exists = jdbcTemplate.queryForObject(
            "SELECT EXISTS(SELECT 1 FROM repository_tracker_settings WHERE repository_id = ?)",
            Boolean.class, repositoryId
        );
        return Boolean.TRUE.equals(exists);
    }

    public Optional<RepositoryTrackerSettings> findById(UUID id) {
        try {
            RepositoryTrackerSettings settings = jdbcTemplate.queryForObject(
                "SELECT id, repository_id, tracker_type, base_url, auth_config, project_id, project_name, is_active, created_at, updated_at " +
                "FROM repository_tracker_settings WHERE id = ?",
                rowMapper, id
            );
            return Optional.ofNullable(settings);
        } catch (org.springframework.dao.EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }

    public List<RepositoryTrackerSettings> findAll() {
        return jdbcTemplate.query(
            "SELECT id, repository_id, tracker_type, base_url, auth_config, project_id, project_name, is_active, created_at, updated_at " +
            "FROM repository_tracker_settings",
            rowMapper
        );
    }

    /**
     * Returns an empty list when nothing matches. A null isActive matches nothing, for the same
     * reason as in findByRepositoryIdAndIsActive.
     */
    public List<RepositoryTrackerSettings> findAllByIsActive(Boolean isActive) {
        return jdbcTemplate.query(
            "SELECT id, repository_id, tracker_type, base_url, auth_config, project_id, project_name, is_active, created_at, updated_at " +
            "FROM repository_tracker_settings WHERE is_active = ?",
            rowMapper, isActive
        );
    }

    /**
     * An entity whose id is already stored is updated. One with no id, or with an id not yet in
     * the table, is inserted and keeps that id.
     */
    public RepositoryTrackerSettings save(RepositoryTrackerSettings settings) {
        if (settings.getId() != null && findById(settings.getId()).isPresent()) {
            return update(settings);
        } else {
            return insert(settings);
        }
    }

    private RepositoryTrackerSettings insert(RepositoryTrackerSettings settings) {
        // A caller-supplied id is kept so that save can insert under a known UUID; otherwise a
        // random one is used.
        UUID id = settings.getId() != null ? settings.getId() : UUID.randomUUID();
        // One now value feeds both timestamps, so a new row has created_at equal to updated_at,
        // and the same values are copied back onto the entity.
        LocalDateTime now = LocalDateTime.now();
        
        // A null isActive is stored as true. The tracker type is stored by its enum name, or as
        // NULL when it is unset.
        jdbcTemplate.update(
            "INSERT INTO repository_tracker_settings (id, repository_id, tracker_type, base_url, auth_config, project_id, project_name, is_active, created_at, updated_at) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            id,
            settings.getRepositoryId(),
            settings.getTrackerType() != null ? settings.getTrackerType().name() : null,
            settings.getBaseUrl(),
            settings.getAuthConfig(),
            settings.getProjectId(),
            settings.getProjectName(),
            settings.getIsActive() != null ? settings.getIsActive() : true,
            Timestamp.valueOf(now),
            Timestamp.valueOf(now)
        );
        
        settings.setId(id);
        settings.setCreatedAt(now);
        settings.setUpdatedAt(now);
        return settings;
    }

    /**
     * Leaves created_at untouched and writes is_active exactly as given. Unlike insert, a null
     * isActive is therefore stored as NULL rather than true.
     */
    private RepositoryTrackerSettings update(RepositoryTrackerSettings settings) {
        LocalDateTime now = LocalDateTime.now();
        
        jdbcTemplate.update(
            "UPDATE repository_tracker_settings SET " +
            "repository_id = ?, " +
            "tracker_type = ?, " +
            "base_url = ?, " +
            "auth_config = ?, " +
            "project_id = ?, " +
            "project_name = ?, " +
            "is_active = ?, " +
            "updated_at = ? " +
            "WHERE id = ?",
            settings.getRepositoryId(),
            settings.getTrackerType() != null ? settings.getTrackerType().name() : null,
            settings.getBaseUrl(),
            settings.getAuthConfig(),
            settings.getProjectId(),
            settings.getProjectName(),
            settings.getIsActive(),
            Timestamp.valueOf(now),
            settings.getId()
        );
        
        // Only updatedAt is refreshed on the entity; createdAt keeps whatever the caller loaded.
        settings.setUpdatedAt(now);
        return settings;
    }

    public void deleteById(UUID id) {
        jdbcTemplate.update("DELETE FROM repository_tracker_settings WHERE id = ?", id);
    }

    public void deleteByRepositoryId(String repositoryId) {
        jdbcTemplate.update("DELETE FROM repository_tracker_settings WHERE repository_id = ?", repositoryId);
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has this id. updated_at is
     * refreshed even if the row was already inactive.
     */
    public int deactivate(UUID id) {
        return jdbcTemplate.update(
            "UPDATE repository_tracker_settings SET is_active = false, updated_at = ? WHERE id = ?",
            Timestamp.valueOf(LocalDateTime.now()), id
        );
    }

    public int activate(UUID id) {
        return jdbcTemplate.update(
            "UPDATE repository_tracker_settings SET is_active = true, updated_at = ? WHERE id = ?",
            Timestamp.valueOf(LocalDateTime.now()), id
        );
    }

    /**
     * Builds a RepositoryTrackerSettings from one row, reading each column by name so the column
     * order in the select does not matter.
     */
    private static class RepositoryTrackerSettingsRowMapper implements RowMapper<RepositoryTrackerSettings> {
        @Override
        public RepositoryTrackerSettings mapRow(ResultSet rs, int rowNum) throws SQLException {
            RepositoryTrackerSettings settings = new RepositoryTrackerSettings();
            // The id column must hold a UUID string. Any other text makes UUID.fromString throw
            // IllegalArgumentException, and a NULL id throws NullPointerException.
            settings.setId(UUID.fromString(rs.getString("id")));
            settings.setRepositoryId(rs.getString("repository_id"));
            
            String trackerTypeStr = rs.getString("tracker_type");
            if (trackerTypeStr != null) {
                // A NULL tracker_type leaves the field unset. A name that matches no TrackerType
                // constant makes valueOf throw IllegalArgumentException.
                settings.setTrackerType(TrackerType.valueOf(trackerTypeStr));
            }
            
            settings.setBaseUrl(rs.getString("base_url"));
            settings.setAuthConfig(rs.getString("auth_config"));
            settings.setProjectId(rs.getString("project_id"));
            settings.setProjectName(rs.getString("project_name"));
            // ResultSet.getBoolean returns false for SQL NULL, so a NULL is_active is read back as
            // false, not null.
            settings.setIsActive(rs.getBoolean("is_active"));
            
            // A NULL timestamp leaves createdAt or updatedAt unset instead of failing in
            // toLocalDateTime.
            Timestamp createdAt = rs.getTimestamp("created_at");
            if (createdAt != null) {
                settings.setCreatedAt(createdAt.toLocalDateTime());
            }
            
            Timestamp updatedAt = rs.getTimestamp("updated_at");
            if (updatedAt != null) {
                settings.setUpdatedAt(updatedAt.toLocalDateTime());
            }
            
            return settings;
        }
    }
}
