package pro.drarinia.axenapi.web.service.tracker;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.dto.TrackerSettingsDto;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.TaskInfo;
import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.model.ProjectInfo;
import pro.drarinia.axenapi.web.model.TaskCreateRequest;
import pro.drarinia.axenapi.web.model.TaskUpdateRequest;

/**
 * Service for integrating with various task tracking systems.
 * This service uses the tracker settings to interact with the appropriate tracker system.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class TrackerIntegrationService {

    private final TrackerSettingsService trackerSettingsService;
    private final TaskTrackerToolServiceRegistry taskTrackerRegistry;

    /**
     * Get all projects from tracker.
     *
     * @param baseUrl     The base URL of the tracker
     * @param authData    Authentication data
     * @param trackerType The type of tracker
     * @return List of project information
     */
    public List<ProjectInfo> getAllProjects(String baseUrl, Map<String, String> authData, TrackerType trackerType) {
        // Each direct-parameter method below follows one pattern. An IllegalArgumentException is
        // rethrown as the same type, with an unsupported-type message; any other exception is
        // wrapped in a RuntimeException naming the tracker type.
        log.info("Getting all projects from tracker: {}", trackerType);

        try {
            TaskTrackerClient client = taskTrackerRegistry.getClient(trackerType);
            List<ProjectInfo> projects = client.getAllProjects(baseUrl, authData);
            // Throws NullPointerException if a client returns null. The generic catch below then
            // wraps that as a RuntimeException.
            log.debug("Retrieved {} projects from tracker: {}", projects.size(), trackerType);
            return projects;
        } catch (IllegalArgumentException e) {
            log.warn("Unsupported tracker type: {}", trackerType, e);
            throw new IllegalArgumentException("Unsupported tracker type: " + trackerType, e);
        } catch (Exception e) {
            log.error("Error getting projects from tracker: {}", trackerType, e);
            throw new RuntimeException("Error getting projects from tracker: " + trackerType, e);
        }
    }

    /**
     * Get all projects from tracker using repository settings.
     *
     * @param repositoryId The repository ID
     * @return List of project information
     */
    public List<ProjectInfo> getAllProjectsFromSettings(String repositoryId) {
        log.info("Getting all projects from tracker using settings for repository: {}", repositoryId);

        // Uses the local helper, so a missing configuration surfaces as NotFoundException before
        // any tracker is contacted.
        TrackerSettingsDto settings = getTrackerSettings(repositoryId);

        // Delegates to the direct overload so that logging and exception translation are shared.
        // Project listing needs no project id.
        return getAllProjects(settings.getBaseUrl(), settings.getAuthData(), settings.getTrackerType());
    }

    /**
     * Get task information from tracker.
     *
     * @param baseUrl           The base URL of the tracker
     * @param authData          Authentication data
     * @param externalProjectId The external project ID
     * @param externalTaskId    The external task ID
     * @param trackerType       The type of tracker
     * @return The task information
     */
    public TaskInfo getTask(String baseUrl, Map<String, String> authData, String externalProjectId,
                            String externalTaskId, TrackerType trackerType) {
        log.info("Getting task {} from project {} in tracker: {}", externalTaskId, externalProjectId, trackerType);

        try {
            TaskTrackerClient client = taskTrackerRegistry.getClient(trackerType);
            TaskInfo task = client.getTask(baseUrl, authData, externalProjectId, externalTaskId);
            log.debug("Retrieved task: {} from tracker: {}", externalTaskId, trackerType);
            return task;
        } catch (IllegalArgumentException e) {
            log.warn("Unsupported tracker type: {}", trackerType, e);
            throw new IllegalArgumentException("Unsupported tracker type: " + trackerType, e);
        } catch (Exception e) {
            log.error("Error getting task {} from tracker: {}", externalTaskId, trackerType, e);
            throw new RuntimeException("Error getting task " + externalTaskId + " from tracker: " + trackerType, e);
        }
    }

    /**
     * Get task information from tracker using repository settings.
     *
     * @param repositoryId   The repository ID
     * @param externalTaskId The external task ID
     * @return The task information
     */
    public TaskInfo getTaskFromSettings(String repositoryId, String externalTaskId) {
        log.info("Getting task {} from tracker using settings for repository: {}", externalTaskId, repositoryId);

        TrackerSettingsDto settings = getTrackerSettings(repositoryId);

        return getTask(settings.getBaseUrl(), settings.getAuthData(), settings.getProjectId(),
                externalTaskId, settings.getTrackerType());
    }

    /**
     * Create a task in tracker.
     *
     * @param baseUrl           The base URL of the tracker
     * @param authData          Authentication data
     * @param externalProjectId The external project ID
     * @param taskCreateRequest The task creation request
     * @param trackerType       The type of tracker
     * @return The external task ID
     */
    public String createTask(String baseUrl, Map<String, String> authData, String externalProjectId,
                             TaskCreateRequest taskCreateRequest, TrackerType trackerType) {
        log.info("Creating task in project {} in tracker: {}", externalProjectId, trackerType);

        try {
            TaskTrackerClient client = taskTrackerRegistry.getClient(trackerType);
            String externalTaskId = client.createTask(baseUrl, authData, externalProjectId, taskCreateRequest);
            log.info("Created task with ID: {} in tracker: {}", externalTaskId, trackerType);
            return externalTaskId;
        } catch (IllegalArgumentException e) {
            log.warn("Unsupported tracker type: {}", trackerType, e);
            throw new IllegalArgumentException("Unsupported tracker type: " + trackerType, e);
        } catch (Exception e) {
            log.error("Error creating task in tracker: {}", trackerType, e);
            throw new RuntimeException("Error creating task in tracker: " + trackerType, e);
        }
    }

    /**
     * Create a task in tracker using repository settings.
     *
     * @param repositoryId      The repository ID
     * @param taskCreateRequest The task creation request
     * @return The external task ID
     */
    public String createTaskFromSettings(String repositoryId, TaskCreateRequest taskCreateRequest) {
        log.info("Creating task in tracker using settings for repository: {}", repositoryId);

        TrackerSettingsDto settings = getTrackerSettings(repositoryId);

        return createTask(settings.getBaseUrl(), settings.getAuthData(), settings.getProjectId(),
                taskCreateRequest, settings.getTrackerType());
    }

    /**
     * Update a task in tracker.
     *
     * @param baseUrl           The base URL of the tracker
     * @param authData          Authentication data
     * @param externalProjectId The external project ID
     * @param externalTaskId    The external task ID
     * @param taskUpdateRequest The task update request
     * @param trackerType       The type of tracker
     */
    public void updateTask(String baseUrl, Map<String, String> authData, String externalProjectId,
                           String externalTaskId, TaskUpdateRequest taskUpdateRequest, TrackerType trackerType) {
        log.info("Updating task {} in project {} in tracker: {}", externalTaskId, externalProjectId, trackerType);

        try {
            TaskTrackerClient client = taskTrackerRegistry.getClient(trackerType);
            client.updateTask(baseUrl, authData, externalProjectId, externalTaskId, taskUpdateRequest);
            log.info("Updated task: {} in tracker: {}", externalTaskId, trackerType);
        } catch (IllegalArgumentException e) {
            log.warn("Unsupported tracker type: {}", trackerType, e);
            throw new IllegalArgumentException("Unsupported tracker type: " + trackerType, e);
        } catch (Exception e) {
            log.error("Error updating task {} in tracker: {}", externalTaskId, trackerType, e);
            throw new RuntimeException("Error updating task " + externalTaskId + " in tracker: " + trackerType, e);
        }
    }

    /**
     * Update a task in tracker using repository settings.
     *
     * @param repositoryId      The repository ID
     * @param externalTaskId    The external task ID
     * @param taskUpdateRequest The task update request
     */
    public void updateTaskFromSettings(String repositoryId, String externalTaskId, TaskUpdateRequest taskUpdateRequest) {
        log.info("Updating task {} in tracker using settings for repository: {}", externalTaskId, repositoryId);

        TrackerSettingsDto settings = getTrackerSettings(repositoryId);

        updateTask(settings.getBaseUrl(), settings.getAuthData(), settings.getProjectId(),
                externalTaskId, taskUpdateRequest, settings.getTrackerType());
    }

    /**
     * Delete a task from tracker.
     *
     * @param baseUrl           The base URL of the tracker
     * @param authData          Authentication data
     * @param externalProjectId The external project ID
     * @param externalTaskId    The external task ID
     * @param trackerType       The type of tracker
     */
    public void deleteTask(String baseUrl, Map<String, String> authData, String externalProjectId,
                           String externalTaskId, TrackerType trackerType) {
        log.info("Deleting task {} from project {} in tracker: {}", externalTaskId, externalProjectId, trackerType);

        try {
            TaskTrackerClient client = taskTrackerRegistry.getClient(trackerType);
            client.deleteTask(baseUrl, authData, externalProjectId, externalTaskId);
            log.info("Deleted task: {} from tracker: {}", externalTaskId, trackerType);
        } catch (IllegalArgumentException e) {
            log.warn("Unsupported tracker type: {}", trackerType, e);
            throw new IllegalArgumentException("Unsupported tracker type: " + trackerType, e);
        } catch (Exception e) {
            log.error("Error deleting task {} from tracker: {}", externalTaskId, trackerType, e);
            throw new RuntimeException("Error deleting task " + externalTaskId + " from tracker: " + trackerType, e);
        }
    }

    /**
     * Delete a task from tracker using repository settings.
     *
     * @param repositoryId   The repository ID
     * @param externalTaskId The external task ID
     */
    public void deleteTaskFromSettings(String repositoryId, String externalTaskId) {
        log.info("Deleting task {} from tracker using settings for repository: {}", externalTaskId, repositoryId);

        TrackerSettingsDto settings = getTrackerSettings(repositoryId);

        deleteTask(settings.getBaseUrl(), settings.getAuthData(), settings.getProjectId(),
                externalTaskId, settings.getTrackerType());
    }

    /**
     * Helper method to get tracker settings for a repository.
     * A missing configuration is rethrown as NotFoundException; other failures are wrapped in a RuntimeException.
     *
     * @param repositoryId The repository ID
     * @return The tracker settings
     */
    private TrackerSettingsDto getTrackerSettings(String repositoryId) {
        try {
            return trackerSettingsService.getTrackerSettings(repositoryId);
        } catch (NotFoundException e) {
            log.warn("Tracker settings not found for repository: {}", repositoryId);
            // A fresh exception carries the tracker-settings error key. The original cause is not
            // attached.
            throw new NotFoundException(AppCodeMessageKey.ERROR_TRACKER_SETTINGS_NOT_FOUND,
                    "Tracker settings not found for repository: " + repositoryId);
        } catch (Exception e) {
            // Any other failure from the settings service, including unchecked ones, is wrapped
            // with the repository id for context.
            log.error("Error retrieving tracker settings for repository: {}", repositoryId, e);
            throw new RuntimeException("Error retrieving tracker settings for repository: " + repositoryId, e);
        }
    }
}
