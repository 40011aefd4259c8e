package pro.drarinia.axenapi.web.mapper;

import org.mapstruct.Mapper;

/**
 * Mapper for the admin service's payloads, injected into AdminClientImpl; no mapping is declared yet.
 */
@Mapper(componentModel = "spring")
public interface AdminApiMapper {
}
