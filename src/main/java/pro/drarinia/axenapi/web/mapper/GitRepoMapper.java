/*
 * MapStruct generates the Spring bean behind these declarations, converting repository entities
 * and DTOs in both directions along with their type and auth-type enums.
 */
package pro.drarinia.axenapi.web.mapper;

import org.mapstruct.Mapper;

import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.GitRepoAuthType;
import pro.drarinia.axenapi.web.entity.GitRepoType;
import pro.drarinia.axenapi.web.model.GitRepoDto;

/**
 * Mapper between {@link GitRepo} and {@link GitRepoDto}; implemented by GitRepoMapperImpl.
 */
@Mapper(componentModel = "spring")
public interface GitRepoMapper {

    /**
     * Enum constants map by name under MapStruct's default rules.
     */
    GitRepoType toGitRepoType(GitRepoDto.TypeEnum type);

    GitRepoAuthType toGitRepoAuthType(GitRepoDto.AuthTypeEnum authType);

    GitRepoDto toGitRepoDto(GitRepo entity);

    GitRepo toGitRepo(GitRepoDto dto);

    void fillEntity(GitRepoDto dto, GitRepo entity);

    /**
     * A repository registered without the flag stays disabled until it is enabled explicitly.
     */
    default Boolean setDefaultIfNull(Boolean enabled) {
        // Only null is replaced; an explicit TRUE or FALSE passes through unchanged.
        return enabled != null ? enabled : Boolean.FALSE;
    }
}
