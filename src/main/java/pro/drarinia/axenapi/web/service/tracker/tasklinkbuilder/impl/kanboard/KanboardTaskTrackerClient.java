/*
 * Talks to a Kanboard server over its JSON-RPC endpoint to read, create, update and delete tasks
 * and to list active projects, fulfilling the TaskTrackerClient contract. Each public method takes
 * username and apiToken from the authData map and rejects the call if either is missing. It then
 * hands off to a private helper that builds a JSON-RPC 2.0 envelope, posts it with HTTP Basic auth
 * to the base URL plus /jsonrpc.php through the shared RestTemplate, and turns error codes in the
 * reply into application exceptions. Tags use their own requests, issued after the main task call,
 * and failures there are logged rather than thrown. No per-call data is kept on the instance.
 */
package pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.impl.kanboard;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import pro.drarinia.axenapi.web.dto.KanboardProject;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.TaskInfo;
import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.model.ProjectInfo;
import pro.drarinia.axenapi.web.model.TaskCreateRequest;
import pro.drarinia.axenapi.web.model.TaskUpdateRequest;
import pro.drarinia.axenapi.web.service.tracker.TaskTrackerClient;

/**
 * Lombok generates the log field and a constructor taking both final fields, which Spring uses to
 * inject them when it creates this component.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class KanboardTaskTrackerClient implements TaskTrackerClient {

    /**
     * Shared by every JSON-RPC call; each call builds its own headers and body, so requests do not
     * affect one another through this field.
     */
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;

    @Override
    public TrackerType getSupportedType() {
        // Reports the tracker type this client serves.
        return TrackerType.KANBOARD;
    }

    @Override
    public TaskInfo getTask(String baseUrl, Map<String, String> authData, String externalProjectId,
                            String externalTaskId) {
        String username = authData.get("username");
        String apiToken = authData.get("apiToken");

        // Only null is rejected here; an empty string passes, and getTaskFromApi sends it as it
        // is.
        if (username == null || apiToken == null) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_KANBOARD_AUTH_MISSING);
        }

        Integer taskId;
        try {
            // Kanboard task ids are integers; a value such as "abc", or one beyond Integer range,
            // becomes a BadRequestException instead of a NumberFormatException.
            taskId = Integer.valueOf(externalTaskId);
        } catch (NumberFormatException e) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_KANBOARD_TASK_ID_INVALID);
        }

        Map<String, Object> rawTask = getTaskFromApi(baseUrl, username, apiToken, taskId);
        // getOrDefault falls back only when the key is absent, so a key present with a JSON null
        // yields null rather than "", "" or "Unknown".
        String title = (String) rawTask.getOrDefault("title", "");
        String description = (String) rawTask.getOrDefault("description", "");
        String status = (String) rawTask.getOrDefault("column_title", "Unknown");
        // owner_id is converted with String.valueOf, so a numeric 5 becomes "5"; a missing or null
        // owner leaves assigneeId null.
        String assigneeId = rawTask.get("owner_id") != null ? String.valueOf(rawTask.get("owner_id")) : null;

        // Получаем теги отдельным запросом
        List<String> tags = getTaskTags(baseUrl, username, apiToken, externalTaskId);

        // externalId echoes the caller's string rather than the parsed integer, so "007" is
        // fetched as task 7 but returned as "007".
        return TaskInfo.builder()
                .externalId(externalTaskId)
                .title(title)
                .description(description)
                .status(status)
                .assigneeId(assigneeId)
                .tags(tags)
                .build();
    }

    @Override
    public String createTask(String baseUrl, Map<String, String> authData, String externalProjectId,
                             TaskCreateRequest request) {
        String username = authData.get("username");
        String apiToken = authData.get("apiToken");

        // Only null is rejected here; blank values are caught later, when createTaskInApi trims
        // them and tests for emptiness.
        if (username == null || apiToken == null) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_KANBOARD_AUTH_MISSING);
        }

        // Tags are sent twice: joined into category_name in the create call, then as real tags
        // through setTaskTags. Tagging needs the new id, so it can only run after creation.
        Integer taskId = createTaskInApi(baseUrl, username, apiToken, externalProjectId,
                request.getName(), request.getDescription(), request.getTags());
        // Устанавливаем теги, если они указаны
        if (request.getTags() != null && !request.getTags().isEmpty()) {
            setTaskTags(baseUrl, username, apiToken, externalProjectId, taskId.toString(), request.getTags());
        }
        // setTaskTags swallows its own failures, so the new id is returned even when tagging did
        // not succeed.
        return String.valueOf(taskId);
    }

    @Override
    public void updateTask(String baseUrl, Map<String, String> authData, String externalProjectId,
                           String externalTaskId, TaskUpdateRequest request) {
        String username = authData.get("username");
        String apiToken = authData.get("apiToken");

        if (username == null || apiToken == null) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_KANBOARD_AUTH_MISSING);
        }

        Integer taskId;
        try {
            taskId = Integer.valueOf(externalTaskId);
        } catch (NumberFormatException e) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_KANBOARD_TASK_ID_INVALID);
        }

        // Fields left null in the request are not sent, so a partial update touches only what the
        // caller supplied.
        boolean success = updateTaskInApi(baseUrl, username, apiToken, taskId,
                request.getName(), request.getDescription(), request.getTags());

        // Устанавливаем теги, если они указаны
        if (request.getTags() != null) {
            // Unlike createTask, an empty but non-null list still calls setTaskTags, which sends
            // an empty tag array; only null leaves the tags alone.
            setTaskTags(baseUrl, username, apiToken, externalProjectId, externalTaskId, request.getTags());
        }

        // The success check comes after tagging, so tags are written even when the update reported
        // false. False here means Kanboard answered without an error but did not return true.
        if (!success) {
            throw new RuntimeException(String.valueOf(AppCodeMessageKey.ERROR_KANBOARD_TASK_UPDATE_FAILED));
        }
    }

    @Override
    public void deleteTask(String baseUrl, Map<String, String> authData, String externalProjectId,
                           String externalTaskId) {
        String username = authData.get("username");
        String apiToken = authData.get("apiToken");

        if (username == null || apiToken == null) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_KANBOARD_AUTH_MISSING);
        }

        Integer taskId;
        try {
            taskId = Integer.valueOf(externalTaskId);
        } catch (NumberFormatException e) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_KANBOARD_TASK_ID_INVALID);
        }

        boolean success = deleteTaskInApi(baseUrl, username, apiToken, taskId);
        // deleteTaskInApi throws on error replies itself; a reply whose result is not Boolean true
        // reaches this check and is reported as a delete failure.
        if (!success) {
            throw new RuntimeException(AppCodeMessageKey.ERROR_KANBOARD_TASK_DELETE_FAILED.getMessageKey());
        }
    }

    @Override
    public List<ProjectInfo> getAllProjects(String baseUrl, Map<String, String> authData) {
        String username = authData.get("username");
        String apiToken = authData.get("apiToken");
        // Blank values pass this null check but are rejected by fetchAllProjectsFromApi after
        // trimming.
        if (username == null || apiToken == null) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_KANBOARD_AUTH_MISSING);
        }

        // Inactive projects have already been dropped, so every entry mapped here is an active
        // project.
        List<KanboardProject> kanboardProjects = fetchAllProjectsFromApi(baseUrl, username, apiToken);

        // The identifier becomes ProjectInfo.key and may be null when the project has none; id is
        // the project id passed through String.valueOf.
        return kanboardProjects.stream()
                .map(p -> ProjectInfo.builder()
                        .id(p.getId())
                        .name(p.getName())
                        .key(p.getIdentifier()) // identifier → key
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Получает все активные проекты из Kanboard через API.
     * @param baseUrl базовый URL Kanboard
     * @param username имя пользователя
     * @param apiToken API-токен
     * @return список проектов
     */
    private List<KanboardProject> fetchAllProjectsFromApi(String baseUrl, String username, String apiToken) {
        log.info("Getting all projects from Kanboard: {}", baseUrl);

        // Trimming before the emptiness test makes values that are only spaces count as missing,
        // and it strips stray spaces around a pasted URL or token before the request is built.
        String cleanBaseUrl = (baseUrl != null) ? baseUrl.trim() : "";
        String cleanUsername = (username != null) ? username.trim() : "";
        String cleanApiToken = (apiToken != null) ? apiToken.trim() : "";

        if (cleanBaseUrl.isEmpty() || cleanUsername.isEmpty() || cleanApiToken.isEmpty()) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_KANBOARD_AUTH_MISSING);
        }

        try {
            // Uses a fixed request id of 1, since each HTTP request carries only one call;
            // getAllProjects takes no arguments, so params is an empty array.
            Map<String, Object> jsonRpcRequest = new HashMap<>();
            jsonRpcRequest.put("jsonrpc", "2.0");
            jsonRpcRequest.put("method", "getAllProjects");
            jsonRpcRequest.put("id", 1);
            jsonRpcRequest.put("params", new Object[0]);

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // The API token is sent as the Basic auth password.
            headers.setBasicAuth(cleanUsername, cleanApiToken);

            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(jsonRpcRequest, headers);
            // The path is appended as written, so a base URL ending in '/' produces
            // '//jsonrpc.php'.
            String url = cleanBaseUrl + "/jsonrpc.php";

            log.debug("Fetching projects from URL: {}", url);
            // The reply is read as a generic Map, so nested JSON objects and arrays come back as
            // maps and lists, which the unchecked casts below rely on.
            ResponseEntity<Map> response = restTemplate.postForEntity(url, entity, Map.class);
            Map<String, Object> body = response.getBody();

            // A missing body is treated as a failure, not as an empty project list.
            if (body == null) {
                log.error("Empty response from Kanboard API");
                throw new IllegalStateException(AppCodeMessageKey.ERROR_KANBOARD_EMPTY_RESPONSE.getMessageKey());
            }

            // An error object is checked before the result; its code goes only to the log, and its
            // message is put into the exception text.
            if (body.containsKey("error")) {
                Map<String, Object> error = (Map<String, Object>) body.get("error");
                String errorMessage = (String) error.get("message");
                int errorCode = (Integer) error.get("code");
                log.error("Kanboard API error while fetching projects - code: {}, message: {}", errorCode, errorMessage);
                throw new RuntimeException("Error fetching projects: " + errorMessage);
            }

            List<Map<String, Object>> projects = (List<Map<String, Object>>) body.get("result");
            // A null result, unlike an error, is read as having no projects and yields an empty
            // list.
            if (projects == null) {
                log.warn("No projects found in Kanboard (result is null)");
                return Collections.emptyList();
            }

            log.info("Found {} project(s) in Kanboard", projects.size());

            // Фильтруем только активные проекты (is_active = "1")
            return projects.stream()
                    .filter(p -> "1".equals(String.valueOf(p.get("is_active"))))
                    .map(p -> KanboardProject.builder()
                            .id(String.valueOf(p.get("id")))
                            .name(String.valueOf(p.get("name")))
                            .identifier(p.get("identifier") != null ? String.valueOf(p.get("identifier")) : null)
                            .description(p.get("description") != null ? String.valueOf(p.get("description")) : null)
                            .build())
                    .collect(Collectors.toList());

        } catch (Exception e) {
            // Every exception from inside the try, including the two thrown above, is wrapped
            // again here. An API error "X" therefore surfaces as "Failed to get projects from
            // Kanboard: Error fetching projects: X".
            log.error("Unexpected error while fetching projects from Kanboard", e);
            throw new RuntimeException("Failed to get projects from Kanboard: " + e.getMessage(), e);
        }
    }

    /**
     * Получает данные задачи из Kanboard через JSON-RPC API.
     *
     * @param baseUrl базовый URL Kanboard
     * @param username имя пользователя API
     * @param apiToken API-токен
     * @param taskId ID задачи
     * @return сырые данные задачи в виде Map
     */
    private Map<String, Object> getTaskFromApi(String baseUrl, String username, String apiToken, Integer taskId) {
        // This helper has no try block, so RestTemplate transport and HTTP-status exceptions reach
        // the caller unwrapped.
        log.info("Getting task {} from Kanboard: {}", taskId, baseUrl);
        Map<String, Object> jsonRpcRequest = new HashMap<>();
        jsonRpcRequest.put("jsonrpc", "2.0");
        jsonRpcRequest.put("method", "getTask");
        jsonRpcRequest.put("id", 1);
        Map<String, Object> params = new HashMap<>();
        // getTask takes a named task_id parameter, so params is an object here, not an array.
        params.put("task_id", taskId);
        jsonRpcRequest.put("params", params);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Credentials are used untrimmed, while the base URL is trimmed; getTask has already
        // rejected null credentials.
        headers.setBasicAuth(username, apiToken);
        String url = baseUrl.trim() + "/jsonrpc.php";
        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(jsonRpcRequest, headers);

        ResponseEntity<Map> response = restTemplate.postForEntity(url, entity, Map.class);
        Map<String, Object> body = response.getBody();

        if (body == null) {
            log.error("Empty response from Kanboard API for task {}", taskId);
            throw new IllegalStateException(AppCodeMessageKey.ERROR_KANBOARD_EMPTY_RESPONSE.getMessageKey());
        }

        if (body.containsKey("error")) {
            Map<String, Object> error = (Map<String, Object>) body.get("error");
            int errorCode = (Integer) error.get("code");
            // Code 1013 becomes NotFoundException; any other code becomes a RuntimeException
            // carrying Kanboard's message.
            if (errorCode == 1013) {
                throw new NotFoundException(AppCodeMessageKey.ERROR_KANBOARD_TASK_NOT_FOUND);
            }
            throw new RuntimeException("Kanboard API error: " + error.get("message"));
        }

        Map<String, Object> task = (Map<String, Object>) body.get("result");
        // A null result and an empty map both count as a missing task, so a normal return always
        // holds a non-empty map.
        if (task == null || task.isEmpty()) {
            throw new NotFoundException(AppCodeMessageKey.ERROR_KANBOARD_TASK_NOT_FOUND);
        }

        return task;
    }

    /**
     * Создаёт новую задачу в Kanboard через JSON-RPC API.
     * @param baseUrl       Базовый URL Kanboard
     * @param username      Имя пользователя
     * @param apiToken      API-токен
     * @param projectId     ID проекта (числовая строка)
     * @param title         Название задачи
     * @param description   Описание задачи
     * @param tags          Список тегов для задачи
     * @return ID созданной задачи
     * @throws BadRequestException если projectId не является числом
     */
    private Integer createTaskInApi(String baseUrl, String username, String apiToken,
                                    String projectId, String title, String description, List<String> tags) {
        log.info("=== Kanboard createTaskInApi called ===");
        log.info("Raw Base URL: '{}'", baseUrl);
        log.info("Username: '{}'", username);
        // This method logs the token's length but not its value; a null token is logged as NULL.
        log.info("API Token length (raw): {}", apiToken != null ? apiToken.length() : "NULL");

        // Trimmed copies are used for the emptiness test and for the request, so spaces made only
        // of whitespace count as missing.
        String cleanBaseUrl = (baseUrl != null) ? baseUrl.trim() : "";
        String cleanApiToken = (apiToken != null) ? apiToken.trim() : "";
        String cleanUsername = (username != null) ? username.trim() : "";

        if (cleanBaseUrl.isEmpty() || cleanApiToken.isEmpty() || cleanUsername.isEmpty()) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_KANBOARD_AUTH_MISSING);
        }

        // matches requires the whole string to be digits, so "12" passes but "", "-1", " 12" and
        // "12a" fail; the check runs on the untrimmed value.
        if (!projectId.matches("\\d+")) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_KANBOARD_PROJECT_ID_INVALID);
        }
        Integer projectIdInt = Integer.parseInt(projectId);

        Map<String, Object> jsonRpcRequest = new HashMap<>();
        jsonRpcRequest.put("jsonrpc", "2.0");
        jsonRpcRequest.put("method", "createTask");
        jsonRpcRequest.put("id", 1);

        Map<String, Object> params = new HashMap<>();
        params.put("title", title);
        params.put("project_id", projectIdInt);
        // Blank descriptions are left out of the request entirely; others are sent trimmed.
        if (description != null && !description.trim().isEmpty()) {
            params.put("description", description.trim());
        }
        if (tags != null && !tags.isEmpty()) {
            // The tag list is flattened into one category name, for example ["bug", "ui"] becomes
            // "bug, ui".
            String category = String.join(", ", tags);
            params.put("category_name", category);
        }
        jsonRpcRequest.put("params", params);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBasicAuth(cleanUsername, cleanApiToken);

        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(jsonRpcRequest, headers);
        String url = cleanBaseUrl + "/jsonrpc.php";
        log.info("Final Kanboard API URL: '{}'", url);

        try {
            ResponseEntity<Map> response = restTemplate.postForEntity(url, entity, Map.class);
            Map<String, Object> body = response.getBody();
            if (body == null) {
                log.error("Empty response from Kanboard API when creating task");
                throw new IllegalStateException(AppCodeMessageKey.ERROR_KANBOARD_EMPTY_RESPONSE.getMessageKey());
            }

            if (body.containsKey("error")) {
                Map<String, Object> error = (Map<String, Object>) body.get("error");
                int errorCode = (Integer) error.get("code");
                String errorMessage = (String) error.get("message");
                log.warn("Kanboard API error (code={}): {}", errorCode, errorMessage);
                // Codes 1012 and 1007 get their own application exceptions; any other code becomes
                // a RuntimeException with Kanboard's message.
                if (errorCode == 1012) {
                    throw new NotFoundException(AppCodeMessageKey.ERROR_KANBOARD_PROJECT_NOT_FOUND);
                }
                if (errorCode == 1007) {
                    throw new BadRequestException(AppCodeMessageKey.ERROR_KANBOARD_TASK_TITLE_INVALID);
                }
                throw new RuntimeException("Kanboard API error: " + errorMessage);
            }

            Object result = body.get("result");
            // The new id may arrive as a JSON number or as a numeric string, and both become an
            // Integer. Anything else, such as false or null, is an unexpected reply.
            if (result instanceof Integer) {
                return (Integer) result;
            } else if (result instanceof String) {
                return Integer.parseInt((String) result);
            } else {
                log.error("Unexpected result type: {}", result);
                throw new IllegalStateException(AppCodeMessageKey.ERROR_KANBOARD_TASK_CREATE_UNEXPECTED_RESULT.getMessageKey());
            }
        } catch (NotFoundException | BadRequestException e) {
            throw e;
        } catch (Exception e) {
            log.error("Failed to create task in Kanboard", e);
            throw new RuntimeException("Failed to create task in Kanboard: " + e.getMessage(), e);
        }
    }

    /**
     * Builds a partial update. Title and description are sent only when non-null, and a non-null
     * tag list becomes category_name, with an empty list sent as "". The base URL and credentials
     * are trimmed without null checks, so callers must pass non-null values.
     */
    private boolean updateTaskInApi(String baseUrl, String username, String apiToken, Integer taskId,
                                    String title, String description, List<String> tags) {
        String cleanBaseUrl = baseUrl.trim();
        String cleanUsername = username.trim();
        String cleanApiToken = apiToken.trim();
        String url = cleanBaseUrl + "/jsonrpc.php";

        Map<String, Object> params = new HashMap<>();
        // The task is named by the key id here, while the getTask and removeTask calls use
        // task_id.
        params.put("id", taskId);
        if (title != null) params.put("title", title);
        if (description != null) params.put("description", description);
        if (tags != null) {
            String category = tags.isEmpty() ? "" : String.join(", ", tags);
            params.put("category_name", category);
        }

        Map<String, Object> request = new HashMap<>();
        request.put("jsonrpc", "2.0");
        request.put("method", "updateTask");
        request.put("id", 1);
        request.put("params", params);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBasicAuth(cleanUsername, cleanApiToken);
        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(request, headers);

        try {
            ResponseEntity<Map> response = restTemplate.postForEntity(url, entity, Map.class);
            Map<String, Object> body = response.getBody();
            if (body == null) {
                throw new IllegalStateException(AppCodeMessageKey.ERROR_KANBOARD_EMPTY_RESPONSE.getMessageKey());
            }
            if (body.containsKey("error")) {
                Map<String, Object> error = (Map<String, Object>) body.get("error");
                int errorCode = (Integer) error.get("code");
                // 1013 becomes NotFoundException; any other error code becomes
                // BadRequestException, and Kanboard's message goes only to the log.
                if (errorCode == 1013) {
                    throw new NotFoundException(AppCodeMessageKey.ERROR_KANBOARD_TASK_NOT_FOUND);
                }
                log.warn("Kanboard update error: {}", error.get("message"));
                throw new BadRequestException(AppCodeMessageKey.ERROR_TASK_UPDATE_FAILED);
            }
            // The method returns true only for a Boolean true result; false, null or any other
            // type yields false, which updateTask turns into an exception.
            return body.get("result") instanceof Boolean && (Boolean) body.get("result");
        } catch (NotFoundException | BadRequestException e) {
            throw e;
        } catch (Exception e) {
            log.error("Failed to update task in Kanboard", e);
            throw new RuntimeException(AppCodeMessageKey.ERROR_TASK_UPDATE_FAILED.getMessageKey(), e);
        }
    }

    /**
     * Follows the same request pattern as updateTaskInApi, calling removeTask with a task_id
     * parameter; it returns true only when the result is Boolean true.
     */
    private boolean deleteTaskInApi(String baseUrl, String username, String apiToken, Integer taskId) {
        String cleanBaseUrl = baseUrl.trim();
        String cleanUsername = username.trim();
        String cleanApiToken = apiToken.trim();
        String url = cleanBaseUrl + "/jsonrpc.php";

        Map<String, Object> params = new HashMap<>();
        params.put("task_id", taskId);

        Map<String, Object> request = new HashMap<>();
        request.put("jsonrpc", "2.0");
        request.put("method", "removeTask");
        request.put("id", 1);
        request.put("params", params);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBasicAuth(cleanUsername, cleanApiToken);
        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(request, headers);

        try {
            ResponseEntity<Map> response = restTemplate.postForEntity(url, entity, Map.class);
            Map<String, Object> body = response.getBody();
            if (body == null) {
                throw new IllegalStateException(AppCodeMessageKey.ERROR_KANBOARD_EMPTY_RESPONSE.getMessageKey());
            }
            if (body.containsKey("error")) {
                Map<String, Object> error = (Map<String, Object>) body.get("error");
                int errorCode = (Integer) error.get("code");
                // 1013 becomes NotFoundException; other errors throw a RuntimeException, which the
                // generic catch below wraps once more under the same message key.
                if (errorCode == 1013) {
                    throw new NotFoundException(AppCodeMessageKey.ERROR_KANBOARD_TASK_NOT_FOUND);
                }
                throw new RuntimeException(AppCodeMessageKey.ERROR_KANBOARD_TASK_FETCH_FAILED.getMessageKey());
            }
            return body.get("result") instanceof Boolean && (Boolean) body.get("result");
        } catch (NotFoundException e) {
            throw e;
        } catch (Exception e) {
            log.error("Failed to delete task in Kanboard", e);
            throw new RuntimeException(AppCodeMessageKey.ERROR_KANBOARD_TASK_FETCH_FAILED.getMessageKey(), e);
        }
    }

    /**
     * Устанавливает теги задачи в Kanboard через JSON-RPC API.
     * @param baseUrl URL Kanboard
     * @param username Имя пользователя
     * @param apiToken API-токен
     * @param projectId ID проекта
     * @param taskId ID задачи
     * @param tags Список тегов
     */
    private void setTaskTags(String baseUrl, String username, String apiToken, String projectId,
                             String taskId, List<String> tags) {
        // Every failure path here logs and returns normally, from an unparsable id to an error
        // reply or a transport exception, so callers carry on whether or not tagging worked.
        String cleanBaseUrl = baseUrl.trim();
        String cleanUsername = username.trim();
        String cleanApiToken = apiToken.trim();
        String url = cleanBaseUrl + "/jsonrpc.php";

        Map<String, Object> jsonRpcRequest = new HashMap<>();
        jsonRpcRequest.put("jsonrpc", "2.0");
        jsonRpcRequest.put("method", "setTaskTags");
        jsonRpcRequest.put("id", 1);

        Integer taskIdInt;
        try {
            // Both ids are parsed before any request is sent; a non-numeric or out-of-range value
            // ends the call with only a log entry.
            taskIdInt = Integer.valueOf(taskId);
        } catch (NumberFormatException e) {
            log.error("Invalid task ID for setTaskTags: {}", taskId);
            return;
        }

        Integer projectIdInt;
        try {
            projectIdInt = Integer.valueOf(projectId);
        } catch (NumberFormatException e) {
            log.error("Invalid project ID for setTaskTags: {}", projectId);
            return;
        }

        // Параметры передаются массивом: [projectId, taskId, tags]
        List<Object> params = new ArrayList<>();
        params.add(projectIdInt);
        params.add(taskIdInt);
        // The tag list is serialized as a JSON array of strings, so an empty list sends an empty
        // array.
        params.add(tags);

        jsonRpcRequest.put("params", params);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBasicAuth(cleanUsername, cleanApiToken);

        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(jsonRpcRequest, headers);

        try {
            ResponseEntity<Map> response = restTemplate.postForEntity(url, entity, Map.class);
            Map<String, Object> body = response.getBody();

            if (body == null) {
                log.error("Empty response when setting tags for task '{}' in Kanboard", taskId);
                return;
            }

            // An error reply is logged with the whole error object and otherwise ignored.
            if (body.containsKey("error")) {
                log.warn("Error setting tags for task '{}' in Kanboard: {}", taskId, body.get("error"));
                return;
            }

            log.debug("Successfully set tags for task '{}' in Kanboard", taskId);

        } catch (Exception e) {
            log.error("Failed to set tags for task '{}' in Kanboard", taskId, e);
            // Не бросаем исключение, чтобы не прерывать основной поток
        }
    }

    /**
     * Получает теги задачи из Kanboard через JSON-RPC API.
     * @param baseUrl URL Kanboard
     * @param username Имя пользователя
     * @param apiToken API-токен
     * @param taskId ID задачи
     * @return Список тегов
     */
    private List<String> getTaskTags(String baseUrl, String username, String apiToken, String taskId) {
        // Every failure path returns a fresh empty list instead of throwing, so a tag lookup
        // problem cannot make getTask fail.
        String cleanBaseUrl = baseUrl.trim();
        String cleanUsername = username.trim();
        String cleanApiToken = apiToken.trim();
        String url = cleanBaseUrl + "/jsonrpc.php";

        Map<String, Object> jsonRpcRequest = new HashMap<>();
        jsonRpcRequest.put("jsonrpc", "2.0");
        jsonRpcRequest.put("method", "getTaskTags");
        jsonRpcRequest.put("id", 1);

        Integer taskIdInt;
        try {
            taskIdInt = Integer.valueOf(taskId);
        } catch (NumberFormatException e) {
            log.error("Invalid task ID for getTaskTags: {}", taskId);
            return new ArrayList<>();
        }

        List<Object> params = new ArrayList<>();
        // getTaskTags takes the task id as its only positional parameter.
        params.add(taskIdInt);

        jsonRpcRequest.put("params", params);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBasicAuth(cleanUsername, cleanApiToken);

        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(jsonRpcRequest, headers);

        try {
            ResponseEntity<Map> response = restTemplate.postForEntity(url, entity, Map.class);
            Map<String, Object> body = response.getBody();

            if (body == null) {
                log.error("Empty response when getting tags for task '{}' from Kanboard", taskId);
                return new ArrayList<>();
            }

            if (body.containsKey("error")) {
                log.warn("Error getting tags for task '{}' from Kanboard: {}", taskId, body.get("error"));
                return new ArrayList<>();
            }

            // result — map, названия тегов находятся в значениях
            Map<String, Object> result = (Map<String, Object>) body.get("result");

            // If result is not a JSON object, the cast above throws ClassCastException, and the
            // catch below turns that into an empty list.
            if (result == null) {
                log.debug("No tags found for task '{}' in Kanboard", taskId);
                return new ArrayList<>();
            }

            // Извлекаем значения тегов (названия)
            List<String> tags = new ArrayList<>();
            // Only the map values are kept, and only when they are strings, so keys are dropped
            // and non-string values are skipped; order follows the map's iteration order.
            for (Object value : result.values()) {
                if (value instanceof String) {
                    tags.add((String) value);
                }
            }

            log.debug("Successfully retrieved tags for task '{}' from Kanboard: {}", taskId, tags);
            return tags;

        } catch (Exception e) {
            log.error("Failed to get tags for task '{}' from Kanboard", taskId, e);
            return new ArrayList<>();
        }
    }
}
