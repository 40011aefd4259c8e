/*
 * MapStruct declaration of conversions between the tracker settings model class and the
 * dto-package class. When converting to the dto class, id, repositoryId and isActive are ignored,
 * so they stay unset in the result.
 */
package pro.drarinia.axenapi.web.mapper;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

import pro.drarinia.axenapi.web.model.TrackerSettingsDto;

/**
 * Маппер между DTO слоем ({@link TrackerSettingsDto},
 * {@link pro.drarinia.axenapi.web.dto.TrackerSettingsDto}).
 */
@Mapper(componentModel = "spring")
public interface TrackerSettingsMapper {

    TrackerSettingsDto toModel(pro.drarinia.axenapi.web.dto.TrackerSettingsDto dto);

    @Mappings({
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "repositoryId", ignore = true),
            @Mapping(target = "isActive", ignore = true)
    })
    pro.drarinia.axenapi.web.dto.TrackerSettingsDto toDto(TrackerSettingsDto settings);
}
