/*
 * Reads and writes the tracker-settings record of a repository, looked up by repository id, and
 * translates between the entity and TrackerSettingsDto. Auth data travels in the DTO as a string
 * map and is stored on the entity as one JSON string; convertAuthDataToJson and
 * convertJsonToAuthData handle the two directions with the injected ObjectMapper. Every read
 * passes through convertToDto, which also copies repositoryId into the returned auth map. Missing
 * records raise NotFoundException, except in findActiveTrackerSettings, which returns an empty
 * Optional instead.
 */
package pro.drarinia.axenapi.web.service.tracker;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.dto.TrackerSettingsDto;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.RepositoryTrackerSettings;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.repository.RepositoryTrackerSettingsRepository;

@Slf4j
@Service
@RequiredArgsConstructor
public class TrackerSettingsService {

    /**
     * Lookups by repository id return Optional, which each caller either unwraps with a
     * NotFoundException or maps to a DTO.
     */
    private final RepositoryTrackerSettingsRepository settingsRepository;
    /**
     * Used only to serialize the auth map to the authConfig JSON string and to parse it back.
     */
    private final ObjectMapper objectMapper;

    /**
     * Сохранение или обновление настроек для репозитория (upsert)
     */
    public TrackerSettingsDto saveTrackerSettings(String repositoryId, TrackerSettingsDto dto) {
        log.info("Saving tracker settings for repository: {}", repositoryId);

        // Reusing the found entity keeps its id, so the save below writes to the same record
        // instead of building a second one for this repository id.
        Optional<RepositoryTrackerSettings> existingSettings = settingsRepository.findByRepositoryId(repositoryId);
        RepositoryTrackerSettings settings;

        if (existingSettings.isPresent()) {
            // Обновляем существующие настройки
            settings = existingSettings.get();
            log.info("Updating existing tracker settings with id: {}", settings.getId());
        } else {
            // Создаем новые настройки
            settings = new RepositoryTrackerSettings();
            // Only a new entity needs repositoryId set; a found entity already carries it.
            settings.setRepositoryId(repositoryId);
            log.info("Creating new tracker settings for repository: {}", repositoryId);
        }

        // Общие поля
        settings.setTrackerType(dto.getTrackerType());
        settings.setBaseUrl(dto.getBaseUrl());
        settings.setProjectId(dto.getProjectId());
        settings.setProjectName(dto.getProjectName());
        // A missing isActive counts as active here, so a DTO without it yields true, whereas
        // updateTrackerSettings keeps the stored value in that case.
        settings.setIsActive(dto.getIsActive() != null ? dto.getIsActive() : true);

        // Конвертируем authData в JSON строку
        String authConfigJson = convertAuthDataToJson(dto.getAuthData());
        settings.setAuthConfig(authConfigJson);

        RepositoryTrackerSettings savedSettings = settingsRepository.save(settings);

        log.info("Tracker settings saved successfully with id: {}", savedSettings.getId());
        return convertToDto(savedSettings);
    }

    /**
     * Получение настроек для репозитория
     */
    public TrackerSettingsDto getTrackerSettings(String repositoryId) {
        log.info("Getting tracker settings for repository: {}", repositoryId);

        // Only active records qualify, so an inactive record still raises NotFoundException here
        // even though hasTrackerSettings reports true for it.
        RepositoryTrackerSettings settings = settingsRepository
                .findByRepositoryIdAndIsActive(repositoryId, true)
                .orElseThrow(() -> new NotFoundException(
                        AppCodeMessageKey.ERROR_TRACKER_SETTINGS_NOT_FOUND,
                        "for repository: " + repositoryId));

        return convertToDto(settings);
    }

    /**
     * Поиск активных настроек для репозитория без исключения при отсутствии.
     * Возвращает {@link Optional#empty()}, если настроек нет.
     */
    public Optional<TrackerSettingsDto> findActiveTrackerSettings(String repositoryId) {
        log.info("Поиск активных настроек трекера для репозитория: {}", repositoryId);
        // Same active-only filter as getTrackerSettings, but absence gives an empty Optional
        // rather than an exception.
        return settingsRepository.findByRepositoryIdAndIsActive(repositoryId, true)
                .map(this::convertToDto);
    }

    /**
     * Получение настроек по ID
     */
    public TrackerSettingsDto getTrackerSettingsById(UUID id) {
        log.info("Getting tracker settings by id: {}", id);

        // A primary-key lookup with no active filter, so inactive records are returned as well.
        RepositoryTrackerSettings settings = settingsRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(
                        AppCodeMessageKey.ERROR_TRACKER_SETTINGS_NOT_FOUND,
                        "with id: " + id));

        return convertToDto(settings);
    }

    /**
     * Обновление настроек для репозитория
     */
    public TrackerSettingsDto updateTrackerSettings(String repositoryId, TrackerSettingsDto dto) {
        log.info("Updating tracker settings for repository: {}", repositoryId);

        // Unlike saveTrackerSettings, this requires an existing record, and it matches the record
        // whether active or not.
        RepositoryTrackerSettings settings = settingsRepository.findByRepositoryId(repositoryId)
                .orElseThrow(() -> new NotFoundException(
                        AppCodeMessageKey.ERROR_TRACKER_SETTINGS_NOT_FOUND,
                        "for repository: " + repositoryId));

        // Обновляем поля
        settings.setTrackerType(dto.getTrackerType());
        // These fields, like trackerType above, are overwritten even when the DTO holds null for
        // them.
        settings.setBaseUrl(dto.getBaseUrl());
        settings.setProjectId(dto.getProjectId());
        settings.setProjectName(dto.getProjectName());

        // isActive and auth data change only when supplied, so leaving them out keeps the stored
        // values.
        if (dto.getIsActive() != null) {
            settings.setIsActive(dto.getIsActive());
        }

        // A null or empty map keeps the stored auth JSON; for example, authData {} leaves the old
        // config in place, while saveTrackerSettings would overwrite it.
        if (dto.getAuthData() != null && !dto.getAuthData().isEmpty()) {
            String authConfigJson = convertAuthDataToJson(dto.getAuthData());
            settings.setAuthConfig(authConfigJson);
        }

        RepositoryTrackerSettings updatedSettings = settingsRepository.save(settings);

        log.info("Tracker settings updated successfully");
        return convertToDto(updatedSettings);
    }

    /**
     * Удаление настроек для репозитория
     */
    public void deleteTrackerSettings(String repositoryId) {
        log.info("Deleting tracker settings for repository: {}", repositoryId);

        // No lookup happens first, so this method itself raises no NotFoundException for an
        // unknown repository id.
        settingsRepository.deleteByRepositoryId(repositoryId);

        log.info("Tracker settings deleted successfully");
    }

    /**
     * Деактивация настроек
     */
    public void deactivateTrackerSettings(String repositoryId) {
        log.info("Deactivating tracker settings for repository: {}", repositoryId);

        RepositoryTrackerSettings settings = settingsRepository.findByRepositoryId(repositoryId)
                .orElseThrow(() -> new NotFoundException(
                        AppCodeMessageKey.ERROR_TRACKER_SETTINGS_NOT_FOUND,
                        "for repository: " + repositoryId));

        // The lookup only supplies the id and the NotFoundException; the flag is changed by the
        // repository's deactivate call rather than by saving the entity.
        settingsRepository.deactivate(settings.getId());

        log.info("Tracker settings deactivated successfully");
    }

    /**
     * Активация настроек
     */
    public void activateTrackerSettings(String repositoryId) {
        log.info("Activating tracker settings for repository: {}", repositoryId);

        RepositoryTrackerSettings settings = settingsRepository.findByRepositoryId(repositoryId)
                .orElseThrow(() -> new NotFoundException(
                        AppCodeMessageKey.ERROR_TRACKER_SETTINGS_NOT_FOUND,
                        "for repository: " + repositoryId));

        // Mirrors deactivateTrackerSettings: the entity is fetched only for its id, and the
        // repository's activate call sets the flag.
        settingsRepository.activate(settings.getId());

        log.info("Tracker settings activated successfully");
    }

    /**
     * Обновление данных аутентификации
     */
    public void updateTrackerAuthData(String repositoryId, Map<String, String> newAuthData) {
        log.info("Updating tracker auth data for repository: {}", repositoryId);

        RepositoryTrackerSettings settings = settingsRepository.findByRepositoryId(repositoryId)
                .orElseThrow(() -> new NotFoundException(
                        AppCodeMessageKey.ERROR_TRACKER_SETTINGS_NOT_FOUND,
                        "for repository: " + repositoryId));

        // The new map replaces the whole stored config with no merge, so keys absent from
        // newAuthData are dropped.
        String authConfigJson = convertAuthDataToJson(newAuthData);
        settings.setAuthConfig(authConfigJson);

        settingsRepository.save(settings);

        log.info("Tracker auth data updated successfully for repository: {}", repositoryId);
    }

    /**
     * Проверка существования настроек для репозитория
     */
    public boolean hasTrackerSettings(String repositoryId) {
        // Checks existence regardless of isActive.
        return settingsRepository.existsByRepositoryId(repositoryId);
    }

    /**
     * Преобразование entity в DTO
     */
    private TrackerSettingsDto convertToDto(RepositoryTrackerSettings settings) {
        // The put below needs a mutable map, which both the parsed result and the empty fallback
        // provide; a stored repositoryId key is overwritten, so config {"token":"x"} for
        // repository r1 comes back as {"token":"x","repositoryId":"r1"}.
        Map<String, String> authData = convertJsonToAuthData(settings.getAuthConfig());
        // Добавляем repositoryId в authData
        authData.put("repositoryId", settings.getRepositoryId());
        return TrackerSettingsDto.builder()
                .id(settings.getId())
                .repositoryId(settings.getRepositoryId())
                .trackerType(settings.getTrackerType())
                .baseUrl(settings.getBaseUrl())
                .authData(authData)
                .projectId(settings.getProjectId())
                .projectName(settings.getProjectName())
                .isActive(settings.getIsActive())
                .build();
    }

    /**
     * Конвертация Map<String, String> в JSON строку
     */
    private String convertAuthDataToJson(Map<String, String> authData) {
        try {
            // A serialization failure becomes IllegalArgumentException, so the calling save or
            // update stops before the repository save is reached.
            return objectMapper.writeValueAsString(authData);
        } catch (JsonProcessingException e) {
            log.error("Error converting authData to JSON", e);
            throw new IllegalArgumentException("Invalid auth data format", e);
        }
    }

    /**
     * Конвертация JSON строки в Map<String, String>
     */
    private Map<String, String> convertJsonToAuthData(String authConfigJson) {
        try {
            // Parsed as a raw Map and cast unchecked to the declared String-to-String type.
            Map<String, String> authData = objectMapper.readValue(authConfigJson, Map.class);
            // JSON "null" даёт null — возвращаем пустую карту
            return authData != null ? authData : new HashMap<>();
        } catch (JsonProcessingException e) {
            // Unparseable JSON is logged and yields an empty map, so reading a record does not
            // fail on a malformed auth config.
            log.error("Error converting JSON to authData", e);
            return new HashMap<>();
        }
    }
}
