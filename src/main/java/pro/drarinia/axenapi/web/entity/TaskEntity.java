/*
 * JPA entity mapped to the tasks table, recording one task taken from an external tracker together
 * with the repository it belongs to.
 */
package pro.drarinia.axenapi.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "tasks")
@Getter
@Setter
public class TaskEntity {
    /**
     * No generator is declared, so the id must be set before persisting.
     */
    @Id
    private UUID id;

    @Column(nullable = false)
    private String externalTaskId;

    @Column(nullable = false)
    private String externalProjectId;

    /**
     * Stored as the constant's name, so renaming a TrackerType constant breaks rows already saved.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private TrackerType trackerType;

    @Column(nullable = false)
    private String title;

    @Column(name = "repository_uuid", nullable = false)
    private String repositoryUuid;
}
