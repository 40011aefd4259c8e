/*
 * Converts Git repository settings in both directions between the GitRepo entity and the
 * GitRepoDto API model, and can also update an existing entity in place. Each enum is translated
 * constant by constant through a switch, and a null input yields null, or no change in the case of
 * fillEntity. toGitRepo and fillEntity copy the same field list through the same converters, while
 * toGitRepoDto runs the reverse converters and is the only direction that copies the id.
 */
package pro.drarinia.axenapi.web.mapper;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.GitRepoAuthType;
import pro.drarinia.axenapi.web.entity.GitRepoType;
import pro.drarinia.axenapi.web.model.GitRepoDto;

@Component
public class GitRepoMapperImpl implements GitRepoMapper {

    @Override
    public GitRepoType toGitRepoType(GitRepoDto.TypeEnum type) {
        if ( type == null ) {
            return null;
        }

        GitRepoType gitRepoType;

        switch ( type ) {
            case CODE: gitRepoType = GitRepoType.CODE;
            break;
            case DOCUMENTATION: gitRepoType = GitRepoType.DOCUMENTATION;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + type );
        }

        return gitRepoType;
    }

    @Override
    public GitRepoAuthType toGitRepoAuthType(GitRepoDto.AuthTypeEnum authType) {
        if ( authType == null ) {
            return null;
        }

        GitRepoAuthType gitRepoAuthType;

        switch ( authType ) {
            case TOKEN: gitRepoAuthType = GitRepoAuthType.TOKEN;
            break;
            case LOGIN: gitRepoAuthType = GitRepoAuthType.LOGIN;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + authType );
        }

        return gitRepoAuthType;
    }

    @Override
    public GitRepoDto toGitRepoDto(GitRepo entity) {
        if ( entity == null ) {
            return null;
        }

        GitRepoDto.Builder gitRepoDto = GitRepoDto.builder();

        gitRepoDto.type( gitRepoTypeToTypeEnum( entity.getType() ) );
        gitRepoDto.id( entity.getId() );
        gitRepoDto.service( entity.getService() );
        gitRepoDto.url( entity.getUrl() );
        gitRepoDto.authType( gitRepoAuthTypeToAuthTypeEnum( entity.getAuthType() ) );
        gitRepoDto.token( entity.getToken() );
        gitRepoDto.login( entity.getLogin() );
        gitRepoDto.password( entity.getPassword() );
        gitRepoDto.status( entity.getStatus() );
        gitRepoDto.localPath( entity.getLocalPath() );
        gitRepoDto.enabled( entity.getEnabled() );

        return gitRepoDto.build();
    }

    @Override
    public GitRepo toGitRepo(GitRepoDto dto) {
        if ( dto == null ) {
            return null;
        }

        GitRepo.GitRepoBuilder gitRepo = GitRepo.builder();

        gitRepo.enabled( setDefaultIfNull( dto.getEnabled() ) );
        gitRepo.service( dto.getService() );
        gitRepo.url( dto.getUrl() );
        gitRepo.authType( toGitRepoAuthType( dto.getAuthType() ) );
        gitRepo.token( dto.getToken() );
        gitRepo.login( dto.getLogin() );
        gitRepo.password( dto.getPassword() );
        gitRepo.status( dto.getStatus() );
        gitRepo.type( toGitRepoType( dto.getType() ) );
        gitRepo.localPath( dto.getLocalPath() );

        return gitRepo.build();
    }

    @Override
    public void fillEntity(GitRepoDto dto, GitRepo entity) {
        if ( dto == null ) {
            return;
        }

        entity.setEnabled( setDefaultIfNull( dto.getEnabled() ) );
        entity.setService( dto.getService() );
        entity.setUrl( dto.getUrl() );
        entity.setAuthType( toGitRepoAuthType( dto.getAuthType() ) );
        entity.setToken( dto.getToken() );
        entity.setLogin( dto.getLogin() );
        entity.setPassword( dto.getPassword() );
        entity.setStatus( dto.getStatus() );
        entity.setType( toGitRepoType( dto.getType() ) );
        entity.setLocalPath( dto.getLocalPath() );
    }

    /**
     * Reverse of toGitRepoType, used by toGitRepoDto: the same two constants map back, and any
     * other constant throws.
     */
    protected GitRepoDto.TypeEnum gitRepoTypeToTypeEnum(GitRepoType gitRepoType) {
        if ( gitRepoType == null ) {
            return null;
        }

        GitRepoDto.TypeEnum typeEnum;

        switch ( gitRepoType ) {
            case CODE: typeEnum = GitRepoDto.TypeEnum.CODE;
            break;
            case DOCUMENTATION: typeEnum = GitRepoDto.TypeEnum.DOCUMENTATION;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + gitRepoType );
        }

        return typeEnum;
    }

    /**
     * Reverse of toGitRepoAuthType, used by toGitRepoDto with the same TOKEN and LOGIN pairing.
     */
    protected GitRepoDto.AuthTypeEnum gitRepoAuthTypeToAuthTypeEnum(GitRepoAuthType gitRepoAuthType) {
        if ( gitRepoAuthType == null ) {
            return null;
        }

        GitRepoDto.AuthTypeEnum authTypeEnum;

        switch ( gitRepoAuthType ) {
            case TOKEN: authTypeEnum = GitRepoDto.AuthTypeEnum.TOKEN;
            break;
            case LOGIN: authTypeEnum = GitRepoDto.AuthTypeEnum.LOGIN;
            break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + gitRepoAuthType );
        }

        return authTypeEnum;
    }
}
