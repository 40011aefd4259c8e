/*
 * Exposes REST handlers for a repository's tracker settings and for querying remote trackers.
 * Storage goes to TrackerSettingsService and remote lookups go to TrackerIntegrationService.
 * Requests and responses use the generated model TrackerSettingsDto, while the services work with
 * the web.dto class of the same name. The two private converters translate between those classes
 * and between the two TrackerType enums by constant name. Each handler catches its own exceptions
 * and maps them to HTTP statuses, and the repository UUID is always handed to the services as a
 * string.
 */
package pro.drarinia.axenapi.web.api;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.ProjectInfo;
import pro.drarinia.axenapi.web.model.TrackerSettingsConnectionRequest;
import pro.drarinia.axenapi.web.model.TrackerSettingsDto;
import pro.drarinia.axenapi.web.model.TrackerTypeInfo;
import pro.drarinia.axenapi.web.service.tracker.TrackerIntegrationService;
import pro.drarinia.axenapi.web.service.tracker.TrackerSettingsService;

/**
 * Контроллер для работы с настройками трекера задач
 */
@RestController
@RequiredArgsConstructor
@Slf4j
public class RepositoryTrackerApiController implements RepositoryTrackerApi {

    private final TrackerSettingsService trackerSettingsService;
    private final TrackerIntegrationService trackerIntegrationService;

    /**
     * Удаление настроек трекера для репозитория
     *
     * @param repositoryId идентификатор репозитория
     * @return ответ со статусом операции
     */
    @Override
    public ResponseEntity gitRepositoryIdTrackerSettingsDelete(UUID repositoryId) {
        log.info("Deleting tracker settings for repository: {}", repositoryId);

        // NotFoundException must stay ahead of the generic Exception catch, otherwise a missing
        // record would be reported as 500 instead of 404.
        try {
            trackerSettingsService.deleteTrackerSettings(repositoryId.toString());

            // Success and both failure paths return a BaseResponse body whose code field mirrors
            // the HTTP status sent.
            BaseResponse response = new BaseResponse();
            response.setStatus("OK");
            response.setMessage("Tracker settings successfully deleted");
            response.setCode(200);

            return ResponseEntity.ok(response);
        } catch (NotFoundException e) {
            log.warn("Tracker settings not found for repository: {}", repositoryId);

            BaseResponse response = new BaseResponse();
            response.setStatus("ERROR");
            response.setMessage("Tracker settings not found for repository: " + repositoryId);
            response.setCode(404);

            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);
        } catch (Exception e) {
            log.error("Error deleting tracker settings for repository: {}",
                    repositoryId, e);

            BaseResponse response = new BaseResponse();
            response.setStatus("ERROR");
            // The exception message is copied into the response body, so whatever text the service
            // throws reaches the client.
            response.setMessage("Internal error while deleting tracker settings: " + e.getMessage());
            response.setCode(500);

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    /**
     * Получение настроек трекера для репозитория.
     * Возвращает заполненный DTO при наличии активных настроек, пустой — при их отсутствии.
     *
     * @param repositoryId идентификатор репозитория
     * @return настройки трекера (или пустой DTO, если трекер ещё не настроен)
     */
    @Override
    public ResponseEntity<TrackerSettingsDto> gitRepositoryIdTrackerSettingsGet(UUID repositoryId) {
        log.info("Получение настроек трекера для репозитория: {}", repositoryId);

        try {
            // An empty Optional means no active settings. It yields 200 with a freshly constructed
            // DTO rather than 404, so callers should read a missing trackerType as "not
            // configured".
            return trackerSettingsService.findActiveTrackerSettings(repositoryId.toString())
                    .map(this::convertToModel)
                    .map(ResponseEntity::ok)
                    .orElseGet(() -> {
                        // Трекер для репозитория ещё не настроен — возвращаем пустой объект
                        log.info("Трекер для репозитория {} не настроен — возвращаем пустые настройки", repositoryId);
                        return ResponseEntity.ok(new TrackerSettingsDto());
                    });
        } catch (Exception e) {
            log.error("Ошибка при получении настроек трекера для репозитория: {}", repositoryId, e);
            // Failures here return 500 with no body, unlike the delete handler, which always sends
            // a BaseResponse.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Сохранение настроек трекера для репозитория.
     *
     * @param repositoryId идентификатор репозитория
     * @param trackerSettingsDto настройки трекера
     * @return сохранённые настройки трекера
     */
    @Override
    public ResponseEntity<TrackerSettingsDto> gitRepositoryIdTrackerSettingsPost(UUID repositoryId, TrackerSettingsDto trackerSettingsDto) {
        log.info("Creating tracker settings for repository: {}", repositoryId);

        try {
            // Конвертируем модель в DTO и устанавливаем идентификатор репозитория
            pro.drarinia.axenapi.web.dto.TrackerSettingsDto dto = convertToDto(trackerSettingsDto);
            // The repository id from the path overrides any id carried in the body, and the same
            // id is also passed separately to saveTrackerSettings.
            dto.setRepositoryId(repositoryId.toString());
            
            // Сохраняем настройки трекера
            pro.drarinia.axenapi.web.dto.TrackerSettingsDto savedSettings =
                trackerSettingsService.saveTrackerSettings(repositoryId.toString(), dto);
            
            // Конвертируем обратно в модель для ответа
            TrackerSettingsDto modelSettings = convertToModel(savedSettings);
            
            // Responds 201 with the object the service returned after saving, converted back to
            // the model, rather than echoing the request body.
            return ResponseEntity.status(HttpStatus.CREATED).body(modelSettings);
        } catch (IllegalArgumentException e) {
            log.warn("Invalid tracker settings for repository: {}", repositoryId, e);

            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        } catch (NotFoundException e) {
            log.warn("Repository not found: {}", repositoryId);

            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        } catch (Exception e) {
            log.error("Error creating tracker settings for repository: {}", repositoryId, e);

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Получение списка проектов из трекера
     *
     * @param request запрос с данными для подключения к трекеру
     * @return список проектов
     */
    @Override
    public ResponseEntity<List<ProjectInfo>> gitRepositoryIdTrackerSettingsProjectsPost(TrackerSettingsConnectionRequest request) {
        // No repository id is used here. The connection details come entirely from the request
        // body, and stored settings are neither read nor written.
        log.info("Getting projects from tracker: {}", request.getTrackerType());

        try {
            // Конвертируем TrackerType из модели в enum
            TrackerType trackerType = TrackerType.valueOf(request.getTrackerType().name());
            
            // Получаем список проектов через единый сервис
            List<ProjectInfo> projects = trackerIntegrationService.getAllProjects(
                request.getBaseUrl(),
                request.getAuthData(),
                trackerType
            );

            return ResponseEntity.ok(projects);
        } catch (IllegalArgumentException e) {
            log.warn("Unsupported tracker type: {}", request.getTrackerType(), e);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).build();
        } catch (Exception e) {
            log.error("Error getting projects from tracker", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Конвертация DTO в модель
     *
     * @param dto DTO объект
     * @return модель
     */
    private TrackerSettingsDto convertToModel(pro.drarinia.axenapi.web.dto.TrackerSettingsDto dto) {
        // Relies on every entity tracker type having a model constant of the same name, since
        // valueOf throws otherwise. That exception becomes 500 in the GET handler, whose only
        // catch is generic, and 400 in the POST handler.
        return TrackerSettingsDto.builder()
                .trackerType(pro.drarinia.axenapi.web.model.TrackerType.valueOf(dto.getTrackerType().name()))
                .baseUrl(dto.getBaseUrl())
                .projectId(dto.getProjectId())
                .projectName(dto.getProjectName())
                .authData(dto.getAuthData())
                .build();
    }

    /**
     * Конвертация модели в DTO
     *
     * @param model модель
     * @return DTO объект
     */
    private pro.drarinia.axenapi.web.dto.TrackerSettingsDto convertToDto(TrackerSettingsDto model) {
        // isActive is fixed to true rather than taken from the model, so every save submits the
        // settings as active.
        return pro.drarinia.axenapi.web.dto.TrackerSettingsDto.builder()
                .trackerType(TrackerType.valueOf(model.getTrackerType().name()))
                .baseUrl(model.getBaseUrl())
                .projectId(model.getProjectId())
                .projectName(model.getProjectName())
                .authData(model.getAuthData())
                .isActive(true)
                .build();
    }

    /**
     * Получение списка поддерживаемых типов трекера.
     * Метод возвращает информацию о типах трекеров, которые могут использоваться в системе.
     *
     * @return список поддерживаемых типов трекера с описанием
     */
    @Override
    public ResponseEntity<List<TrackerTypeInfo>> trackerTypesGet() {
        log.info("Getting list of supported tracker types");

        // Получаем все типы трекеров из enum
        List<TrackerType> supportedTypes = List.of(TrackerType.values());

        // Преобразуем в модель
        List<TrackerTypeInfo> result = supportedTypes.stream()
            .map(type -> {
                TrackerTypeInfo info = new TrackerTypeInfo();
                // Display name and description are both derived from the raw constant name. For
                // example, a constant X yields display name X and description "Трекер задач: X".
                info.setType(pro.drarinia.axenapi.web.model.TrackerType.valueOf(type.name()));
                info.setDisplayName(type.name());
                info.setDescription("Трекер задач: " + type.name());
                return info;
            })
            .collect(Collectors.toList());

        return ResponseEntity.ok(result);
    }
}
