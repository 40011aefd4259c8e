package pro.drarinia.axenapi.web.service.tracker;

import java.util.List;
import java.util.Map;

import pro.drarinia.axenapi.web.entity.TaskInfo;
import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.model.ProjectInfo;
import pro.drarinia.axenapi.web.model.TaskCreateRequest;
import pro.drarinia.axenapi.web.model.TaskUpdateRequest;

/**
 * Interface for task tracker clients.
 * This interface defines the contract for clients that interact with various task tracking systems.
 */
public interface TaskTrackerClient {
    /**
     * Lists the projects visible with the given credentials. Callers in TrackerIntegrationService
     * call size() on the result, so implementations should return an empty list rather than null.
     */
    List<ProjectInfo> getAllProjects(String baseUrl, Map<String, String> authData);

    /**
     * Returns the type of tracker supported by this client.
     *
     * @return The tracker type
     */
    TrackerType getSupportedType();

    /**
     * Gets task information from the tracker.
     *
     * @param baseUrl           The base URL of the tracker
     * @param authData          Authentication data
     * @param externalProjectId The external project ID
     * @param externalTaskId    The external task ID
     * @return The task information
     */
    TaskInfo getTask(String baseUrl, Map<String, String> authData, String externalProjectId, String externalTaskId);

    /**
     * Creates a task in the tracker.
     *
     * @param baseUrl           The base URL of the tracker
     * @param authData          Authentication data
     * @param externalProjectId The external project ID
     * @param taskRequest       The task creation request
     * @return The created task's external ID
     */
    String createTask(String baseUrl, Map<String, String> authData, String externalProjectId, TaskCreateRequest taskRequest);

    /**
     * Updates a task in the tracker.
     *
     * @param baseUrl           The base URL of the tracker
     * @param authData          Authentication data
     * @param externalProjectId The external project ID
     * @param externalTaskId    The external task ID
     * @param updateRequest     The task update request
     */
    void updateTask(String baseUrl, Map<String, String> authData, String externalProjectId, String externalTaskId, TaskUpdateRequest updateRequest);

    /**
     * Deletes a task from the tracker.
     *
     * @param baseUrl           The base URL of the tracker
     * @param authData          Authentication data
     * @param externalProjectId The external project ID
     * @param externalTaskId    The external task ID
     */
    void deleteTask(String baseUrl, Map<String, String> authData, String externalProjectId, String externalTaskId);

}
