/*
 * Checks through Spring Data JPA that a TaskEntity saves and loads against the tasks table,
 * reading the stored column with plain JDBC to see how the tracker type is written.
 */
package pro.drarinia.axenapi.web.repository;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.jdbc.core.JdbcTemplate;

import pro.drarinia.axenapi.web.entity.TaskEntity;
import pro.drarinia.axenapi.web.entity.TrackerType;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The table comes from schema.sql alone (Hibernate creates nothing), so this also checks that the
 * entity and the schema agree.
 */
@DataJpaTest(properties = "spring.jpa.hibernate.ddl-auto=none")
class TaskRepositoryTest {

    @Autowired
    private TaskRepository repository;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void storesTheTrackerTypeByNameAndFindsTasksById() {
        TaskEntity task = new TaskEntity();
        task.setId(UUID.randomUUID());
        task.setExternalTaskId("42");
        task.setExternalProjectId("7");
        task.setTrackerType(TrackerType.YANDEX_TRACKER);
        task.setTitle("Describe the payment events");
        task.setRepositoryUuid(UUID.randomUUID().toString());
        // saveAndFlush sends the INSERT at once; with a plain save the row could stay in the
        // persistence context and the JdbcTemplate query below would find nothing.
        repository.saveAndFlush(task);

        // The column holds the enum name as text, YANDEX_TRACKER, not an ordinal number.
        assertThat(jdbcTemplate.queryForObject("SELECT tracker_type FROM tasks WHERE id = ?", String.class,
                task.getId())).isEqualTo("YANDEX_TRACKER");
        // findAllById skips ids with no row, so asking for the saved id and a random one yields
        // exactly one task.
        assertThat(repository.findAllById(List.of(task.getId(), UUID.randomUUID())))
                .extracting(TaskEntity::getTrackerType).containsExactly(TrackerType.YANDEX_TRACKER);
    }
}
