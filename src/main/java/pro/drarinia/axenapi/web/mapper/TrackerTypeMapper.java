package pro.drarinia.axenapi.web.mapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.model.TrackerTypeInfo;

/**
 * Маппер для преобразования {@link TrackerType} (entity) в
 * {@link TrackerTypeInfo}.
 *
 * @see TrackerType
 * @see TrackerTypeInfo
 */
@Mapper(componentModel = "spring")
public interface TrackerTypeMapper {

    /**
     * displayName is the raw constant name; description prefixes it, e.g. JIRA gives "Трекер
     * задач: JIRA".
     */
    @Mappings({
            @Mapping(target = "displayName", expression = "java(type.name())"),
            @Mapping(target = "description", expression = "java(\"Трекер задач: \" + type.name())")
    })
    TrackerTypeInfo toModel(TrackerType type);
}
