/*
 * Connects the application's task-tracker interface to Yandex Tracker's v3 REST API, turning task
 * reads, creation, updates and queue listing into HTTP calls made through the injected
 * RestTemplate. Every public operation except deleteTask first calls createHeaders, which probes
 * the current token with a light request and drops an IAM token that the server rejects. When no
 * token is left and both a federation id and a repository id are known, it runs the yc
 * command-line tool to obtain a new IAM token. Each yc run gets a fresh temporary config, a home
 * folder under the program's own yc directory, and a 60-second limit. The caller's authData map is
 * shared state: it is read for credentials, changed in place when tokens change, and saved through
 * TrackerSettingsService.
 */
package pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.impl.yandexTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.TaskInfo;
import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.model.ProjectInfo;
import pro.drarinia.axenapi.web.model.TaskCreateRequest;
import pro.drarinia.axenapi.web.model.TaskUpdateRequest;
import pro.drarinia.axenapi.web.service.tracker.TaskTrackerClient;
import pro.drarinia.axenapi.web.service.tracker.TrackerSettingsService;

@Slf4j
@Component
@RequiredArgsConstructor
public class YandexTrackerTaskTrackerClient implements TaskTrackerClient {

    /**
     * Shared HTTP client for every Tracker and IAM call; 4xx replies reach the catch blocks below
     * as HttpClientErrorException.
     */
    private final RestTemplate restTemplate;
    /**
     * Saves a repository's authData after a new IAM token or organization id is put into it, so
     * later requests start from the stored values.
     */
    private final TrackerSettingsService trackerSettingsService;

    /**
     * Every yc run treats this folder as its home, and the executable is expected in its bin
     * subfolder; both paths are fixed at class load from user.home.
     */
    private static final String YC_DEFAULT_DIR = System.getProperty("user.home") + File.separator + "yandex-cloud";
    private static final String YC_BIN_DIR = YC_DEFAULT_DIR + File.separator + "bin";
    /**
     * Chosen once at class load: on Windows the binary carries the .exe suffix, elsewhere it has
     * no suffix.
     */
    private static final String YC_EXECUTABLE =
            isWindows() ? YC_BIN_DIR + File.separator + "yc.exe" :
                    YC_BIN_DIR + File.separator + "yc";

    @Override
    public TrackerType getSupportedType() {
        return TrackerType.YANDEX_TRACKER;
    }

    /**
     * Проверяет валидность токена, выполняя легкий запрос к API.
     *
     * @param baseUrl Базовый URL трекера.
     * @param token   Токен для проверки.
     * @param orgId   ID организации.
     * @return true, если токен валиден, иначе false.
     */
    private boolean isTokenValid(String baseUrl, String token, String orgId) {
        // A missing token is reported invalid without any network call.
        if (token == null || token.isBlank()) {
            return false;
        }
        // Without orgId the probe cannot be scoped, so the token is assumed good; createHeaders
        // then rejects the missing orgId on its own.
        if (orgId == null || orgId.isBlank()) {
            log.warn("Cannot validate token because orgId is missing. Assuming it's valid to proceed.");
            return true; // Не можем проверить, пропускаем
        }

        String url = baseUrl + "/v3/myself";
        log.info("Validating Yandex Tracker token...");

        HttpHeaders headers = new HttpHeaders();
        // Tokens starting with either listed prefix are sent with the OAuth scheme and all others
        // as Bearer; for example, a token beginning "OAUTH" gives the header value "OAuth
        // OAUTH...".
        if (token.startsWith("AQAAAAA") || token.startsWith("OAUTH")) {
            headers.set(HttpHeaders.AUTHORIZATION, "OAuth " + token);
        } else {
            headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        }
        headers.set("X-Org-ID", orgId);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        HttpEntity<Void> entity = new HttpEntity<>(headers);

        try {
            // Only whether the call succeeds matters here; the response body is thrown away.
            restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
            log.info("Token is valid.");
            return true;
        } catch (HttpClientErrorException e) {
            // Only 401 and 403 mark the token as bad. Any other 4xx, such as 404 or 429, and any
            // non-HTTP failure, including timeouts and 5xx replies, return true so that the real
            // request runs and reports its own error.
            if (e.getStatusCode() == HttpStatus.UNAUTHORIZED || e.getStatusCode() == HttpStatus.FORBIDDEN) {
                log.warn("Token validation failed (HTTP {}). The token is invalid or expired.", e.getStatusCode());
                return false;
            }
            log.warn("HTTP error during token validation: {}. Assuming token is valid to let the main request proceed.", e.getMessage());
            return true;
        } catch (Exception e) {
            log.error("A non-HTTP error occurred during token validation. Assuming token is valid to let the main request proceed.", e);
            return true;
        }
    }

    /**
     * Returns JSON request headers carrying the best available token, and may change authData
     * along the way: a rejected IAM token is removed, and getAutoTokenUsingYC may add a new one.
     * It throws BadRequestException when, after that, there is still no token or no orgId.
     */
    private HttpHeaders createHeaders(String baseUrl, Map<String, String> authData) {
        String oauthToken = authData.get("oauthToken");
        String iamToken = authData.get("iamToken");
        String orgId = authData.get("orgId");
        String federationId = authData.get("federationId");
        String repositoryId = authData.get("repositoryId");

        // --- Проверка актуальности токена ---
        String token = (iamToken != null && !iamToken.isBlank()) ? iamToken : oauthToken;
        // The IAM token is checked in preference to the OAuth token. Only a rejected IAM token is
        // cleared; a rejected OAuth token stays and is still used below.
        if (!isTokenValid(baseUrl, token, orgId) && iamToken != null && !iamToken.isBlank()) {
            // Если текущий IAM токен не валиден, удаляем его, чтобы инициировать обновление
            log.warn("Existing IAM token is invalid or expired. Clearing it to trigger refresh.");
            iamToken = null;
            authData.remove("iamToken");
        }

        // Попытка получить токен автоматически, только если ни одного токена нет
        if ((iamToken == null || iamToken.isBlank()) && (oauthToken == null || oauthToken.isBlank())) {
            // Auto-retrieval runs only when both tokens are absent, so a stored OAuth token blocks
            // it even after an IAM token has been cleared.
            if (federationId != null && !federationId.isBlank()) {
                if (repositoryId != null && !repositoryId.isBlank()) {
                    log.info("Attempting to retrieve new IAM token automatically using federationId.");
                    // Этот метод сам обновит authData, включая токен
                    getAutoTokenUsingYC(repositoryId, authData);
                    // Read back because getAutoTokenUsingYC writes into this same map; the value
                    // stays null if retrieval failed.
                    iamToken = authData.get("iamToken"); // Перезаписываем из обновленного authData
                } else {
                    log.warn("Cannot automatically retrieve token: repositoryId is missing.");
                }
            }
        }

        // Пересобираем заголовки с актуальным токеном
        token = (iamToken != null && !iamToken.isBlank()) ? iamToken : oauthToken;

        if (token == null || token.isBlank()) {
            log.error("Authentication failed: A valid token (oauthToken or iamToken) is required and could not be obtained.");
            throw new BadRequestException(AppCodeMessageKey.ERROR_YANDEX_TRACKER_AUTH_MISSING);
        }
        // orgId is never fetched in this path, so it must already be in authData.
        if (orgId == null || orgId.isBlank()) {
            log.error("Authentication failed: orgId is missing and must be provided by the user.");
            throw new BadRequestException(AppCodeMessageKey.ERROR_YANDEX_TRACKER_AUTH_MISSING);
        }

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));

        // The scheme follows which token won: an IAM token goes as Bearer and an OAuth token as
        // OAuth, whatever its prefix.
        if (iamToken != null && !iamToken.isBlank()) {
            headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + iamToken);
        } else {
            headers.set(HttpHeaders.AUTHORIZATION, "OAuth " + oauthToken);
        }
        headers.set("X-Cloud-Org-Id", orgId);

        return headers;
    }
    /**
     * Fetches one issue by its key and maps the JSON fields into TaskInfo, filling defaults for
     * missing values.
     */
    @Override
    public TaskInfo getTask(String baseUrl, Map<String, String> authData, String externalProjectId, String externalTaskId) {
        log.info("Fetching task {} from Yandex Tracker", externalTaskId);
        String url = baseUrl + "/v3/issues/" + externalTaskId;
        // Built before the try block, so a BadRequestException from createHeaders reaches the
        // caller as is rather than wrapped in a RuntimeException.
        HttpHeaders headers = createHeaders(baseUrl, authData);
        HttpEntity<Void> entity = new HttpEntity<>(headers);

        try {
            // With a raw Map as the target type, JSON objects come back as nested maps and arrays
            // as lists, which the casts below depend on.
            ResponseEntity<Map> response = restTemplate.exchange(url, HttpMethod.GET, entity, Map.class);
            Map<String, Object> issue = response.getBody();

            if (issue == null) {
                throw new NotFoundException(AppCodeMessageKey.ERROR_YANDEX_TRACKER_TASK_NOT_FOUND);
            }

            String key = (String) issue.get("key");
            String summary = (String) issue.get("summary");
            String description = (String) issue.get("description");
            // Either a missing status object or a missing display field gives "Unknown", because
            // Optional.map turns a null result into an empty Optional.
            String status = Optional.ofNullable((Map<String, ?>) issue.get("status"))
                    .map(s -> (String) s.get("display"))
                    .orElse("Unknown");
            // The assignee's id, or null when there is no assignee object or it has no id.
            String assigneeId = Optional.ofNullable((Map<String, ?>) issue.get("assignee"))
                    .map(a -> (String) a.get("id"))
                    .orElse(null);
            // Each tag is turned into a string with toString, and an absent tags field yields an
            // empty mutable list.
            List<String> tags = Optional.ofNullable((List<?>) issue.get("tags"))
                    .map(tagList -> tagList.stream().map(Object::toString).collect(Collectors.toList()))
                    .orElse(new ArrayList<>());

            // If the reply lacks a key, the id that was asked for is used; a missing summary or
            // description becomes an empty string.
            return TaskInfo.builder()
                    .externalId(key != null ? key : externalTaskId)
                    .title(summary != null ? summary : "")
                    .description(description != null ? description : "")
                    .status(status)
                    .assigneeId(assigneeId)
                    .tags(tags)
                    .build();

        } catch (Exception e) {
            log.info("Error fetching task {} from Yandex Tracker", externalTaskId, e);
            // A not-found case is recognised by "404" in the exception message, as in
            // RestTemplate's "404 Not Found" errors; every other failure is wrapped in a
            // RuntimeException that keeps the cause.
            if (e.getMessage() != null && e.getMessage().contains("404")) {
                throw new NotFoundException(AppCodeMessageKey.ERROR_YANDEX_TRACKER_TASK_NOT_FOUND);
            }
            throw new RuntimeException("Failed to fetch task from Yandex Tracker", e);
        }
    }

    /**
     * Posts a new issue of type task into the chosen queue and returns the key Tracker assigns to
     * it.
     */
    @Override
    public String createTask(String baseUrl, Map<String, String> authData, String externalProjectId, TaskCreateRequest request) {
        log.info("Creating task in Yandex Tracker queue: {}", externalProjectId);
        String url = baseUrl + "/v3/issues";
        HttpHeaders headers = createHeaders(baseUrl, authData);

        Map<String, Object> payload = new HashMap<>();

        // Используем projectKey из authData, если доступен, иначе externalProjectId
        String queueKey = authData.get("projectKey");
        // Only a null projectKey falls back to externalProjectId; a blank projectKey is sent as it
        // is.
        if (queueKey == null) {
            queueKey = externalProjectId;
        }

        payload.put("queue", queueKey);
        payload.put("summary", request.getName());
        payload.put("type", "task");
        payload.put("description", request.getDescription() != null ? request.getDescription() : "");

        // Tags are left out of the payload entirely when the list is null or empty.
        if (request.getTags() != null && !request.getTags().isEmpty()) {
            payload.put("tags", request.getTags());
        }

        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(payload, headers);

        try {
            ResponseEntity<Map> response = restTemplate.postForEntity(url, entity, Map.class);
            Map<String, Object> result = response.getBody();

            // A reply without a key counts as failure. It is thrown inside the try, so the catch
            // below logs it with the other details and wraps it again.
            if (result == null || !result.containsKey("key")) {
                throw new RuntimeException("Invalid response from Yandex Tracker: missing 'key'");
            }

            String key = (String) result.get("key");
            log.info("Task created successfully: {}", key);
            return key;

        } catch (Exception e) {
            // Маскируем токены для логов
            String safeToken = maskToken(authData.get("iamToken"));
            String safeOAuth = maskToken(authData.get("oauthToken"));

            log.error("Failed to create task in Yandex Tracker. Details:\n  URL: {}\n  Queue (externalProjectId): {}\n  IAM Token (masked): {}\n  OAuth Token (masked): {}\n  orgId: {}\n  federationId: {}\n  repositoryId: {}\n  Request summary: {}\n  Request description length: {}\n  Request tags: {}",
                    url, externalProjectId, safeToken, safeOAuth,
                    authData.get("orgId"), authData.get("federationId"), authData.get("repositoryId"),
                    request.getName(), request.getDescription() != null ? request.getDescription().length() : 0,
                    request.getTags());
            log.error("Original exception:", e);

            // Every failure, including the missing-key case, reaches the caller as a
            // RuntimeException with the cause attached.
            throw new RuntimeException("Failed to create task in Yandex Tracker", e);
        }
    }

    /**
     * Keeps the first and last four characters of tokens longer than eight, so "abcdefghij"
     * becomes "abcd***ghij". Tokens of eight or fewer characters become "***", and null becomes
     * "null".
     */
    private String maskToken(String token) {
        if (token == null || token.length() <= 8) {
            return token == null ? "null" : "***";
        }
        return token.substring(0, 4) + "***" + token.substring(token.length() - 4);
    }

    /**
     * Sends a PATCH with only the fields that are non-null. Empty strings and an empty tag list
     * are still sent, so they can clear values on the issue.
     */
    @Override
    public void updateTask(String baseUrl, Map<String, String> authData, String externalProjectId, String externalTaskId, TaskUpdateRequest request) {
        log.info("Updating task {} in Yandex Tracker", externalTaskId);
        String url = baseUrl + "/v3/issues/" + externalTaskId;
        // Runs before the empty-payload check, so even an update with nothing to change still
        // checks the token and may refresh it.
        HttpHeaders headers = createHeaders(baseUrl, authData);

        Map<String, Object> payload = new HashMap<>();
        if (request.getName() != null) {
            payload.put("summary", request.getName());
        }
        if (request.getDescription() != null) {
            payload.put("description", request.getDescription());
        }
        if (request.getTags() != null) {
            payload.put("tags", request.getTags());
        }

        // No field was set, so no request is made.
        if (payload.isEmpty()) {
            return; // Нет изменений
        }

        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(payload, headers);

        try {
            restTemplate.exchange(url, HttpMethod.PATCH, entity, Void.class);
            log.info("Task {} updated successfully", externalTaskId);
        } catch (Exception e) {
            log.info("Error updating task {} in Yandex Tracker", externalTaskId, e);
            throw new RuntimeException("Failed to update task in Yandex Tracker", e);
        }
    }

    /**
     * Always throws; callers have to handle UnsupportedOperationException.
     */
    @Override
    public void deleteTask(String baseUrl, Map<String, String> authData, String externalProjectId, String externalTaskId) {
        throw new UnsupportedOperationException(
                "Yandex Tracker does not allow task deletion or status changes via API in this organization. " +
                        "Please close the task manually in the web interface."
        );
    }

    /**
     * Lists queues through the search endpoint and copies each queue's id, name and key into
     * ProjectInfo without changing them.
     */
    @Override
    public List<ProjectInfo> getAllProjects(String baseUrl, Map<String, String> authData) {
        log.info("Fetching all queues (projects) from Yandex Tracker");
        String url = baseUrl + "/v3/queues/_search";
        HttpHeaders headers = createHeaders(baseUrl, authData);
        HttpEntity<Void> entity = new HttpEntity<>(headers);

        try {
            ResponseEntity<Map> response = restTemplate.exchange(url, HttpMethod.GET, entity, Map.class);
            Map<String, Object> body = response.getBody();
            // A missing body or a missing queues field gives an empty list rather than an error.
            if (body == null || !body.containsKey("queues")) {
                return Collections.emptyList();
            }

            List<Map<String, Object>> queues = (List<Map<String, Object>>) body.get("queues");
            return queues.stream()
                    .map(q -> ProjectInfo.builder()
                            .id(q.get("id"))
                            .name(q.get("name"))
                            .key(q.get("key"))
                            .build())
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.info("Error fetching queues from Yandex Tracker", e);
            throw new RuntimeException("Failed to fetch projects from Yandex Tracker", e);
        }
    }

    /**
     * Gets an IAM token through yc in these steps: clear earlier CLI state, find or install the
     * binary, run init with the federation id against a temporary config, then run iam
     * create-token and take the last non-blank output line. On success the token is put into
     * authData and saved under repositoryId. The same map is always returned, and failures are
     * only logged, never thrown.
     */
    public Map<String, String> getAutoTokenUsingYC(String repositoryId, Map<String, String> authData) {
        String federationId = authData.get("federationId");
        if (federationId == null || federationId.isBlank()) {
            log.info("Federation ID is required for automatic token retrieval.");
            return authData;
        }
        // Cleared before each attempt, so a login cached by an earlier run is not reused.
        clearYcCliState();
        try {
            String ycPath = ensureYcInstalled();
            if (ycPath == null) {
                return authData;
            }

            // Each call gets its own config file, which the finally block below removes.
            Path tempConfig = createTemporaryYcConfig(federationId);
            try {
                ProcessBuilder initPb = createYcProcessBuilder(tempConfig, ycPath,
                        "init", "--federation-id=" + federationId);
                // One newline is written to init's stdin, so a first prompt gets an empty answer
                // instead of waiting until the 60-second limit runs out.
                boolean initSuccess = executeProcessWithInput(initPb, "\n");

                if (!initSuccess) {
                    log.info("Failed to initialize yc CLI with federation ID: {}", federationId);
                    return authData;
                }

                ProcessBuilder tokenPb = createYcProcessBuilder(tempConfig, ycPath, "iam", "create-token");
                List<String> output = executeProcessWithOutput(tokenPb);
                if (output == null || output.isEmpty()) {
                    log.info("Failed to retrieve token from 'yc iam create-token'");
                    return authData;
                }

                // stderr is merged into stdout, so messages can come before the token; only the
                // last non-blank line is taken.
                String token = extractLastNonEmptyLine(output);
                if (token != null && !token.isBlank()) {
                    log.info("Successfully obtained IAM token (length: {}) for federation: {}",
                            token.length(), federationId);
                    authData.put("iamToken", token);
                    // Persisted so that later requests find the token in the stored settings.
                    trackerSettingsService.updateTrackerAuthData(repositoryId, authData);
                } else {
                    log.info("Token output is empty or invalid. Full output: {}", output);
                }

            } finally {
                try {
                    // The file is deleted first and then its directory. Deleting the directory
                    // fails with an IOException if yc left other files in it, and that failure is
                    // only logged.
                    Files.deleteIfExists(tempConfig);
                    Files.deleteIfExists(tempConfig.getParent());
                } catch (IOException e) {
                    log.info("Failed to clean up temporary config directory: {}", e.getMessage());
                }
            }
        } catch (Exception e) {
            // Any failure, including one from installation, leaves authData as it was and returns
            // it.
            log.info("Error during automatic yc-based token retrieval", e);
        }
        return authData;
    }

    /**
     * Calls the IAM userAccounts endpoint with the IAM token as Bearer and stores the first
     * account's organizationId in authData, saving it under repositoryId. Every problem, whether
     * HTTP, a missing field or an empty list, leads to a return of null.
     */
    private String fetchAndSaveOrganizationId(String iamToken, String repositoryId, Map<String, String> authData) {
        String url = "https://iam.api.cloud.yandex.net/iam/v1/userAccounts";
        try {
            log.info("Fetching organizationId from IAM API...");
            log.debug("IAM API URL: {}", url);
            // At most the first ten characters of the token are logged.
            log.debug("Using IAM token prefix: {}", iamToken != null ? iamToken.substring(0, Math.min(10, iamToken.length())) + "..." : "null");

            HttpHeaders headers = new HttpHeaders();
            headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + iamToken);
            headers.setAccept(List.of(MediaType.APPLICATION_JSON));
            HttpEntity<Void> entity = new HttpEntity<>(headers);

            long startTime = System.currentTimeMillis();
            ResponseEntity<Map> response = restTemplate.exchange(url, HttpMethod.GET, entity, Map.class);
            long duration = System.currentTimeMillis() - startTime;
            log.debug("IAM API request completed in {} ms with status: {}", duration, response.getStatusCode());

            Map<String, Object> body = response.getBody();

            if (body == null) {
                log.warn("IAM API returned empty body");
                return null;
            }

            log.trace("Full IAM API response body: {}", body);

            if (!body.containsKey("userAccounts")) {
                log.warn("IAM API response does not contain 'userAccounts' field. Full response keys: {}", body.keySet());
                return null;
            }

            List<Map<String, Object>> accounts = (List<Map<String, Object>>) body.get("userAccounts");
            if (accounts.isEmpty()) {
                log.warn("IAM API returned empty 'userAccounts' list");
                return null;
            }

            log.debug("Found {} user account(s)", accounts.size());

            // When several accounts are returned, only the first one is used.
            Map<String, Object> account = accounts.get(0);
            log.trace("First user account details: {}", account);

            String orgId = (String) account.get("organizationId");
            if (orgId == null || orgId.isBlank()) {
                log.warn("organizationId is missing or empty in user account. Available fields: {}", account.keySet());
                return null;
            }

            log.info("Successfully fetched organizationId: {}", orgId);

            authData.put("orgId", orgId);
            trackerSettingsService.updateTrackerAuthData(repositoryId, authData);

            return orgId;

        } catch (Exception e) {
            log.error("Failed to fetch organizationId from IAM API (URL: {})", url, e);
            // For 4xx replies the response body is logged as well, to show what the server said.
            if (e instanceof HttpClientErrorException httpEx) {
                log.error("IAM API HTTP error response body: {}", httpEx.getResponseBodyAsString());
            }
            return null;
        }
    }

    /**
     * Returns the absolute path of the yc executable, installing it first on Windows when it is
     * missing, or null when no usable binary can be found.
     */
    private String ensureYcInstalled() {
        File ycFile = new File(YC_EXECUTABLE);
        if (ycFile.exists() && ycFile.canExecute()) {
            log.info("yc CLI found at: {}", ycFile.getAbsolutePath());
            return ycFile.getAbsolutePath();
        }

        // Automatic installation is tried only on Windows; elsewhere a missing binary ends the
        // attempt.
        if (!isWindows()) {
            log.info("yc CLI not found and auto-install is only supported on Windows.");
            return null;
        }

        log.info("yc CLI not found. Attempting automatic installation...");
        try {
            installYcCli();
            // Checked again because installYcCli returns normally even when the archive had no
            // yc.exe entry.
            if (ycFile.exists() && ycFile.canExecute()) {
                log.info("yc CLI successfully installed at: {}", ycFile.getAbsolutePath());
                return ycFile.getAbsolutePath();
            }
        } catch (Exception e) {
            log.info("Failed to auto-install yc CLI", e);
        }

        log.info("yc CLI installation failed. Please install manually from https://cloud.yandex.ru/docs/cli/operations/install-cli");
        return null;
    }

    /**
     * Downloads the release zip into the bin folder, extracts the first entry whose name ends in
     * yc.exe as bin/yc.exe, then deletes the zip.
     */
    private void installYcCli() throws IOException {
        Path binDir = Paths.get(YC_BIN_DIR);
        Files.createDirectories(binDir);

        String downloadUrl = "https://storage.yandexcloud.net/yandexcloud-yc/release/windows/amd64/yc-windows-amd64.zip";
        Path zipPath = binDir.resolve("yc.zip");

        log.info("Downloading yc CLI from: {}", downloadUrl);
        try (InputStream in = new URL(downloadUrl).openStream()) {
            Files.copy(in, zipPath, StandardCopyOption.REPLACE_EXISTING);
        }

        log.info("Extracting yc CLI...");
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipPath))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // The name is matched by suffix, so an entry in a subfolder of the archive still
                // lands directly in the bin folder.
                if (entry.getName().endsWith("yc.exe")) {
                    Path exePath = binDir.resolve("yc.exe");
                    // Reading from the ZipInputStream copies only the current entry's bytes.
                    Files.copy(zis, exePath, StandardCopyOption.REPLACE_EXISTING);
                    exePath.toFile().setExecutable(true);
                    break;
                }
            }
        }

        Files.deleteIfExists(zipPath);
        log.info("Temporary zip file deleted.");
    }

    /**
     * Removes config.yaml from .config/yandex-cloud and the whole .ya tree inside the yc home, so
     * that each token attempt starts from a fresh login.
     */
    private void clearYcCliState() {
        try {
            // the yc runs keep their home in the program's yc folder, so the user's own profiles stay
            String userHome = YC_DEFAULT_DIR;
            Path configDir;
            Path yaCache;
            if (isWindows()) {
                configDir = Paths.get(userHome, ".config", "yandex-cloud");
                yaCache = Paths.get(userHome, ".ya");
            } else {
                configDir = Paths.get(userHome, ".config", "yandex-cloud");
                yaCache = Paths.get(userHome, ".ya");
            }

            Path configFile = configDir.resolve("config.yaml");
            if (Files.exists(configFile)) {
                Files.delete(configFile);
                log.info("Deleted yc config file: {}", configFile);
            }

            if (Files.exists(yaCache)) {
                // Paths are sorted in reverse, so children are deleted before their parent
                // folders. A file that cannot be deleted is logged and the walk goes on.
                try (Stream<Path> paths = Files.walk(yaCache)) {
                    paths.sorted(Comparator.reverseOrder())
                            .map(Path::toFile)
                            .forEach(file -> {
                                if (!file.delete()) {
                                    log.info("Failed to delete file: {}", file.getAbsolutePath());
                                }
                            });
                }
                log.info("Deleted yc OAuth cache: {}", yaCache);
            }

            log.info("Yandex Cloud CLI state fully cleared.");
        } catch (IOException e) {
            // An IOException is only logged, so token retrieval goes ahead even if some state is
            // left behind.
            log.info("Failed to clear Yandex Cloud CLI state", e);
        }
    }

    /**
     * args must begin with the executable path. The environment points the config at the temporary
     * file and sets HOME and USERPROFILE to the yc folder, so the run reads and writes there
     * rather than in the real home.
     */
    private ProcessBuilder createYcProcessBuilder(Path configPath, String... args) {
        ProcessBuilder pb = new ProcessBuilder(args);
        Map<String, String> env = pb.environment();
        env.put("YC_CONFIG_PATH", configPath.toAbsolutePath().toString());
        env.put("HOME", YC_DEFAULT_DIR);
        env.put("USERPROFILE", YC_DEFAULT_DIR);
        env.put("YC_DISABLE_INTERACTIVE", "1");
        // stderr is merged into stdout, so one reader thread drains both and the process cannot
        // stall on a full error pipe.
        pb.redirectErrorStream(true);
        return pb;
    }

    /**
     * Each call makes a new temporary directory holding a config file with a single profile line,
     * and returns the file's path; its parent directory is what getAutoTokenUsingYC later deletes.
     */
    private Path createTemporaryYcConfig(String federationId) throws IOException {
        Path tempDir = Files.createTempDirectory("yc-config-");
        Path configPath = tempDir.resolve("config.yaml");

        // Минималистичный конфиг — без профилей и организаций
        String configContent = "current-profile: auto\n";

        Files.write(configPath, configContent.getBytes());
        log.info("Created minimal temporary yc config at: {}", configPath);
        return configPath;
    }

    /**
     * Returns true only when the process exits with code 0 within 60 seconds; a timeout, a
     * non-zero exit or any exception returns false.
     */
    private boolean executeProcessWithInput(ProcessBuilder pb, String input) {
        log.info("Executing process with input: {}", String.join(" ", pb.command()));
        long start = System.currentTimeMillis();
        try {
            Process process = pb.start();

            if (input != null) {
                // The writer is closed after the input is written, which closes the process's
                // stdin so it sees end of input.
                try (OutputStreamWriter writer = new OutputStreamWriter(process.getOutputStream())) {
                    writer.write(input);
                    writer.flush();
                    log.info("Sent to stdin: '{}'", input.replace("\n", "\\n"));
                }
            }

            StringBuilder output = new StringBuilder();
            // The collected output is used only in the failure log below.
            Thread readerThread = readOutput(process, line -> output.append(line).append(System.lineSeparator()));

            boolean finished = process.waitFor(60, TimeUnit.SECONDS);

            if (!finished) {
                // Killed on timeout; the reader thread is a daemon, so it does not keep the JVM
                // alive.
                process.destroyForcibly();
                log.info("Process timed out after 60 seconds and was killed");
                return false;
            }

            // Joined after exit so that all output has been read before the exit code is logged.
            readerThread.join();
            int exitCode = process.exitValue();
            long duration = System.currentTimeMillis() - start;

            log.info("Process completed in {} ms with exit code: {}", duration, exitCode);

            if (exitCode != 0) {
                log.info("Process failed (exit code {}): {}\nFull output:\n{}",
                        exitCode, String.join(" ", pb.command()), output.toString().trim());
            }
            return exitCode == 0;
        } catch (Exception e) {
            log.info("Exception while executing process with input: {}", String.join(" ", pb.command()), e);
            return false;
        }
    }

    /**
     * Same pattern as executeProcessWithInput but with no input written. It returns every output
     * line on exit code 0, and null on a timeout, a non-zero exit or an exception.
     */
    private List<String> executeProcessWithOutput(ProcessBuilder pb) {
        log.info("Executing process and capturing output: {}", String.join(" ", pb.command()));
        long start = System.currentTimeMillis();
        try {
            Process process = pb.start();
            List<String> output = new ArrayList<>();

            // The reader thread fills this list, and the caller reads it only after the join
            // below, which makes those writes visible.
            Thread readerThread = readOutput(process, output::add);

            boolean finished = process.waitFor(60, TimeUnit.SECONDS);

            if (!finished) {
                process.destroyForcibly();
                log.info("Process timed out after 60 seconds and was killed");
                return null;
            }

            readerThread.join();
            int exitCode = process.exitValue();
            long duration = System.currentTimeMillis() - start;

            log.info("Process completed in {} ms with exit code: {}", duration, exitCode);

            if (exitCode != 0) {
                log.info("Process failed (exit code {}): {}", exitCode, String.join(" ", pb.command()));
                return null;
            }
            return output;
        } catch (Exception e) {
            log.info("Exception while executing process with output capture: {}", String.join(" ", pb.command()), e);
            return null;
        }
    }

    /**
     * Reads the process output on a daemon thread, so that the caller's timeout still applies to a
     * process that never closes it.
     */
    private static Thread readOutput(Process process, Consumer<String> lines) {
        Thread readerThread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.accept(line);
                    log.info("CLI OUT: {}", line);
                }
            } catch (IOException e) {
                log.info("Failed to read process output: {}", e.getMessage());
            }
        });
        // A daemon thread does not block JVM shutdown if a killed process never closes its output.
        readerThread.setDaemon(true);
        readerThread.start();
        return readerThread;
    }

    /**
     * Any os.name containing "win" in any case counts as Windows.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * Scans from the end and returns the first non-blank line, trimmed; for example ["warning",
     * "abc", " "] gives "abc". An empty or all-blank list gives null.
     */
    private String extractLastNonEmptyLine(List<String> lines) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i).trim();
            if (!line.isEmpty()) {
                return line;
            }
        }
        return null;
    }
}
