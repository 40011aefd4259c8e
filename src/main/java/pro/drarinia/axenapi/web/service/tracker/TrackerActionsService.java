package pro.drarinia.axenapi.web.service.tracker;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.dto.TrackerSettingsDto;
import pro.drarinia.axenapi.web.entity.TaskInfo;
import pro.drarinia.axenapi.web.model.TaskCreateRequest;
import pro.drarinia.axenapi.web.model.TaskUpdateRequest;

/**
 * Service for executing actions on tasks using repository settings.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class TrackerActionsService {

    /**
     * Unlike TrackerIntegrationService, this service does not wrap failures. Settings lookup
     * errors, unsupported types and client exceptions reach the caller unchanged.
     */
    private final TrackerSettingsService trackerSettingsService;
    private final TaskTrackerToolServiceRegistry taskTrackerRegistry;

    /**
     * Create a task using repository settings.
     *
     * @param repositoryId      The repository ID
     * @param taskCreateRequest The task creation request
     * @return The created task information
     */
    public TaskInfo createTask(String repositoryId, TaskCreateRequest taskCreateRequest) {
        log.info("Creating task for repository: {}", repositoryId);

        // All four operations resolve base URL, credentials, project and tracker type from the
        // repository's stored settings on every call, so a settings change takes effect on the
        // next request.
        TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryId);
        TaskTrackerClient client = taskTrackerRegistry.getClient(settings.getTrackerType());

        String externalTaskId = client.createTask(
                settings.getBaseUrl(),
                settings.getAuthData(),
                settings.getProjectId(),
                taskCreateRequest
        );

        // The result is built locally from the request, not fetched back from the tracker. Fields
        // the tracker assigns or normalises are therefore absent or may differ.
        return TaskInfo.builder()
                .externalId(externalTaskId)
                .title(taskCreateRequest.getName())
                .description(taskCreateRequest.getDescription())
                .build();
    }

    /**
     * Get task information using repository settings.
     *
     * @param repositoryId   The repository ID
     * @param externalTaskId The external task ID
     * @return The task information
     */
    public TaskInfo getTask(String repositoryId, String externalTaskId) {
        log.info("Fetching task {} for repository: {}", externalTaskId, repositoryId);

        TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryId);
        TaskTrackerClient client = taskTrackerRegistry.getClient(settings.getTrackerType());

        return client.getTask(
                settings.getBaseUrl(),
                settings.getAuthData(),
                settings.getProjectId(),
                externalTaskId
        );
    }

    /**
     * Update a task using repository settings.
     *
     * @param repositoryId      The repository ID
     * @param externalTaskId    The external task ID
     * @param taskUpdateRequest The task update request
     * @return The updated task information
     */
    public TaskInfo updateTask(String repositoryId, String externalTaskId, TaskUpdateRequest taskUpdateRequest) {
        log.info("Updating task {} for repository: {}", externalTaskId, repositoryId);

        TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryId);
        TaskTrackerClient client = taskTrackerRegistry.getClient(settings.getTrackerType());

        client.updateTask(
                settings.getBaseUrl(),
                settings.getAuthData(),
                settings.getProjectId(),
                externalTaskId,
                taskUpdateRequest
        );

        // Echoes the update request rather than re-reading the task. Fields not set in the request
        // come back null, even if the tracker still holds values for them.
        return TaskInfo.builder()
                .externalId(externalTaskId)
                .title(taskUpdateRequest.getName())
                .description(taskUpdateRequest.getDescription())
                .build();
    }

    /**
     * Delete a task using repository settings.
     *
     * @param repositoryId   The repository ID
     * @param externalTaskId The external task ID
     */
    public void deleteTask(String repositoryId, String externalTaskId) {
        log.info("Deleting task {} for repository: {}", externalTaskId, repositoryId);

        TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryId);
        TaskTrackerClient client = taskTrackerRegistry.getClient(settings.getTrackerType());

        client.deleteTask(
                settings.getBaseUrl(),
                settings.getAuthData(),
                settings.getProjectId(),
                externalTaskId
        );
    }
}
