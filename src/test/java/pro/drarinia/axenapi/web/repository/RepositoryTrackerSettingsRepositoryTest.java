/*
 * Checks that tracker settings are saved once per id and updated on a second save, that the
 * authConfig JSON text comes back unchanged, and that deactivate hides a row from the active
 * lookup without deleting it. The lookups by repository id run after the deactivation, so they
 * show which finders ignore the active flag.
 */
package pro.drarinia.axenapi.web.repository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.JdbcTest;
import org.springframework.context.annotation.Import;

import pro.drarinia.axenapi.web.entity.RepositoryTrackerSettings;
import pro.drarinia.axenapi.web.entity.TrackerType;

import static org.assertj.core.api.Assertions.assertThat;

@JdbcTest
@Import(RepositoryTrackerSettingsRepository.class)
class RepositoryTrackerSettingsRepositoryTest {

    @Autowired
    private RepositoryTrackerSettingsRepository repository;

    @Test
    void keepsOneRowPerIdWithItsJsonAndOnlyActiveSettingsAreFound() {
        // The auth config is stored as a JSON string, and the read back must be byte for byte
        // equal.
        String authConfig = "{\"username\":\"jsonrpc\",\"apiToken\":\"secret\"}";
        RepositoryTrackerSettings settings = repository.save(RepositoryTrackerSettings.builder().repositoryId("repo-1")
                .trackerType(TrackerType.KANBOARD).authConfig(authConfig).isActive(true).build());
        settings.setProjectId("7");
        // Second save of the object returned by the first, now with an id, so it updates rather
        // than inserts.
        repository.save(settings);

        assertThat(repository.findAll()).hasSize(1);
        RepositoryTrackerSettings found = repository.findByRepositoryIdAndIsActive("repo-1", true).orElseThrow();
        assertThat(found.getId()).isEqualTo(settings.getId());
        assertThat(found.getTrackerType()).isEqualTo(TrackerType.KANBOARD);
        assertThat(found.getAuthConfig()).isEqualTo(authConfig);
        assertThat(found.getProjectId()).isEqualTo("7");

        // deactivate returns the affected row count, 1 for the single row.
        assertThat(repository.deactivate(settings.getId())).isEqualTo(1);
        assertThat(repository.findByRepositoryIdAndIsActive("repo-1", true)).isEmpty();
        // findByRepositoryId ignores the active flag, so the deactivated row is still found, while
        // an unknown repository id gives an empty Optional.
        assertThat(repository.findByRepositoryId("repo-1")).isPresent();
        assertThat(repository.findByRepositoryId("repo-2")).isEmpty();
    }
}
