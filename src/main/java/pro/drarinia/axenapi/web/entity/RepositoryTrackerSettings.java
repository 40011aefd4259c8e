/*
 * Plain data holder for one repository's link to an issue tracker, with Lombok generating getters,
 * setters, a builder and both constructors.
 */
package pro.drarinia.axenapi.web.entity;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RepositoryTrackerSettings {
    private UUID id;

    private String repositoryId;

    private TrackerType trackerType;

    // Ссылка на трекер задач
    private String baseUrl;

    // Данные аутентификации
    private String authConfig;

    private String projectId;

    private String projectName;

    /**
     * Boxed Boolean, so it can be null as well as true or false; check for null before unboxing.
     */
    private Boolean isActive;

    // Метаданные
    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;
}
