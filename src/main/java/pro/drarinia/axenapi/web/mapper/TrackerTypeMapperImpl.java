/*
 * Builds a TrackerTypeInfo for an entity tracker type. The type is converted to the model enum,
 * displayName is the constant's name, and description is the fixed prefix plus that name. For
 * example, GITLAB yields displayName GITLAB and description Трекер задач: GITLAB.
 */
package pro.drarinia.axenapi.web.mapper;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.model.TrackerTypeInfo;

@Component
public class TrackerTypeMapperImpl implements TrackerTypeMapper {

    @Override
    public TrackerTypeInfo toModel(TrackerType type) {
        if ( type == null ) {
            return null;
        }

        TrackerTypeInfo.Builder trackerTypeInfo = TrackerTypeInfo.builder();

        trackerTypeInfo.type( trackerTypeToTrackerType( type ) );
        trackerTypeInfo.displayName( type.name() );

        trackerTypeInfo.description( "Трекер задач: " + type.name() );

        return trackerTypeInfo.build();
    }

    /**
     * Same eight-way name match as in TrackerSettingsMapperImpl. A constant absent from this
     * switch throws IllegalArgumentException, which propagates out of toModel rather than
     * producing a partial TrackerTypeInfo.
     */
    protected pro.drarinia.axenapi.web.model.TrackerType trackerTypeToTrackerType(TrackerType trackerType) {
        if ( trackerType == null ) {
            return null;
        }

        pro.drarinia.axenapi.web.model.TrackerType trackerType1;

        switch ( trackerType ) {
            case KANBOARD: trackerType1 = pro.drarinia.axenapi.web.model.TrackerType.KANBOARD;
            break;
            case JIRA: trackerType1 = pro.drarinia.axenapi.web.model.TrackerType.JIRA;
            break;
            case GITHUB: trackerType1 = pro.drarinia.axenapi.web.model.TrackerType.GITHUB;
            break;
            case GITLAB: trackerType1 = pro.drarinia.axenapi.web.model.TrackerType.GITLAB;
            break;
            case TRELLO: trackerType1 = pro.drarinia.axenapi.web.model.TrackerType.TRELLO;
            break;
            case ASANA: trackerType1 = pro.drarinia.axenapi.web.model.TrackerType.ASANA;
            break;
            case YANDEX_TRACKER: trackerType1 = pro.drarinia.axenapi.web.model.TrackerType.YANDEX_TRACKER;
            break;
            case TASKCAFE: trackerType1 = pro.drarinia.axenapi.web.model.TrackerType.TASKCAFE;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + trackerType );
        }

        return trackerType1;
    }
}
