/*
 * Contract for registered git repositories: listing, lookup, create, update, delete, activation
 * and the one repository used for documentation. The cloud provider treats a null documentation
 * repository, or one whose enabled flag is not TRUE, as having no repository. It also compares the
 * stored string id with a UUID's string form.
 */
package pro.drarinia.axenapi.web.service.git;

import java.util.List;

import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.model.ActivationResultDto;
import pro.drarinia.axenapi.web.model.GitRepoDto;

public interface GitRepositoryService {

    /**
     * Получение репозитория документации.
     */
    GitRepo getDocumentationGitRepository();

    /**
     * Получение списка зарегистрированных репозиториев.
     */
    List<GitRepo> getList();

    /**
     * Получение репозитория по id.
     */
    GitRepo getById(String id);

    /**
     * Удаление репозитория по id.
     */
    void delete(String id);

    /**
     * Изменение репозитория по id.
     */
    GitRepo put(String id, GitRepoDto dto);

    /**
     * Создание репозитория.
     */
    GitRepo create(GitRepoDto dto);

    /**
     * Изменение активации репозитория.
     */
    ActivationResultDto changeActivation(String id, boolean toEnabled);

    /**
     * Обновление локального пути репозитория.
     */
    void updateLocalPath(String id, String localPath);

    /**
     * Set enabled state and synchronize local disk state.
     */
    GitRepo changeActivationAndSync(String id, boolean toEnabled);
}
