package pro.drarinia.axenapi.web.service.tracker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pro.drarinia.axenapi.web.dto.TrackerSettingsDto;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.DocumentationPageTask;
import pro.drarinia.axenapi.web.entity.DocumentationPageTaskId;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.TaskEntity;
import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.GitPagesTasksPostRequest;
import pro.drarinia.axenapi.web.model.TaskView;
import pro.drarinia.axenapi.web.repository.DocumentationPageTaskRepository;
import pro.drarinia.axenapi.web.repository.GitRepository;
import pro.drarinia.axenapi.web.repository.TaskRepository;
import pro.drarinia.axenapi.web.service.IndexJsonService;
import pro.drarinia.axenapi.web.service.LocalDocumentationProvider;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskLinkBuilder;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskTitleBuilder;

/**
 * Сервис для работы с привязками задач трекера к страницам документации.
 *
 * <p>Доступен только в {@code local} профиле. Связи хранятся в БД
 * и дублируются в корневом _index.json репозитория документации.
 * </p>
 *
 * <p>Ответственность:
 *
 * <ul>
 *   <li>Получение задач, привязанных к странице документации.</li>
 *   <li>Получение путей страниц по внешнему ID задачи.</li>
 *   <li>Привязка/отвязка задач к страницам.</li>
 *   <li>Добавление/удаление задач в верхних полях index.json.</li>
 * </ul>
 */
@Slf4j
@Service
@RequiredArgsConstructor
@Profile("local")
public class TaskDocumentationService {

    private final TaskRepository taskRepository;
    private final DocumentationPageTaskRepository pageTaskRepository;
    private final TaskBuilderRegistry builderRegistry;
    private final LocalDocumentationProvider localDocumentationProvider;
    private final ObjectMapper objectMapper;
    private final TrackerSettingsService trackerSettingsService;
    private final GitRepository gitRepository;
    private final IndexJsonService indexJsonService;
    private final GitRepositoryService gitRepositoryService;

    /**
     * Возвращает список задач, привязанных к странице документации.
     *
     * @param path относительный путь файла (например: "topic1/section1/page1/page1.md")
     * @return список представлений задач с ссылками и заголовками
     * @throws IllegalArgumentException если путь пустой или репозиторий не указан
     * @throws NotFoundException если настройки трекера не найдены
     */
    public List<TaskView> getTasksByPagePath(String path) {
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("Относительный путь не может быть пустым");
        }

        DocumentationPageInfo pageInfo;
        try {
            pageInfo = localDocumentationProvider.getPageInfoByContentPath(path);
        } catch (PageNotFoundException e) {
            throw new NotFoundException(AppCodeMessageKey.ERROR_DOCUMENTATION_PAGE_NOT_FOUND, String.valueOf(e));
        }

        UUID pageId = pageInfo.getId();
        if (pageId == null) {
            throw new IllegalStateException("Страница не содержит UUID в _index.json");
        }

        // Получаем связанные задачи
        List<UUID> taskIds = pageTaskRepository.findTaskIdsByPageId(pageId);
        // An empty result is normal: a page with no links returns an empty list without loading
        // tracker settings.
        if (taskIds.isEmpty()) {
            return List.of();
        }

        // Загружаем все задачи — ищем по ID
        List<TaskEntity> tasks = taskRepository.findAllById(taskIds);
        // Link rows whose task no longer exists are skipped silently by findAllById; if none
        // remain, no settings are needed.
        if (tasks.isEmpty()) {
            return List.of();
        }

        // Проверяем все задачи на валидность
        for (TaskEntity task : tasks) {
            if (task.getId() == null) {
                throw new IllegalStateException("Task has NULL id");
            }
            if (task.getRepositoryUuid() == null) {
                throw new IllegalStateException("Task " + task.getId() + " has NULL repositoryUuid");
            }
            if (task.getTrackerType() == null) {
                throw new IllegalStateException("Task " + task.getId() + " has NULL trackerType");
            }
            if (task.getExternalTaskId() == null) {
                throw new IllegalStateException("Task " + task.getId() + " has NULL externalTaskId");
            }
            if (task.getExternalProjectId() == null) {
                throw new IllegalStateException("Task " + task.getId() + " has NULL externalProjectId");
            }
            if (task.getTitle() == null) {
                throw new IllegalStateException("Task " + task.getId() + " has NULL title");
            }
        }

        // Берём repositoryUuid из первой задачи
        String repositoryId = tasks.get(0).getRepositoryUuid();
        if (repositoryId == null) {
            throw new IllegalArgumentException("У задачи не указан repositoryUuid");
        }

        // Получаем настройки трекера по ID репозитория
        TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryId);
        if (settings == null) {
            throw new NotFoundException(AppCodeMessageKey.ERROR_TRACKER_SETTINGS_NOT_FOUND);
        }

        String baseUrl = settings.getBaseUrl();
        String projectId = settings.getProjectId();
        TrackerType settingsTrackerType = settings.getTrackerType();

        // Проверяем настройки трекера
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalArgumentException("trackerSettings.baseUrl is null or empty");
        }
        if (projectId == null || projectId.isBlank()) {
            throw new IllegalArgumentException("trackerSettings.projectId is null or empty");
        }
        if (settingsTrackerType == null) {
            throw new IllegalArgumentException("trackerSettings.trackerType is null");
        }

        // Строим TaskView
        return tasks.stream()
                .map(task -> {
                    // Дополнительная проверка
                    if (task.getTrackerType() == null) {
                        throw new IllegalStateException("Task " + task.getId() + " has null trackerType (in stream)");
                    }

                    TaskLinkBuilder linkBuilder = builderRegistry.getLinkBuilder(task.getTrackerType());
                    TaskTitleBuilder titleBuilder = builderRegistry.getTitleBuilder(task.getTrackerType());

                    if (linkBuilder == null) {
                        throw new IllegalStateException("No TaskLinkBuilder for tracker type: " + task.getTrackerType());
                    }
                    if (titleBuilder == null) {
                        throw new IllegalStateException("No TaskTitleBuilder for tracker type: " + task.getTrackerType());
                    }

                    // Дополнительная защита от null значений
                    String externalTaskId = Objects.requireNonNull(task.getExternalTaskId(), "externalTaskId is null");
                    String externalProjectId = Objects.requireNonNull(task.getExternalProjectId(), "externalProjectId is null");

                    String link = linkBuilder.buildLink(baseUrl, externalProjectId, externalTaskId);
                    String displayTitle = titleBuilder.buildTitle(externalTaskId, task.getTitle());

                    // The last argument is an always-empty list; displayTitle comes from the
                    // tracker-specific builder, title is the raw stored value.
                    return new TaskView(task.getId(), task.getTitle(), displayTitle, link, List.of());
                })
                .toList();
    }

    /**
     * Возвращает пути к страницам документации, связанным с задачей по внешнему ID.
     *
     * @param externalTaskId внешний идентификатор задачи в трекере
     * @return список относительных путей страниц
     * @throws IllegalArgumentException если ID задачи пустой
     * @throws IllegalStateException если активный репозиторий не настроен
     */
    public List<String> getPagePathsByExternalTaskId(String externalTaskId) {
        if (externalTaskId == null || externalTaskId.isBlank()) {
            throw new IllegalArgumentException("Внешний ID задачи не может быть пустым");
        }



        GitRepo activeRepo = gitRepositoryService.getDocumentationGitRepository();
        if (activeRepo == null || activeRepo.getId() == null) {
            throw new IllegalStateException("Активный документационный репозиторий не настроен");
        }



        String repositoryUuid = activeRepo.getId();
        // Генерируем внутренний UUID задачи
        UUID internalTaskId = generateTaskUuid(externalTaskId, repositoryUuid);

        // Ищем страницы, связанные с этой задачей
        List<UUID> pageIds = pageTaskRepository.findPageIdsByTaskId(internalTaskId);
        if (pageIds.isEmpty()) {
            return List.of();
        }

        // Возвращаем пути страниц
        return pageIds.stream()
                .map(pageId -> {
                    try {
                        Path pageDir = localDocumentationProvider.findPageDirById(pageId);
                        // A file page has no folder of its own: its path is the page's file.
                        if (!Files.isDirectory(pageDir)) {
                            return localDocumentationProvider.getBaseDir().relativize(pageDir).toString().replace("\\", "/");
                        }

                        // Читаем _index.json, чтобы получить title (если нужен для contentFile)
                        ObjectNode index = indexJsonService.read(pageDir);
                        // The title only helps resolveContentPath pick the content file; without a
                        // "title" key the directory name is used.
                        String title = index.has("title") ? index.get("title").asText() : pageDir.getFileName().toString();

                        // Определяем путь к контент-файлу страницы
                        String contentPath = localDocumentationProvider.resolveContentPath(pageDir, title);
                        if (contentPath == null || contentPath.isBlank()) {
                            log.warn("Не удалось определить контент-файл для страницы {}", pageId);
                            return null;
                        }

                        return contentPath;

                    } catch (Exception e) {
                        log.warn("Ошибка при получении пути для страницы {}: {}", pageId, e.getMessage());
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Отвязывает задачу по ID от страницы документации.
     * Удаляет её из БД и из верхнего поля tasks в корневом _index.json.
     *
     * @param path относительный путь страницы (например: "topic1/section1/page1")
     * @param externalTaskId пользовательский ID задачи (строка)
     * @throws NotFoundException если страница не найдена или задача не привязана к странице
     */
    @Transactional
    public void unlinkTaskFromPageByPath(String path, String externalTaskId) {
        if (path == null || path.isBlank()) {
            throw new BadRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", "Относительный путь не может быть пустым"));
        }
        if (externalTaskId == null || externalTaskId.isBlank()) {
            throw new BadRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", "Внешний ID задачи не может быть пустым"));
        }

        // Получаем активный репозиторий
        GitRepo activeRepo = gitRepositoryService.getDocumentationGitRepository();
        if (activeRepo == null || activeRepo.getId() == null) {
            throw new IllegalStateException("Активный документационный репозиторий не настроен");
        }
        String repositoryUuid = activeRepo.getId();

        // Находим UUID страницы
        DocumentationPageInfo pageInfo;
        try {
            pageInfo = localDocumentationProvider.getPageInfoByContentPath(path);
        } catch (PageNotFoundException e) {
            throw new NotFoundException(AppCodeMessageKey.ERROR_DOCUMENTATION_PAGE_NOT_FOUND, String.valueOf(e));
        }
        UUID pageId = pageInfo.getId();
        if (pageId == null) {
            throw new IllegalStateException("Страница не содержит UUID в _index.json: " + path);
        }

        // Генерируем внутренний UUID задачи
        UUID internalTaskId = generateTaskUuid(externalTaskId, repositoryUuid);

        // Проверяем существование связи
        boolean exists = pageTaskRepository.existsByPageIdAndTaskId(pageId, internalTaskId);
        if (!exists) {
            throw new NotFoundException(AppCodeMessageKey.ERROR_TASK_NOT_LINKED_TO_PAGE);
        }

        // Удаляем из БД
        pageTaskRepository.deleteByPageIdAndTaskId(pageId, internalTaskId);

        // Обновляем корневой _index.json
        Path rootIndexPath = Paths.get(activeRepo.getLocalPath()).resolve("_index.json").normalize();
        removeTaskFromPageIndex(rootIndexPath, pageId, internalTaskId);
    }

    /**
     * Привязывает задачу к странице по пути к файлу.
     *
     * @param path относительный путь файла (например: "topic1/section1/page1/page1.md")
     * @param request запрос с внешним ID и другими данными
     * @throws BadRequestException если путь пустой, файл не найден или связь уже существует
     * @throws NotFoundException если задача не найдена
     */
    public void linkTaskToPageByPath(String path, GitPagesTasksPostRequest request) {
        if (path == null || path.isBlank()) {
            throw new BadRequestException(AppCodeMessageKey.RESP_TASK_LINK_PAGE_FILE_PATH_EMPTY);
        }

        // 1. Получаем UUID страницы через LocalDocumentationProvider
        DocumentationPageInfo pageInfo;
        try {
            pageInfo = localDocumentationProvider.getPageInfoByContentPath(path);
        } catch (PageNotFoundException e) {
            throw new BadRequestException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", path));
        }
        UUID pageId = pageInfo.getId();
        if (pageId == null) {
            throw new IllegalStateException("Страница не содержит UUID в _index.json: " + path);
        }

        // 2. Получаем активный репозиторий документации
        GitRepo active = gitRepositoryService.getDocumentationGitRepository();

        log.info("Начало привязки задачи к странице: pageId={}, externalTaskId={}, repositoryUuid={}",
                pageId, request.getExternalTaskId(), active.getId());

        // 3. Загружаем GitRepo из БД по ID активного репозитория
        String repoIdStr = active.getId().toString();
        GitRepo taskRepo = gitRepository.findById(repoIdStr)
                .orElseThrow(() -> new BadRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", "Репозиторий не найден: " + repoIdStr)));

        // 4. Разрешаем путь к файлу
        if (taskRepo.getLocalPath() == null || taskRepo.getLocalPath().isBlank()) {
            throw new BadRequestException(AppCodeMessageKey.RESP_TASK_LINK_REPOSITORY_LOCAL_PATH_MISSING);
        }

        Path repoLocalPath = Paths.get(taskRepo.getLocalPath()).normalize();
        Path pageFullPath = repoLocalPath.resolve(path).normalize();

        // Normalizing both paths before startsWith keeps "../" segments in the request from
        // escaping the repository root; the target must also be an existing regular file, so a
        // directory path is rejected.
        if (!pageFullPath.startsWith(repoLocalPath) || !Files.isRegularFile(pageFullPath)) {
            throw new BadRequestException(AppCodeMessageKey.RESP_TASK_LINK_PAGE_NOT_IN_REPO);
        }

        // 5. Путь к КОРНЕВОМУ _index.json
        Path rootIndexPath = repoLocalPath.resolve("_index.json");
        log.info("Путь к корневому _index.json: {}", rootIndexPath);
        if (!Files.exists(rootIndexPath)) {
            log.warn("_index.json не найден по пути: {}", rootIndexPath);
            throw new BadRequestException(AppCodeMessageKey.RESP_TASK_LINK_INDEX_JSON_NOT_FOUND);
        }

        // 6. Генерируем UUID задачи
        UUID internalTaskUuid = generateTaskUuid(request.getExternalTaskId(), repoIdStr);
        log.info("Сгенерирован internalTaskUuid для externalId='{}', repo='{}': {}",
                request.getExternalTaskId(), repoIdStr, internalTaskUuid);

        // 7. Ищем задачу в БД
        TaskEntity task = taskRepository.findById(internalTaskUuid)
                .orElseThrow(() -> {
                    log.warn("Попытка привязать несуществующую задачу к документации. externalTaskId={}, repositoryUuid={}",
                            request.getExternalTaskId(), repoIdStr);
                    return new NotFoundException(AppCodeMessageKey.ERROR_TASK_NOT_FOUND);
                });

        // 8. Проверяем дублирование
        if (pageTaskRepository.existsByPageIdAndTaskId(pageId, task.getId())) {
            log.warn("Попытка повторной привязки задачи {} к странице {}", task.getId(), pageId);
            throw new BadRequestException(AppCodeMessageKey.RESP_TASK_LINK_DUPLICATE);
        }

        // 9. Сохраняем связь в БД
        DocumentationPageTask link = new DocumentationPageTask();
        link.setId(new DocumentationPageTaskId(pageId, task.getId()));
        pageTaskRepository.save(link);
        log.info("Связь сохранена в БД: pageId={}, taskId={}", pageId, task.getId());


        // 10. Добавляем ID задачи в корневой index.json (с pageId как ключом)
        addTaskToPageIndex(rootIndexPath, pageId, task.getId());
        log.info("Метод linkTaskToPageByPath завершён успешно");
    }


    /**
     * Добавляет ID задачи в корневой index.json в поле "tasks", ключ — pageId (как строку).
     *
     * @param rootIndexPath путь к корневому _index.json
     * @param pageId UUID страницы (используется как ключ в "tasks")
     * @param taskId UUID задачи
     */
    private void addTaskToPageIndex(Path rootIndexPath, UUID pageId, UUID taskId) {
        log.debug("Добавление задачи {} к странице {} в корневое поле tasks", taskId, pageId);

        try {
            String indexContent = Files.readString(rootIndexPath, StandardCharsets.UTF_8);
            // The cast assumes the file's top level is a JSON object; an array or scalar throws
            // ClassCastException, which the IOException handler below does not catch.
            ObjectNode root = (ObjectNode) objectMapper.readTree(indexContent);

            // Получаем или создаём корневое поле "tasks"
            ObjectNode tasksRoot;
            // A "tasks" value that is not an object is replaced by an empty object, dropping its
            // old content.
            if (root.has("tasks") && root.get("tasks").isObject()) {
                tasksRoot = (ObjectNode) root.get("tasks");
            } else {
                tasksRoot = root.putObject("tasks"); // создаёт пустой узел, если нет
            }

            // Получаем или создаём массив по ключу pageId (как строка)
            ArrayNode pageTasks;
            // Likewise, a non-array value under the page key is replaced by a new empty array.
            if (tasksRoot.has(pageId.toString()) && tasksRoot.get(pageId.toString()).isArray()) {
                pageTasks = (ArrayNode) tasksRoot.get(pageId.toString());
            } else {
                pageTasks = tasksRoot.putArray(pageId.toString()); // создаёт новый массив
            }

            // Добавляем ID задачи, если его ещё нет
            boolean exists = false;
            for (JsonNode taskIdNode : pageTasks) {
                if (taskId.toString().equals(taskIdNode.asText())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                pageTasks.add(taskId.toString());
            }

            // Записываем изменения
            Files.writeString(rootIndexPath, objectMapper.writeValueAsString(root), StandardCharsets.UTF_8);
            log.debug("Задача {} успешно привязана к странице {} в корневом _index.json", taskId, pageId);

        } catch (IOException e) {
            log.error("Ошибка при записи задачи в корневой _index.json: {}", e.getMessage(), e);
            // Не выбрасываем — основная логика уже отработала
        }
    }

    /**
     * Удаляет ID задачи из корневого index.json.
     * Если массив становится пустым — удаляет ключ.
     * Если "tasks" становится пустым — удаляет поле "tasks".
     *
     * @param rootIndexPath путь к корневому _index.json
     * @param pageId UUID страницы
     * @param taskId UUID задачи
     */
    private void removeTaskFromPageIndex(Path rootIndexPath, UUID pageId, UUID taskId) {
        log.debug("Удаление задачи {} у страницы {} из корневого поля tasks", taskId, pageId);

        try {
            String indexContent = Files.readString(rootIndexPath, StandardCharsets.UTF_8);
            ObjectNode root = (ObjectNode) objectMapper.readTree(indexContent);

            if (!root.has("tasks") || !root.get("tasks").isObject()) {
                return;
            }

            ObjectNode tasksRoot = (ObjectNode) root.get("tasks");
            String pageIdStr = pageId.toString();

            if (!tasksRoot.has(pageIdStr) || !tasksRoot.get(pageIdStr).isArray()) {
                return;
            }

            ArrayNode pageTasks = (ArrayNode) tasksRoot.get(pageIdStr);
            boolean removed = false;

            // Iterating backwards lets every duplicate of the ID be removed without index shifts
            // skipping elements.
            for (int i = pageTasks.size() - 1; i >= 0; i--) {
                if (taskId.toString().equals(pageTasks.get(i).asText())) {
                    pageTasks.remove(i);
                    removed = true;
                }
            }

            // Nothing is written when the ID was absent, so the file stays byte-for-byte
            // unchanged.
            if (!removed) {
                return;
            }

            // Если массив стал пустым — удаляем ключ pageId
            if (pageTasks.isEmpty()) {
                tasksRoot.remove(pageIdStr);
            }

            // Если tasksRoot стал пустым — удаляем "tasks"
            if (tasksRoot.isEmpty()) {
                root.remove("tasks");
            }

            // Чистая запись
            Files.writeString(rootIndexPath, objectMapper.writeValueAsString(root), StandardCharsets.UTF_8);
            log.debug("Задача {} успешно отвязана от страницы {} в _index.json", taskId, pageId);

        } catch (IOException e) {
            log.error("Ошибка при удалении задачи из корневого _index.json: {}", e.getMessage(), e);
        }
    }

    /**
     * Records a task just created in the repository's tracker, so that it can be linked to pages.
     *
     * @param repositoryUuid идентификатор репозитория, в трекере которого создана задача
     * @param externalTaskId ID задачи в трекере
     * @param title название задачи
     */
    public void saveTask(String repositoryUuid, String externalTaskId, String title) {
        TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryUuid);
        TaskEntity task = new TaskEntity();
        task.setId(generateTaskUuid(externalTaskId, repositoryUuid));
        task.setExternalTaskId(externalTaskId);
        task.setExternalProjectId(settings.getProjectId());
        task.setTrackerType(settings.getTrackerType());
        task.setTitle(title);
        task.setRepositoryUuid(repositoryUuid);
        taskRepository.save(task);
    }

    /**
     * Internal task IDs are never stored separately: they are rebuilt from
     * "externalTaskId@repositoryUuid" as a name-based (version 3, MD5) UUID, so the same pair
     * always yields the same UUID. Changing the separator, charset or input order would orphan
     * every existing link in the database and in _index.json.
     */
    private UUID generateTaskUuid(String taskId, String repoUuid) {
        return UUID.nameUUIDFromBytes((taskId + "@" + repoUuid).getBytes(StandardCharsets.UTF_8));
    }
}
