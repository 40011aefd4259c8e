/*
 * Implements TrackerSettingsMapper with builder calls: toModel turns the dto-package settings into
 * the model class, and toDto goes back. Both copy the base URL, project id and project name, copy
 * authData into a fresh LinkedHashMap, and translate the tracker type between the entity enum and
 * the model enum through a name-by-name switch. toDto never sets id, repositoryId or isActive,
 * matching the ignored targets on the interface.
 */
package pro.drarinia.axenapi.web.mapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.model.TrackerSettingsDto;
import pro.drarinia.axenapi.web.model.TrackerType;

@Component
public class TrackerSettingsMapperImpl implements TrackerSettingsMapper {

    @Override
    public TrackerSettingsDto toModel(pro.drarinia.axenapi.web.dto.TrackerSettingsDto dto) {
        if ( dto == null ) {
            return null;
        }

        TrackerSettingsDto.Builder trackerSettingsDto = TrackerSettingsDto.builder();

        trackerSettingsDto.trackerType( trackerTypeToTrackerType( dto.getTrackerType() ) );
        trackerSettingsDto.baseUrl( dto.getBaseUrl() );
        // authData is copied into a new LinkedHashMap, so later changes to the source map do not
        // reach the result, and the source's iteration order is kept. When the source map is null,
        // the builder's authData is never called and the result keeps the builder's own default.
        Map<String, String> map = dto.getAuthData();
        if ( map != null ) {
            trackerSettingsDto.authData( new LinkedHashMap<String, String>( map ) );
        }
        trackerSettingsDto.projectId( dto.getProjectId() );
        trackerSettingsDto.projectName( dto.getProjectName() );

        return trackerSettingsDto.build();
    }

    @Override
    public pro.drarinia.axenapi.web.dto.TrackerSettingsDto toDto(TrackerSettingsDto model) {
        if ( model == null ) {
            return null;
        }

        pro.drarinia.axenapi.web.dto.TrackerSettingsDto.TrackerSettingsDtoBuilder trackerSettingsDto = pro.drarinia.axenapi.web.dto.TrackerSettingsDto.builder();

        trackerSettingsDto.trackerType( trackerTypeToTrackerType1( model.getTrackerType() ) );
        trackerSettingsDto.baseUrl( model.getBaseUrl() );
        // Same defensive copy as in toModel: a null map leaves authData unset.
        Map<String, String> map = model.getAuthData();
        if ( map != null ) {
            trackerSettingsDto.authData( new LinkedHashMap<String, String>( map ) );
        }
        trackerSettingsDto.projectId( model.getProjectId() );
        trackerSettingsDto.projectName( model.getProjectName() );

        return trackerSettingsDto.build();
    }

    /**
     * Converts the entity enum to the model enum by matching constant names across eight cases,
     * KANBOARD through TASKCAFE. A constant in the entity enum that is missing from this switch
     * throws IllegalArgumentException, so both enums and both switches must change together.
     */
    protected TrackerType trackerTypeToTrackerType(pro.drarinia.axenapi.web.entity.TrackerType trackerType) {
        if ( trackerType == null ) {
            return null;
        }

        TrackerType trackerType1;

        switch ( trackerType ) {
            case KANBOARD: trackerType1 = TrackerType.KANBOARD;
            break;
            case JIRA: trackerType1 = TrackerType.JIRA;
            break;
            case GITHUB: trackerType1 = TrackerType.GITHUB;
            break;
            case GITLAB: trackerType1 = TrackerType.GITLAB;
            break;
            case TRELLO: trackerType1 = TrackerType.TRELLO;
            break;
            case ASANA: trackerType1 = TrackerType.ASANA;
            break;
            case YANDEX_TRACKER: trackerType1 = TrackerType.YANDEX_TRACKER;
            break;
            case TASKCAFE: trackerType1 = TrackerType.TASKCAFE;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + trackerType );
        }

        return trackerType1;
    }

    /**
     * Model-to-entity counterpart used by toDto. It lists the same eight constants, so for example
     * TrackerType.JIRA maps to the entity JIRA and back again.
     */
    protected pro.drarinia.axenapi.web.entity.TrackerType trackerTypeToTrackerType1(TrackerType trackerType) {
        if ( trackerType == null ) {
            return null;
        }

        pro.drarinia.axenapi.web.entity.TrackerType trackerType1;

        switch ( trackerType ) {
            case KANBOARD: trackerType1 = pro.drarinia.axenapi.web.entity.TrackerType.KANBOARD;
            break;
            case JIRA: trackerType1 = pro.drarinia.axenapi.web.entity.TrackerType.JIRA;
            break;
            case GITHUB: trackerType1 = pro.drarinia.axenapi.web.entity.TrackerType.GITHUB;
            break;
            case GITLAB: trackerType1 = pro.drarinia.axenapi.web.entity.TrackerType.GITLAB;
            break;
            case TRELLO: trackerType1 = pro.drarinia.axenapi.web.entity.TrackerType.TRELLO;
            break;
            case ASANA: trackerType1 = pro.drarinia.axenapi.web.entity.TrackerType.ASANA;
            break;
            case TASKCAFE: trackerType1 = pro.drarinia.axenapi.web.entity.TrackerType.TASKCAFE;
            break;
            case YANDEX_TRACKER: trackerType1 = pro.drarinia.axenapi.web.entity.TrackerType.YANDEX_TRACKER;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + trackerType );
        }

        return trackerType1;
    }
}
