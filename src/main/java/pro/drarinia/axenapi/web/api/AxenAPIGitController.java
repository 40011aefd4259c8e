/*
 * Exposes REST endpoints for Git work on the documentation working tree and for managing stored
 * Git repository integrations. Each handler hands its input to one service, usually
 * GitCommandService, and wraps the result in a ResponseEntity. Repository records go through
 * GitRepositoryService and are mapped to DTOs by GitRepoMapper. Handlers that stage documentation
 * first run the optional local provider's writable check, then stage, then notify the provider for
 * each path. Some handlers let exceptions reach the caller; others catch them and return a
 * BaseResponse, so the body type depends on the outcome.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.git.GitMergeConflictException;
import pro.drarinia.axenapi.web.mapper.GitRepoMapper;
import pro.drarinia.axenapi.web.model.ActivationResultDto;
import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.BranchCompareResult;
import pro.drarinia.axenapi.web.model.BranchInfo;
import pro.drarinia.axenapi.web.model.ChangedFilesInfo;
import pro.drarinia.axenapi.web.model.CommitDocumentationPostRequest;
import pro.drarinia.axenapi.web.model.CreateGitRepoDto;
import pro.drarinia.axenapi.web.model.CreateMRDocumentationPostRequest;
import pro.drarinia.axenapi.web.model.DeleteBranchRequest;
import pro.drarinia.axenapi.web.model.DeleteBranchResponse;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.FileDiff;
import pro.drarinia.axenapi.web.model.GitCheckoutNameCreateGet200Response;
import pro.drarinia.axenapi.web.model.GitCheckoutNameGet200Response;
import pro.drarinia.axenapi.web.model.GitRepoDto;
import pro.drarinia.axenapi.web.model.GitRepositoryInfo;
import pro.drarinia.axenapi.web.model.GitignoreAddRequest;
import pro.drarinia.axenapi.web.model.ImportEventGraphFromRepoPostRequest;
import pro.drarinia.axenapi.web.model.RevertChangesRequest;
import pro.drarinia.axenapi.web.model.RevertChangesResponse;
import pro.drarinia.axenapi.web.model.SaveMarkdownPost201Response;
import pro.drarinia.axenapi.web.model.SaveMarkdownPostRequest;
import pro.drarinia.axenapi.web.model.UpdateGitRepoDto;
import pro.drarinia.axenapi.web.service.LocalDocumentationProvider;
import pro.drarinia.axenapi.web.service.MarkdownService;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.service.PageLinksService;
import pro.drarinia.axenapi.web.service.git.EventGraphFromRepoService;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.git.GitCommandServiceProvider;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;
import pro.drarinia.axenapi.web.service.git.status.DocumentationStatusService;
import pro.drarinia.axenapi.web.util.BranchServiceFallbackUtil;

/**
 * Контроллер для работы с Git репозиторием (клонирование, индексация, ветки).
 *
 * <p>Предоставляет REST API для операций с Git: клонирование репозитория,
 * переключение веток, добавление/коммиты/мерж-реквесты и т.д.</p>
 *
 * @see GitApi
 */
@Validated
@Slf4j
@RestController
@RequiredArgsConstructor
public class AxenAPIGitController implements GitApi {
    /**
     * Turns message keys and arguments into text for both log lines and BaseResponse messages. A
     * few log calls in this class pass a key string straight to the logger instead of going
     * through this helper.
     */
    private final MessageHelper messageHelper;
    private final MarkdownService markdownService;
    /**
     * Carries out almost every Git action here: clone, add, commit, merge request, branches, push,
     * rebase, merge, diff, status, revert and .gitignore edits. It receives whatever path, name or
     * request arrives from the client.
     */
    private final GitCommandService gitCommandService;
    private final GitRepoMapper gitRepoMapper;
    private final GitRepositoryService gitRepositoryService;
    private final DocumentationStatusService documentationStatusService;
    private final EventGraphFromRepoService eventGraphFromRepoService;
    /**
     * Used only for plain branch checkout and for repository info looked up by UUID.
     * Create-and-checkout and path-based repository info go through gitCommandService instead.
     */
    private final GitCommandServiceProvider gitCommandServiceProvider;
    /**
     * Used only to build the branch list. Any fallback between branch sources happens inside this
     * helper.
     */
    private final BranchServiceFallbackUtil branchServiceFallbackUtil;
    /**
     * Publishes a DocumentationWorkingTreeChangedEvent only after a clone succeeds. No other
     * handler here publishes events, even those that change files.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Not required, so the context can start without a LocalDocumentationProvider bean. It is
     * field-injected rather than set in the generated constructor, and every use checks it for
     * null first.
     */
    @Autowired(required = false)
    @Lazy
    private LocalDocumentationProvider localDocumentationProvider;

    @Override
    public ResponseEntity<Boolean> gitRepositoryIdInfoIsSafeGet(UUID repositoryId) {
        return ResponseEntity.ok(gitCommandService.isSafe(repositoryId));
    }

    /**
     * Writes the request's markdown to the request's file path through MarkdownService. The
     * service's response object is returned with 201 Created.
     */
    @Override
    public ResponseEntity<SaveMarkdownPost201Response> saveMarkdownPost(
            @RequestHeader("Authorization") String gitToken,
            @Parameter(name = "SaveMarkdownPostRequest", required = true) @Valid @RequestBody SaveMarkdownPostRequest saveMarkdownPostRequest) {
        SaveMarkdownPost201Response response =
                markdownService.saveMarkdownToFile(saveMarkdownPostRequest.getMarkdown(),
                    saveMarkdownPostRequest.getFilePath());
        return new ResponseEntity<>(response, HttpStatus.CREATED);
    }

    /**
     * Клонирование репозитория проекта.
     *
     * <p>Клонирует документацию из удаленного репозитория в локальную директорию.</p>
     *
     * <p><strong>Логирование:</strong></p>
     * <ul>
     *   <li>INFO: Начало операции</li>
     *   <li>INFO: Успешное завершение с URL клонирования</li>
     * </ul>
     *
     * @return ResponseEntity с URL склонированного проекта
     * @see GitCommandService#cloneProject()
     */
    @Override
    public ResponseEntity cloneDocumentationPost() {
        log.info("axenapi.info.clone.doc.start");
        // If cloneProject throws, the exception leaves the method before the event is published
        // and before the success log.
        String cloneUrl = gitCommandService.cloneProject();
        // Published only after the clone has returned, so listeners see the new working tree. The
        // "CLONE" argument tags what caused the change.
        applicationEventPublisher.publishEvent(new PageLinksService.DocumentationWorkingTreeChangedEvent("CLONE"));
        log.info(messageHelper.getMessage("axenapi.info.clone.doc.success", cloneUrl));
        // The body is the clone URL string itself, not a wrapper object.
        return ResponseEntity.ok().body(cloneUrl);
    }

    /**
     * Добавление файла документации в индекс Git.
     *
     * <p>Добавляет указанный файл документации в staging area для последующего
     * коммита. Если путь не указан, добавляются все измененные файлы.
     * Перед операцией проверяет, что документация доступна для редактирования.</p>
     *
     * <p><strong>Логирование:</strong></p>
     * <ul>
     *   <li>INFO: Старт операции с указанием пути к файлу</li>
     *   <li>INFO: Успешное добавление файла</li>
     * </ul>
     *
     * @param docPath путь к файлу документации для добавления в индекс
     * @return ResponseEntity со статусом операции
     * @see GitCommandService#addFile(String)
     */
    @Override
    public ResponseEntity addDocumentationPost(String docPath) {
        // Runs before any staging, so documentation that is not writable is rejected with nothing
        // added to the index. When no provider is present, the check does nothing.
        assertDocumentationWritableForEdits();
        // A null or blank path stages everything with ".". This branch returns early: it sends no
        // per-page notification, because there is no single page, and it logs no success message.
        if (docPath == null || docPath.isBlank()) {
            log.info("Adding all changed files (no path specified)");
            gitCommandService.addFile(".");
            return new ResponseEntity<>(HttpStatus.OK);
        }
        log.info(messageHelper.getMessage("axenapi.info.add.doc.start") + " docPath=" + docPath);
        gitCommandService.addFile(docPath);
        // The notification comes only after addFile returns, so a failed add never marks the page
        // as edited.
        if (localDocumentationProvider != null) {
            localDocumentationProvider.notifyPageMarkdownEdited(docPath);
        }
        log.info(messageHelper.getMessage("axenapi.info.add.doc.success", docPath));
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Coммит изменений документации.
     *
     * <p>Создает коммит с указанным сообщением.</p>
     *
     * <p><strong>Логирование:</strong></p>
     * <ul>
     *   <li>INFO: Старт создания коммита</li>
     *   <li>INFO: Успешное создание коммита</li>
     * </ul>
     *
     * @param commitDocumentationPostRequest параметры запроса с данными коммита
     * @return ResponseEntity со статусом операции
     * @see GitCommandService#createCommit(String)
     */
    @Override
    public ResponseEntity<Void> commitDocumentationPost(
            CommitDocumentationPostRequest commitDocumentationPostRequest) {
        log.info(messageHelper.getMessage("axenapi.info.commit.doc.start"));
        // A missing request body turns into a null message that createCommit receives as is. The
        // handler does not add a default message.
        String message =
                commitDocumentationPostRequest != null ? commitDocumentationPostRequest.getMessage() : null;
        gitCommandService.createCommit(message);
        log.info(messageHelper.getMessage("axenapi.info.commit.doc.success"));
        // Answers 201 Created with an empty body once createCommit returns. Failures propagate as
        // exceptions.
        return new ResponseEntity<>(HttpStatus.CREATED);
    }

    /**
     * Создание Merge Request для документации.
     *
     * <p>Создает мерж-реквест с заданным названием и, при наличии, в указанную целевую ветку.</p>
     *
     * <p><strong>Логирование:</strong></p>
     * <ul>
     *   <li>INFO: Старт создания мерж-реквеста</li>
     *   <li>INFO: Успешное создание мерж-реквеста</li>
     * </ul>
     *
     * @param createMRDocumentationPostRequest параметры запроса с названием мерж-реквеста
     * @return ResponseEntity с URL созданного мерж-реквеста
     * @see GitCommandService#createMergeRequest(String, String)
     */
    @Override
    public ResponseEntity createMRDocumentationPost(
            CreateMRDocumentationPostRequest createMRDocumentationPostRequest) {
        log.info(messageHelper.getMessage("axenapi.info.merge.request.doc.start"));

        // Если title не указан или пустой - используем случайный UUID
        String title = UUID.randomUUID().toString();

        // A null target branch is passed on unchanged, which leaves the choice of target to
        // createMergeRequest.
        String targetBranch = null;
        if (createMRDocumentationPostRequest != null) {
            String requestTitle = createMRDocumentationPostRequest.getTitle();
            // Если title передан не пустой, используем его
            if (requestTitle != null && !requestTitle.isBlank()) {
                // Surrounding whitespace is trimmed. For example, "  Docs update " becomes "Docs
                // update", and a target branch of " main " becomes "main".
                title = requestTitle.trim();
            }

            String tb = createMRDocumentationPostRequest.getTargetBranch();
            if (tb != null && !tb.isBlank()) {
                targetBranch = tb.trim();
            }
        }

        String url = gitCommandService.createMergeRequest(title, targetBranch);

        // Only a non-null, non-empty URL counts as success and is returned as a plain string with
        // 200. Anything else falls through to the 500 response below.
        if (url != null && !url.isEmpty()) {
            log.info("axenapi.info.merge.request.doc.success", title, url);
            return ResponseEntity.ok().body(url);
        }

        // The log uses ERROR_DOC_CREATE_MR, while the body uses the RESP_ERROR_DOC_CREATE_MR code
        // and message key. Both use the fixed detail "url = null", even when the service returned
        // an empty string.
        log.error(messageHelper.getMessage(AppCodeMessageKey.ERROR_DOC_CREATE_MR, "url = null"));
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(BaseResponse.builder()
                        .code(AppCodeMessageKey.RESP_ERROR_DOC_CREATE_MR.getCode())
                        .message(messageHelper.getMessage(
                                AppCodeMessageKey.RESP_ERROR_DOC_CREATE_MR.getMessageKey(), "url = null"))
                        .build()
                );
    }


    // Методы для установки и изменения git репозиториев
    /**
     * Получить все Git репозитории
     *
     * @return перечисление всех Git репозиториев
     */
    @Override
    public ResponseEntity<List<GitRepoDto>> gitGet() {
        // Maps every stored repository to a GitRepoDto in list order. With no repositories this
        // returns 200 with an empty JSON array.
        List<GitRepoDto> dtos = gitRepositoryService.getList().stream()
                .map(gitRepoMapper::toGitRepoDto)
                .toList();
        return ResponseEntity.ok(dtos);
    }

    /**
     * Удаление репозитория по id
     *
     * @param id - уникальный идентификатор репозитория
     * @return ok
     */
    @Override
    public ResponseEntity gitIdDelete(String id) {
        // Always answers 200 with no body once delete returns. Whether an unknown id fails is
        // decided by the service, whose exception would propagate.
        gitRepositoryService.delete(id);
        return ResponseEntity.ok().build();
    }

    /**
     * Получение репозитория по идентификатору
     *
     * @param id - идентификатор
     * @return найденный по идентификатору репозиторий
     */
    @Override
    public ResponseEntity gitIdGet(String id) {
        // Maps whatever getById returns. A lookup failure surfaces as the service's exception, not
        // as a response built here.
        return ResponseEntity.ok(gitRepoMapper.toGitRepoDto(gitRepositoryService.getById(id)));
    }

    /**
     * Изменение репозитория по идентификатору
     *
     * @param id        - идентификатор репозитория, который необходимо изменить
     * @param gitRepoDto - данные для обновления
     * @return обновленный репозиторий
     */
    @Override
    public ResponseEntity gitIdPut(String id, UpdateGitRepoDto gitRepoDto) {
        // Applies the update DTO through the service and maps the saved entity back to a
        // GitRepoDto for the response.
        return ResponseEntity.ok(gitRepoMapper.toGitRepoDto(gitRepositoryService.put(id, gitRepoDto)));
    }

    /**
     * Создание нового git репозитория, настройка новой интеграции
     *
     * @param gitRepoDto - данные о подключаемом репозитории
     * @return подключенный репозиторий
     */
    @Override
    public ResponseEntity gitPost(@Valid @RequestBody CreateGitRepoDto gitRepoDto) {
        // The request body is validated before the method runs. The entity created by the service
        // is mapped to a DTO and returned with 200, not 201.
        return ResponseEntity.ok(gitRepoMapper.toGitRepoDto(gitRepositoryService.create(gitRepoDto)));
    }

    /**
     * Изменение активации репозитория
     *
     * @param id      - идентификатор репозитория, который необходимо активировать / отключить
     * @param enabled - флаг активации
     * @return результат включения / выключения
     */
    @Override
    public ResponseEntity<ActivationResultDto> gitIdEnabledEnabledPatch(String id, Boolean enabled) {
        // Boolean.TRUE.equals maps a null flag to false, so a request without a usable flag
        // deactivates the repository instead of failing.
        ActivationResultDto result = gitRepositoryService.changeActivation(id, Boolean.TRUE.equals(enabled));
        return ResponseEntity.ok(result);
    }


    /**
     * Получение списка веток
     *
     * <p>Возвращает доступные ветки Git репозитория.</p>
     *
     * @return ResponseEntity со списком веток
     * @see BranchServiceFallbackUtil#getBranchesWithFallback()
     */
    @Override
    public ResponseEntity gitBranchesGet() {
        // The list comes back as is from the helper. An empty list is still 200.
        List<BranchInfo> branches = branchServiceFallbackUtil.getBranchesWithFallback();
        return ResponseEntity.ok(branches);
    }


    /**
     * Удаление ветки по имени
     *
     * @param deleteBranchRequest DTO с данными об удаляемой ветке
     * @return ResponseEntity с результатом удаления
     * @see GitCommandService#deleteBranch(DeleteBranchRequest)
     */
    @Override
    public ResponseEntity gitBranchesDelete(DeleteBranchRequest deleteBranchRequest) {
        // The service builds the DeleteBranchResponse, and this method always wraps it in 200.
        // Failures propagate as exceptions.
        DeleteBranchResponse response = gitCommandService.deleteBranch(deleteBranchRequest);
        return ResponseEntity.ok(response);

    }

    /**
     * Получение статуса документации
     *
     * @return ResponseEntity со статусом
     */
    @Override
    public ResponseEntity documentationStatusGet() {
        log.info(messageHelper.getMessage("axenapi.info.get.doc.status.start"));
        // The status is a plain string returned as the body and echoed in the success log.
        String status = documentationStatusService.getDocumentationStatus();
        log.info(messageHelper.getMessage("axenapi.info.get.doc.status.success", status));
        return ResponseEntity.ok().body(status);
    }


    /**
     * Переключение на ветку
     *
     * <p>Переключает текущую рабочую ветку на указанную.</p>
     *
     * @param name имя ветки для переключения
     * @return ResponseEntity с сообщением об успешном переключении
     * @see GitCommandServiceProvider#checkoutBranch(String)
     */
    @Override
    public ResponseEntity gitCheckoutNameGet(String name) {
        // The switch is done through the provider. The success message is built only after
        // checkoutBranch returns, so a failed checkout never reports success.
        gitCommandServiceProvider.checkoutBranch(name);
        GitCheckoutNameGet200Response response = GitCheckoutNameGet200Response.builder()
                .message(messageHelper.getMessage("axenapi.info.branch.switched", name))
                .build();
        return ResponseEntity.ok(response);
    }

    /**
     * Создание и переключение на новую ветку
     *
     * <p>Создает новую ветку с указанным именем и сразу переключается на неё.</p>
     *
     * @param name имя новой ветки для создания
     * @return ResponseEntity с сообщением об успешном создании
     * @see GitCommandService#createAndCheckoutBranch(String)
     */
    @Override
    public ResponseEntity gitCheckoutNameCreateGet(String name) {
        // Creates the branch and checks it out in one service call. The message is built only if
        // that call returns normally.
        gitCommandService.createAndCheckoutBranch(name);
        GitCheckoutNameCreateGet200Response response = GitCheckoutNameCreateGet200Response.builder()
                .message(messageHelper.getMessage("axenapi.info.branch.created_and_switched", name))
                .build();
        return ResponseEntity.ok(response);
    }

    /**
     * Добавление нескольких файлов документации
     *
     * <p>Добавляет массив путей к файлам в индекс одним запросом.
     * Перед операцией проверяет, что документация доступна для редактирования.</p>
     *
     * <p><strong>Логирование:</strong></p>
     * <ul>
     *   <li>INFO: Старт операции</li>
     *   <li>INFO: Успешное добавление каждого файла</li>
     * </ul>
     *
     * @param docPaths массив путей к файлам документации
     * @return ResponseEntity со статусом операции
     * @see GitCommandService#addFile(String)
     */
    @Override
    public ResponseEntity addDocumentationArrayPost(@RequestBody List<String> docPaths) {
        // The writable check runs once for the whole batch, not once per path.
        assertDocumentationWritableForEdits();
        log.info(messageHelper.getMessage("axenapi.info.add.doc.start")); // Используем существующий ключ
        // Paths are staged one at a time in list order. If addFile throws partway through, earlier
        // paths stay staged and notified, later ones are never touched, and no response is built.
        // An empty list stages nothing and still returns 200.
        for (String docPath : docPaths) {
            gitCommandService.addFile(docPath);
            if (localDocumentationProvider != null) {
                localDocumentationProvider.notifyPageMarkdownEdited(docPath);
            }
            log.info(messageHelper.getMessage("axenapi.info.add.doc.success", docPath)); // Используем существующий ключ
        }
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Обновление репозитория
     *
     * <p>Обновляет локальный репозиторий из удаленного.</p>
     *
     * <p><strong>Логирование:</strong></p>
     * <ul>
     *   <li>INFO: Старт обновления репозитория</li>
     *   <li>INFO: Успешное обновление</li>
     * </ul>
     *
     * @return ResponseEntity со статусом операции
     * @see GitCommandService#updateRepository()
     */
    @Override
    public ResponseEntity gitUpdatePost() {
        log.info(messageHelper.getMessage("axenapi.info.update.repository.start"));
        // Any failure from updateRepository propagates, so the success log and the 200 response
        // only happen after the update completes.
        gitCommandService.updateRepository();
        log.info(messageHelper.getMessage("axenapi.info.update.repository.success"));
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Добавление директории документации
     *
     * <p>Добавляет директорию в Git и отправляет документацию в удаленный репозиторий.
     * Перед операцией проверяет, что документация доступна для редактирования.</p>
     *
     * <p><strong>Логирование:</strong></p>
     * <ul>
     *   <li>INFO: Старт операции</li>
     *   <li>INFO: Успешное добавление директории</li>
     * </ul>
     *
     * @param directoryPath путь к директории для добавления
     * @return ResponseEntity со статусом операции
     * @see GitCommandService#addDirectory(String)
     */
    @Override
    public ResponseEntity addDocumentationDirectoryPost(@RequestBody String directoryPath) {
        // The directory path arrives as the raw request body string and is passed on without
        // trimming or other validation.
        assertDocumentationWritableForEdits();
        log.info(messageHelper.getMessage("axenapi.info.add.directory.start"));
        gitCommandService.addDirectory(directoryPath);
        // The push runs only after addDirectory returns, so a failed add leaves nothing pushed. A
        // failed push propagates after the directory has already been staged.
        gitCommandService.pushDocumentation();
        log.info(messageHelper.getMessage("axenapi.info.add.directory.success", directoryPath));
        return new ResponseEntity<>(HttpStatus.OK);
    }

    // Проверка доступности документации для редактирования, если провайдер локальной документации есть
    private void assertDocumentationWritableForEdits() {
        if (localDocumentationProvider != null) {
            localDocumentationProvider.assertWritableForEdits();
        }
    }

    /**
     * Отправка (push) ветки в удаленный репозиторий
     *
     * <p><strong>Логирование:</strong></p>
     * <ul>
     *   <li>INFO: Старт операции push</li>
     *   <li>INFO: Успешное выполнение push</li>
     * </ul>
     *
     * @param branchName имя ветки для пуша
     * @return ResponseEntity со статусом операции
     * @see GitCommandService#push(String)
     */
    @Override
    public ResponseEntity gitPushBranchNamePost(String branchName) {
        log.info(messageHelper.getMessage("axenapi.info.push.start"));
        // The branch name is passed straight to push. The response is 200 with no body, and errors
        // propagate.
        gitCommandService.push(branchName);
        log.info(messageHelper.getMessage("axenapi.info.push.success"));
        return new ResponseEntity<>(HttpStatus.OK);
    }

    /**
     * Выполнение Rebase для указанной ветки
     *
     * <p><strong>Логирование:</strong></p>
     * <ul>
     *   <li>INFO: Старт и успешное завершение операции с именем ветки</li>
     *   <li>WARN: Невалидные параметры запроса</li>
     *   <li>ERROR: Непредвиденные ошибки с полным stack trace</li>
     * </ul>
     *
     * <p><strong>Обработка ошибок:</strong></p>
     * <ul>
     *   <li>400 Bad Request: Невалидные параметры запроса (IllegalArgumentException)</li>
     *   <li>500 Internal Server Error: Прочие ошибки</li>
     * </ul>
     *
     * @param branchName имя ветки для rebase
     * @return ResponseEntity с объектом {@link BaseResponse}:
     *         <ul>
     *           <li><b>200 OK:</b> Rebase выполнен успешно, код 0, статус "SUCCESS"</li>
     *           <li><b>400 Bad Request:</b> Невалидные входные данные, код AppCodeMessageKey.RESP_ERROR_INVALID_BRANCH, статус "ERROR"</li>
     *           <li><b>500 Internal Server Error:</b> Внутренняя ошибка, код AppCodeMessageKey.RESP_ERROR_REBASE_FAILED, статус "ERROR"</li>
     *         </ul>
     *
     * @see GitCommandService#rebaseBranch(String)
     * @see BaseResponse
     * @see AppCodeMessageKey
     */
    @Override
    public ResponseEntity gitRebaseBranchNamePost(String branchName) {
        // Every exception from the rebase becomes a BaseResponse, so none of them reach the caller
        // as a thrown exception. IllegalArgumentException must stay before the general catch,
        // which the compiler enforces.
        try {
            log.info(messageHelper.getMessage("axenapi.info.rebase.start", branchName));
            gitCommandService.rebaseBranch(branchName);
            log.info(messageHelper.getMessage("axenapi.info.rebase.success", branchName));

            // The success message is resolved twice, once for the log and once for the body, with
            // the same key and branch name. Success always uses code 0 and status "SUCCESS".
            BaseResponse success = BaseResponse.builder()
                    .code(0)
                    .message(messageHelper.getMessage("axenapi.info.rebase.success", branchName))
                    .status("SUCCESS")
                    .build();
            return ResponseEntity.ok(success);
        } catch (IllegalArgumentException e) {
            // Ошибка 400 - невалидные параметры запроса
            log.warn("Некорректные параметры запроса при rebase: {}", branchName, e);
            // An IllegalArgumentException from the service is reported as an invalid branch, 400,
            // with the branch name as the message argument.
            BaseResponse badRequest = BaseResponse.builder()
                    .code(AppCodeMessageKey.RESP_ERROR_INVALID_BRANCH.getCode())
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_INVALID_BRANCH.getMessageKey(), branchName))
                    .status("ERROR")
                    .build();
            return ResponseEntity.badRequest().body(badRequest);
        } catch (Exception e) {
            // Ошибка 500 - непредвиденные ошибки
            log.error("Внутренняя ошибка при выполнении rebase для ветки: {}", branchName, e);
            // Any other exception, including application-specific ones, becomes 500 with the
            // RESP_ERROR_REBASE_FAILED code. The message is localized, and the exception's own
            // text appears only in the log.
            BaseResponse internalError = BaseResponse.builder()
                    .code(AppCodeMessageKey.RESP_ERROR_REBASE_FAILED.getCode())
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REBASE_FAILED.getMessageKey(), branchName))
                    .status("ERROR")
                    .build();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(internalError);
        }
    }

    /**
     * Выполнение Merge указанной ветки
     *
     * <p><strong>Логирование:</strong></p>
     * <ul>
     *   <li>INFO: Старт операции с именем ветки</li>
     *   <li>INFO: Успешное завершение с сообщением об успехе</li>
     *   <li>WARN: Невалидные параметры запроса и merge конфликты</li>
     *   <li>ERROR: Непредвиденные ошибки с полным stack trace</li>
     * </ul>
     *
     * <p><strong>Обработка ошибок:</strong></p>
     * <ul>
     *   <li>400 Bad Request: Невалидные параметры запроса (IllegalArgumentException)</li>
     *   <li>405 Method Not Allowed: Merge конфликт; merge отменяется, в сообщении возвращается diff</li>
     *   <li>500 Internal Server Error: Прочие ошибки</li>
     * </ul>
     *
     * @param branchName имя ветки для merge в текущую ветку
     * @return ResponseEntity с объектом {@link BaseResponse}:
     *         <ul>
     *           <li><b>200 OK:</b> Merge выполнен успешно, код 0, статус "SUCCESS"</li>
     *           <li><b>400 Bad Request:</b> Невалидные входные данные, код AppCodeMessageKey.RESP_ERROR_INVALID_BRANCH, статус "ERROR"</li>
     *           <li><b>405 Method Not Allowed:</b> Merge конфликт, код из исключения, статус "ERROR"</li>
     *           <li><b>500 Internal Server Error:</b> Внутренняя ошибка, код AppCodeMessageKey.RESP_ERROR_MERGE_FAILED, статус "ERROR"</li>
     *         </ul>
     *
     * @see GitCommandService#mergeBranch(String)
     * @see BaseResponse
     * @see AppCodeMessageKey
     */
    @Override
    public ResponseEntity<BaseResponse> gitMergeBranchNamePost(String branchName) {
        try {
            log.info(messageHelper.getMessage("axenapi.info.merge.start", branchName));
            // Merges the named branch into whichever branch is currently checked out.
            gitCommandService.mergeBranch(branchName);
            log.info(messageHelper.getMessage("axenapi.info.merge.success", branchName));

            BaseResponse success = BaseResponse.builder()
                    .code(0)
                    .message(messageHelper.getMessage("axenapi.info.merge.success", branchName))
                    .status("SUCCESS")
                    .build();
            return ResponseEntity.ok(success);

        } catch (IllegalArgumentException e) {
            // Ошибка 400 - невалидные параметры запроса
            log.warn("Некорректные параметры запроса при merge: {}", branchName, e);
            BaseResponse badRequest = BaseResponse.builder()
                    .code(AppCodeMessageKey.RESP_ERROR_INVALID_BRANCH.getCode())
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_INVALID_BRANCH.getMessageKey(), branchName))
                    .status("ERROR")
                    .build();
            return ResponseEntity.badRequest().body(badRequest);
        } catch (GitMergeConflictException e) {
            // Ошибка 405 - конфликт слияния: возвращаем diff и отменяем merge
            log.warn(messageHelper.getMessage(e.getAppCodeMessageKey(), branchName));
            // The diff is read before abortMerge, so it is taken while the conflicted merge is
            // still in place. If either call throws, that exception leaves the method, because the
            // later catch clauses do not cover code inside this catch block.
            String diff = gitCommandService.getDiff();
            gitCommandService.abortMerge();
            // The code comes from the conflict exception's message key. The message field carries
            // the raw diff text rather than a localized sentence.
            BaseResponse conflictResponse = BaseResponse.builder()
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(diff)
                    .status("ERROR")
                    .build();
            // A conflict is reported as 405 Method Not Allowed, so clients must tell it apart from
            // 400 and 500 by status as well as by code.
            return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(conflictResponse);
        } catch (Exception e) {
            // Ошибка 500 - непредвиденные ошибки
            log.error("Внутренняя ошибка при выполнении merge для ветки: {}", branchName, e);
            // Unlike rebase, the body's message is the exception's own text, which may be null.
            BaseResponse internalError = BaseResponse.builder()
                    .code(AppCodeMessageKey.RESP_ERROR_MERGE_FAILED.getCode())
                    .message(e.getMessage())
                    .status("ERROR")
                    .build();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(internalError);
        }
    }

    /**
     * Получение списка изменённых файлов в рабочей директории
     *
     * <p>Возвращает информацию о статусе файлов в рабочей директории Git,
     * включая изменённые, добавленные, удалённые, неиндексированные файлы и другие категории.
     *
     * <p><strong>Логирование:</strong></p>
     * <ul>
     *   <li>INFO: Старт операции</li>
     *   <li>INFO: Успешное получение списка файлов с количеством изменений</li>
     *   <li>ERROR: Ошибки при получении информации о файлах</li>
     * </ul>
     *
     * <p><strong>Обработка ошибок:</strong></p>
     * <ul>
     *   <li>500 Internal Server Error: Внутренняя ошибка Git операций</li>
     * </ul>
     *
     * @return ResponseEntity с объектом {@link ChangedFilesInfo}, содержащим информацию
     *         о статусе файлов в рабочей директории
     * @see GitCommandService#getChangedFiles()
     * @see ChangedFilesInfo
     */
    @Override
    public ResponseEntity gitChangedFilesGet() {
        log.info("Получение списка изменённых файлов");
        try {
            // All eight collections are dereferenced for the log. If any is null, the resulting
            // NullPointerException is caught below and the client gets a 500 instead of the data.
            ChangedFilesInfo changedFiles = gitCommandService.getChangedFiles();

            log.info(
                    "Статус репозитория: changed={}, modified={}, added={}, untracked={}, removed={}, missing={}, conflicting={}, untrackedFolders={}",
                    changedFiles.getChanged().size(),
                    changedFiles.getModified().size(),
                    changedFiles.getAdded().size(),
                    changedFiles.getUntracked().size(),
                    changedFiles.getRemoved().size(),
                    changedFiles.getMissing().size(),
                    changedFiles.getConflicting().size(),
                    changedFiles.getUntrackedFolders().size()
            );

            // On success the body is the ChangedFilesInfo itself, not a BaseResponse.
            return ResponseEntity.ok(changedFiles);
        } catch (Exception e) {
            // Ошибка 500 - непредвиденные ошибки
            log.error("Внутренняя ошибка при получении списка файлов: {}", e.getMessage(), e);
            // The client gets only a generic RESP_UNEXPECTED_ERROR message. The detail stays in
            // the log.
            BaseResponse internalError = BaseResponse.builder()
                    .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey()))
                    .status("ERROR")
                    .build();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(internalError);
        }
    }


    /**
     * Сравнение двух git-ревов или веток: source → target.
     *
     * @param source       имя ревизии/ветки-источника
     * @param target       имя ревизии/ветки-цели
     * @param detectRenames    {@code true} — включить rename detection
     * @param renameLimit лимит количества файлов для rename detection
     * @return перечисление всех изменений
     */
    @Override
    public ResponseEntity gitCompareGet(String source, String target, Boolean detectRenames, Integer renameLimit) {
        log.info("Сравнение ревов source='{}', target='{}'", source, target);
        try {
            // detectRenames and renameLimit may be null and are passed through unchanged, so
            // defaults are left to compareRevs.
            BranchCompareResult result = gitCommandService.compareRevs(source, target, detectRenames, renameLimit);
            return ResponseEntity.ok(result);
        } catch (AxenApiException e) {
            // Application exceptions are rethrown so that whatever handles them outside this
            // controller picks the status. This catch must come before the general Exception
            // catch.
            throw e;
        } catch (Exception e) {
            log.error("Внутренняя ошибка при сравнении ревов: {}", e.getMessage(), e);
            BaseResponse internalError = BaseResponse.builder()
                    .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey()))
                    .status("ERROR")
                    .build();
            // Every other failure becomes a 500 with the generic RESP_UNEXPECTED_ERROR code and
            // message.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(internalError);
        }
    }

    /**
     * Получить diff для конкретного файла из git.
     *
     * @param filePath путь к файлу в репозитории (например, "docs/events/test.yaml")
     * @param source   имя ревизии/ветки-источника
     * @param target   имя ревизии/ветки-цели
     * @return ResponseEntity с диффом для файла
     */
    @Override
    public ResponseEntity gitDiffFilePathGet(String filePath, String source, String target) {
        log.info("Получение diff для файла: {}, source={}, target={}", filePath, source, target);

        // A null or blank path is rejected with 400 and RESP_INVALID_PATH before Git is touched.
        // source and target are not checked here.
        if (filePath == null || filePath.isBlank()) {
            BaseResponse badRequest = BaseResponse.builder()
                    .code(AppCodeMessageKey.RESP_INVALID_PATH.getCode())
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_INVALID_PATH.getMessageKey(), "filePath"))
                    .status("ERROR")
                    .build();
            return ResponseEntity.badRequest().body(badRequest);
        }

        try {
            FileDiff fileDiff = gitCommandService.getFileDiff(filePath, source, target);
            // The service signals a missing file by returning null, which is answered with 404 and
            // ERROR_GIT_FILE_NOT_FOUND. This body sets no status field, unlike the 400 and 500
            // bodies.
            if (fileDiff == null) {
                BaseResponse notFound = BaseResponse.builder()
                        .code(AppCodeMessageKey.ERROR_GIT_FILE_NOT_FOUND.getCode())
                        .message(messageHelper.getMessage(AppCodeMessageKey.ERROR_GIT_FILE_NOT_FOUND.getMessageKey(), filePath))
                        .build();
                return ResponseEntity.status(HttpStatus.NOT_FOUND).body(notFound);
            }
            return ResponseEntity.ok(fileDiff);
        } catch (AxenApiException e) {
            // As in the compare handler, application exceptions are rethrown, and only other
            // exceptions are turned into a generic 500 below.
            throw e;
        } catch (Exception e) {
            log.error("Внутренняя ошибка при получении diff для файла {}: {}", filePath, e.getMessage(), e);
            BaseResponse internalError = BaseResponse.builder()
                    .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey()))
                    .status("ERROR")
                    .build();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(internalError);
        }
    }

    @Override
    public ResponseEntity<GitRepositoryInfo> gitRepositoryIdInfoGet(UUID repositoryId) {
        // Resolves info by repository UUID through the provider. Errors propagate without
        // translation.
        GitRepositoryInfo info = gitCommandServiceProvider.getRepositoryInfo(repositoryId);
        return ResponseEntity.ok(info);
    }

    @Override
    public ResponseEntity documentationGitInfoGet( String filePath) {
        try {
            // Resolves repository info from a file path. A NotFoundException becomes 404 with
            // REPOSITORY_NOT_FOUND. Every other exception, including application ones, becomes a
            // generic 500. Nothing is logged on either path, and neither body sets a status field.
            GitRepositoryInfo info = gitCommandService.getRepositoryInfo(filePath);
            return ResponseEntity.ok(info);
        } catch (NotFoundException e) {
            BaseResponse response = BaseResponse.builder()
                    .code(AppCodeMessageKey.REPOSITORY_NOT_FOUND.getCode())
                    .message(messageHelper.getMessage(AppCodeMessageKey.REPOSITORY_NOT_FOUND.getMessageKey()))
                    .build();
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(response);

        } catch (Exception e) {
            BaseResponse response = BaseResponse.builder()
                    .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey()))
                    .build();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    /**
     * Откат всех незакоммиченных изменений в репозитории.
     *
     * @param revertChangesRequest DTO с параметрами отката; если не передан, используется запрос по умолчанию
     * @return ResponseEntity с объектом {@link RevertChangesResponse}
     * @see AxenAPIGitController#gitChangedFilesGet()
     * @see GitCommandService#revertChanges(RevertChangesRequest)
     */
    @Override
    public ResponseEntity<RevertChangesResponse> gitRevertChanges(RevertChangesRequest revertChangesRequest) {
        log.info("Запрос отката незакоммиченных изменений");
        // Используем дефолтный запрос если не передан
        RevertChangesRequest request = revertChangesRequest != null ? revertChangesRequest : new RevertChangesRequest();
        RevertChangesResponse response = gitCommandService.revertChanges(request);
        return ResponseEntity.ok(response);
    }


    /**
     * Импортирует граф событий из указанного Git-репозитория.
     *
     * Если передан непустой заголовок Authorization, в качестве токена используется он,
     * иначе используется токен из запроса.
     *
     * @param request         параметры импорта (repository, authType, token, username, password)
     * @param authorization   опциональный заголовок Authorization с токеном
     *
     * @return объект EventGraphDTO либо {@link BaseResponse} с ошибкой
     */
    @Override
    public ResponseEntity importEventGraphFromRepoPost(
            @Valid @RequestBody ImportEventGraphFromRepoPostRequest request,
            @RequestHeader(value = "Authorization", required = false) String authorization
    ) {
        try {
            // Если заголовок Authorization не передан или пустой — используем token из request
            String effectiveToken = Optional.ofNullable(authorization)
                    .filter(s -> !s.isBlank())
                    .orElse(request.getToken());
            EventGraphDTO dto = eventGraphFromRepoService
                    .importEventGraphFromRepo(
                            request.getRepository(),
                            request.getAuthType(),
                            effectiveToken,
                            request.getUsername(),
                            request.getPassword()
                    );
            return ResponseEntity.ok(dto);
        } catch (IllegalStateException authEx) {
            BaseResponse resp = new BaseResponse();
            resp.setStatus("ERROR");
            resp.setMessage("Authorization failed: " + authEx.getMessage());
            resp.setCode(400);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(resp);
        } catch (IllegalArgumentException invalidRepo) {
            BaseResponse resp = new BaseResponse();
            resp.setStatus("ERROR");
            resp.setMessage(invalidRepo.getMessage());
            resp.setCode(400);
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(resp);
        } catch (Exception ex) {
            // Any other failure is 500 with the exception text appended after "Internal import
            // error: ". Nothing is logged.
            BaseResponse err = new BaseResponse();
            err.setStatus("ERROR");
            err.setMessage("Internal import error: " + ex.getMessage());
            err.setCode(500);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(err);
        }
    }

    /**
     * Добавление файла или папки в .gitignore
     *
     * <p>Добавляет указанный путь к файлу или папке в .gitignore.
     * При пустом пути возвращается 400 Bad Request.</p>
     *
     * @param request DTO с путем к файлу/папке для добавления в .gitignore
     * @return ResponseEntity со статусом операции
     */
    @Override
    public ResponseEntity<Void> addToGitIgnore(@RequestBody GitignoreAddRequest request) {
        // A null or blank path answers 400 with an empty body, before .gitignore is touched. A
        // missing request body is already rejected when Spring binds it, since @RequestBody is
        // required by default.
        if (request.getFilePath() == null || request.getFilePath().isBlank()) {
            return ResponseEntity.badRequest().build();
        }
        // The path is passed on exactly as received, without trimming, and any failure from the
        // service propagates.
        gitCommandService.addToGitIgnore(request.getFilePath());
        return ResponseEntity.ok().build();
    }
}
