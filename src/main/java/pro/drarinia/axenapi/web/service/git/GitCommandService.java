package pro.drarinia.axenapi.web.service.git;

import java.util.Collection;
import java.util.UUID;

import org.springframework.lang.Nullable;

import pro.drarinia.axenapi.web.model.BranchCompareResult;
import pro.drarinia.axenapi.web.model.ChangedFilesInfo;
import pro.drarinia.axenapi.web.model.DeleteBranchRequest;
import pro.drarinia.axenapi.web.model.DeleteBranchResponse;
import pro.drarinia.axenapi.web.model.FileDiff;
import pro.drarinia.axenapi.web.model.GitRepositoryInfo;
import pro.drarinia.axenapi.web.model.RevertChangesRequest;
import pro.drarinia.axenapi.web.model.RevertChangesResponse;

/**
 * Сервис для работы с Git командами.
 * 
 * <p>Предоставляет высокоуровневые операции для работы с Git репозиториями,
 * включая клонирование, коммиты, управление ветками и синхронизацию.</p>
 * 
 * <p>Основные функции:
 * <ul>
 *   <li>Управление репозиторием (клонирование, обновление)</li>
 *   <li>Операции с коммитами и ветками</li>
 *   <li>Слияние и rebase операции</li>
 *   <li>Управление stash и файлами</li>
 * </ul>
 * </p>
 */
public interface GitCommandService {

    /**
     * Клонирует Git репозиторий для текущей сессии пользователя.
     * 
     * <p>Создает Git репозиторий в папке пользователя.</p>
     */
    String cloneProject();

    /**
     * Дописывает нужные строки в .gitattributes рабочей копии репозитория (идемпотентно).
     */
    void ensureGitAttributes();

    /**
     * Выполняет git add . и git commit с заданным сообщением.
     * 
     * @param message сообщение коммита
     */
    void createCommit(@Nullable String message);

    /**
     * Проверяет, есть ли изменения в документации репозитория.
     * 
     * @return true, если есть изменения, false в противном случае
     */
    boolean hasChanged();

    /**
     * Добавляет файл в индекс Git.
     * 
     * @param filePath путь к файлу для добавления
     */
    void addFile(String filePath);

    /**
     * Одна {@code git add}, выполняемая только после проверки {@code git check-ignore -q} для каждого
     * нового пути, чтобы не попасть под {@code .gitignore} и не получить ожидаемый код 1.
     */
    void stageDocumentationRename(Collection<String> oldPathsToRemove, Collection<String> newPathsToAdd);

    /** Удаление путей из индекса (rm --cached), если к ним применим {@code .gitignore}. */
    void stageDocumentationDelete(Collection<String> oldPathsToRemove);

    /**
     * Создает мерж реквест (mr)/пулл реквест (pr).
     * 
     * @param sourceBranch исходная ветка (откуда берутся изменения)
     * @param targetBranch целевая ветка (куда вливаются изменения)
     * @return MR/PR ID, links and iid
     */
    String createMergeRequest(String sourceBranch, String targetBranch);

    /**
     * Создает новую ветку и переключается на неё.
     * 
     * @param branchName имя ветки
     */
    void createAndCheckoutBranch(String branchName);

    /**
     * Переключается на указанную ветку.
     * 
     * @param branchName имя ветки
     */
    void checkout(String branchName);

    /**
     * Обновляет репозиторий (pull изменений).
     */
    void updateRepository();

    /**
     * Получает информацию о репозитории по ID.
     * 
     * @param idGitRepository ID репозитория
     * @return информация о репозитории
     */
    GitRepositoryInfo getRepositoryInfo(UUID idGitRepository);

    /**
     * String form of the lookup above. Repository ids are held as text elsewhere, for example
     * GitRepo.getId(), so callers can use this overload without converting to UUID first.
     */
    GitRepositoryInfo getRepositoryInfo(String idGitRepository);

    /**
     * Добавляет директорию в рабочую область Git репозитория.
     * 
     * @param path путь к директории для добавления
     */
    void addDirectory(String path);

    /**
     * Выполняет push изменений в удаленный репозиторий для текущей ветки.
     */
    void pushDocumentation();

    /**
     * Выполняет push изменений в удаленный репозиторий для указанной ветки.
     * 
     * @param branchName имя ветки для push
     */
    void push(String branchName);

    /**
     * Выполняет rebase указанной ветки.
     * 
     * @param branchName имя ветки для rebase
     */
    void rebaseBranch(String branchName);

    /**
     * Выполняет слияние указанной ветки в текущую ветку.
     * 
     * @param branchName имя ветки для слияния
     */
    void mergeBranch(String branchName);

    /**
     * Получает diff текущих изменений в рабочей директории.
     * 
     * @return строка с diff изменений
     */
    String getDiff();

    /**
     * Получает подробную информацию о diff для конкретного файла.
     * 
     * @param filePath путь к файлу
     * @return объект FileDiff с номерами строк и содержимым изменений
     */
    FileDiff getDetailedDiffForFile(String filePath);

    /**
     * Получает список изменённых файлов с подробной информацией о количестве строк.
     * 
     * @return объект ChangedFilesInfo с общей информацией и списком изменённых файлов
     */
    ChangedFilesInfo getChangedFiles();

    /**
     * Отменяет указанные изменения файлов в рабочей директории и/или индексе.
     * 
     * @param request запрос с описанием файлов и режимов отмены
     * @return результат операции с информацией о сброшенных файлах
     */
    RevertChangesResponse revertChanges(RevertChangesRequest request);

    /**
     * Сравнивает две ревизии (ветки, теги или коммиты) и возвращает список изменённых файлов.
     *
     * @param baseRev         базовая ревизия (sourceRev)
     * @param headRev         целевая ревизия (targetRev)
     * @param ignoreWhitespace игнорировать изменения пробелов
     * @param contextLines     количество строк контекста
     * @return список изменённых файлов между ревизиями
     */
    BranchCompareResult compareRevs(String baseRev, String headRev,
                                    Boolean ignoreWhitespace, Integer contextLines);

    /**
     * Получает подробную информацию о diff для конкретного файла с указанием базовой и целевой ревизий.
     *
     * @param baseRev   базовая ревизия (sourceRev)
     * @param headRev   целевая ревизия (targetRev)
     * @param filePath  путь к файлу
     * @return объект FileDiff с номерами строк и содержимым изменений
     */
    FileDiff getFileDiff(String baseRev, String headRev, String filePath);

    /**
     * Отменяет незавершённое слияние (fast-forward или обычное).
     */
    void abortMerge();

    /**
     * Удаляет ветку.
     *
     * @param request запрос на удаление ветки
     * @return результат операции
     */
    DeleteBranchResponse deleteBranch(DeleteBranchRequest request);

    /**
     * Возвращает имя текущей ветки (или "HEAD" при detached HEAD).
     */
    String getCurrentBranch();

    /**
     * Возвращает полный SHA последнего коммита в текущей ветке.
     */
    String getLatestCommitHash();

    /**
     * Возвращает отслеживаемый файл в состояние HEAD (для отката удаления).
     */
    void resetFile(String filePath);

    /**
     * Проверяет, что рабочая директория репозитория безопасна для операций.
     * При любых проблемах (detached HEAD, мусорные файлы, залипшие rebase/merge/cherry-pick,
     * рассинхрон с origin и т.д.) — пытается автоматически привести в порядок.
     *
     * @param repositoryId ID репозитория
     * @return true, если после возможных исправлений репозиторий готов к операциям
     */
    boolean isSafe(UUID repositoryId);

    /**
     * Добавляет указанный паттерн в .gitignore корня репозитория (идемпотентно).
     *
     * @param pattern паттерн для добавления (или путь — будет конвертирован в паттерн)
     */
    void addToGitIgnore(String pattern);

    /**
     * Удаляет конкретный stash по ссылке, не затрагивая остальные.
     *
     * @param stashRef ссылка на stash ("stash@{N}") или SHA stash-коммита
     */
    void dropStash(String stashRef);
}
