/*
 * Exposes REST endpoints that manage tasks in an external tracker for a given repository and link
 * those tasks to documentation pages. Each task endpoint loads the repository's tracker settings
 * using the repository UUID as a string, asks the registry for the client matching the settings'
 * tracker type, and then calls that client with the settings' base URL, auth data and project id.
 * The page-link endpoints skip the tracker entirely and delegate straight to the documentation
 * service. Only task creation writes to both places: first the tracker, then a local record keyed
 * by the id the tracker returned.
 */
package pro.drarinia.axenapi.web.api;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

import pro.drarinia.axenapi.web.dto.TrackerSettingsDto;
import pro.drarinia.axenapi.web.entity.TaskInfo;
import pro.drarinia.axenapi.web.model.GitPagesTasksPostRequest;
import pro.drarinia.axenapi.web.model.TaskCreateRequest;
import pro.drarinia.axenapi.web.model.TaskResponse;
import pro.drarinia.axenapi.web.model.TaskUpdateRequest;
import pro.drarinia.axenapi.web.model.TaskView;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;
import pro.drarinia.axenapi.web.service.tracker.TaskDocumentationService;
import pro.drarinia.axenapi.web.service.tracker.TaskTrackerClient;
import pro.drarinia.axenapi.web.service.tracker.TaskTrackerToolServiceRegistry;
import pro.drarinia.axenapi.web.service.tracker.TrackerSettingsService;

@Slf4j
@RequiredArgsConstructor
@RestController
@Profile("local")
public class TaskTrackerApiController implements TaskTrackerApi {

    /**
     * Supplies per-repository tracker connection data (type, base URL, auth data, project id) that
     * every task endpoint needs before it can reach the tracker.
     */
    private final TrackerSettingsService trackerSettingsService;
    /**
     * Maps a tracker type to the client that speaks to that tracker.
     */
    private final TaskTrackerToolServiceRegistry taskTrackerRegistry;
    /**
     * Holds the local task records and page links; the page endpoints use only this service.
     */
    private final TaskDocumentationService taskDocumentationService;
    private final GitRepositoryService gitRepositoryService;

    @Override
    public ResponseEntity<TaskResponse> gitRepositoryIdTasksPost(UUID repositoryId, TaskCreateRequest taskCreateRequest) {
        log.info("Creating task in tracker for repository: {}", repositoryId);
        
        // Получаем конфигурацию трекера для репозитория
        TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryId.toString());

        // Получаем клиент для работы с трекером
        TaskTrackerClient client = taskTrackerRegistry.getClient(settings.getTrackerType());
        
        // Создаем задачу в внешнем трекере
        String externalTaskId = client.createTask(settings.getBaseUrl(), settings.getAuthData(), settings.getProjectId(), taskCreateRequest);
        // The local record is written only after createTask has returned an id, so a failing
        // tracker call leaves nothing stored; if saveTask itself fails, the task already exists in
        // the tracker without a local record.
        taskDocumentationService.saveTask(repositoryId.toString(), externalTaskId, taskCreateRequest.getName());
        
        // Возвращаем ответ с информацией о созданной задаче
        TaskResponse response = TaskResponse.builder()
                .id(externalTaskId)
                .name(taskCreateRequest.getName())
                .description(taskCreateRequest.getDescription())
                .tags(taskCreateRequest.getTags())
                .build();
        
        // The body is assembled from the request plus the returned id rather than re-read from the
        // tracker, so anything the tracker changes or adds on creation is not reflected; the
        // status is 201.
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    /**
     * Reads the task live from the tracker on every call and maps externalId to id and title to
     * name; no local data is consulted.
     */
    @Override
    public ResponseEntity<TaskResponse> gitRepositoryIdTasksTaskIdGet(UUID repositoryId, String taskId) {
        log.info("Fetching task {} for repository: {}", taskId, repositoryId);
        
        // Получаем конфигурацию трекера для репозитория
        TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryId.toString());
        
        // Получаем клиент для работы с трекером
        TaskTrackerClient client = taskTrackerRegistry.getClient(settings.getTrackerType());
        
        // Получаем информацию о задаче из внешнего трекера
        TaskInfo taskInfo = client.getTask(settings.getBaseUrl(), settings.getAuthData(), settings.getProjectId(), taskId);
        
        // Преобразуем в ответ API
        TaskResponse response = TaskResponse.builder()
                .id(taskInfo.getExternalId())
                .name(taskInfo.getTitle())
                .description(taskInfo.getDescription())
                .tags(taskInfo.getTags())
                .build();
        
        return ResponseEntity.ok(response);
    }

    /**
     * Sends the update, then fetches the task again so the response shows the tracker's resulting
     * state; this makes two tracker calls, and if the second fails the change stays applied while
     * the caller receives an error.
     */
    @Override
    public ResponseEntity<TaskResponse> gitRepositoryIdTasksTaskIdPut(UUID repositoryId, String taskId, TaskUpdateRequest taskUpdateRequest) {
        log.info("Updating task {} for repository: {}", taskId, repositoryId);
        
        // Получаем конфигурацию трекера для репозитория
        TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryId.toString());
        
        // Получаем клиент для работы с трекером
        TaskTrackerClient client = taskTrackerRegistry.getClient(settings.getTrackerType());
        
        // Обновляем задачу во внешнем трекере
        client.updateTask(settings.getBaseUrl(), settings.getAuthData(), settings.getProjectId(), taskId, taskUpdateRequest);
        
        // Получаем обновленную информацию о задаче
        TaskInfo updatedTaskInfo = client.getTask(settings.getBaseUrl(), settings.getAuthData(), settings.getProjectId(), taskId);
        
        // Преобразуем в ответ API
        TaskResponse response = TaskResponse.builder()
                .id(updatedTaskInfo.getExternalId())
                .name(updatedTaskInfo.getTitle())
                .description(updatedTaskInfo.getDescription())
                .tags(updatedTaskInfo.getTags())
                .build();
        
        return ResponseEntity.ok(response);
    }

    /**
     * Answers 204 on success; only UnsupportedOperationException from the client becomes 400, and
     * every other exception propagates.
     */
    @Override
    public ResponseEntity<Void> gitRepositoryIdTasksTaskIdDelete(UUID repositoryId, String taskId) {
        log.info("Deleting task {} for repository: {}", taskId, repositoryId);
        
        // Получаем конфигурацию трекера для репозитория
        TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryId.toString());
        
        // Получаем клиент для работы с трекером
        TaskTrackerClient client = taskTrackerRegistry.getClient(settings.getTrackerType());
        
        // Удаляем задачу из внешнего трекера
        try {
            // Only the tracker is touched here; no local record or page link is removed.
            client.deleteTask(settings.getBaseUrl(), settings.getAuthData(), settings.getProjectId(), taskId);
            return ResponseEntity.noContent().build();
        } catch (UnsupportedOperationException e) {
            // Если удаление не поддерживается конкретным трекером
            log.warn("Task deletion not supported for tracker {}: {}", settings.getTrackerType(), e.getMessage());
            return ResponseEntity.badRequest().build();
        }
    }

    /**
     * Returns the service's list of TaskView with status 200, using a raw ResponseEntity type.
     */
    @Override
    public ResponseEntity gitTasksPagesGet(String relativePath) {
        log.info("Fetching tasks linked to documentation page: {}", relativePath);
        
        // Получаем список связанных задач по пути к странице
        List<TaskView> tasks = taskDocumentationService.getTasksByPagePath(relativePath);
        
        return ResponseEntity.ok(tasks);
    }

    /**
     * The inverse lookup of the previous endpoint: from an external task id to the page paths
     * linked to it.
     */
    @Override
    public ResponseEntity gitPagesTasksGet(String externalTaskId) {
        log.info("Fetching pages for external task: {}", externalTaskId);
        
        // Получаем список связанных страниц по идентификатору внешней задачи  
        List<String> pages = taskDocumentationService.getPagePathsByExternalTaskId(externalTaskId);
        
        return ResponseEntity.ok(pages);
    }

    /**
     * The relative path is passed separately and the whole request is passed alongside it, even
     * though the request already carries that path; answers 200 with no body.
     */
    @Override
    public ResponseEntity<Void> gitPagesTasksPost(GitPagesTasksPostRequest gitPagesTasksPostRequest) {
        log.info("Linking task {} to documentation page: {}", gitPagesTasksPostRequest.getExternalTaskId(), gitPagesTasksPostRequest.getRelativePath());
        
        // Связываем задачу со страницей
        taskDocumentationService.linkTaskToPageByPath(gitPagesTasksPostRequest.getRelativePath(), gitPagesTasksPostRequest);

        return ResponseEntity.ok().build();
    }

    /**
     * The service takes the path first and the task id second, the reverse of this method's
     * parameter order; answers 204.
     */
    @Override
    public ResponseEntity<Void> gitPagesTasksDelete(String taskId, String relativePath) {
        log.info("Unlinking task {} from documentation page: {}", taskId, relativePath);
        
        // Отвязываем задачу от страницы
        taskDocumentationService.unlinkTaskFromPageByPath(relativePath, taskId);

        return ResponseEntity.noContent().build();
    }
}
