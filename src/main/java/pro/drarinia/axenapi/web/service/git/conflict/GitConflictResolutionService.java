package pro.drarinia.axenapi.web.service.git.conflict;

import java.util.UUID;

import org.eclipse.jgit.api.Git;

import pro.drarinia.axenapi.web.model.ConflictResolutionStrategy;
import pro.drarinia.axenapi.web.model.ConflictResolveAllStrategy;

/**
 * Service for detecting Git conflicts during merge/rebase and managing
 * the conflict resolution lifecycle.
 */
public interface GitConflictResolutionService {

    /**
     * Выполняет merge ветки в текущую. В случае успеха возвращает
     * {@link GitConflictMergeOutcome.Success}, при конфликтах —
     * {@link GitConflictMergeOutcome.Conflicts}.
     */
    GitConflictMergeOutcome merge(String branchName, Boolean fastForwardOnly);

    /**
     * Выполняет rebase текущей ветки на указанную. В случае успеха возвращает
     * {@link GitConflictMergeOutcome.Success}, при конфликтах —
     * {@link GitConflictMergeOutcome.Conflicts}.
     */
    GitConflictMergeOutcome rebase(String branchName);

    /**
     * Регистрирует операцию конфликта по уже открытому JGit {@link Git}.
     * @return {@link GitConflictMergeOutcome.Conflicts} с зарегистрированной операцией
     */
    GitConflictMergeOutcome.Conflicts registerMergeConflictOperation(
            Git git, String sourceBranch, String targetBranch, boolean isRebase);

    /**
     * Возвращает активную операцию конфликта, если она есть.
     */
    GitConflictActiveOutcome getActive();

    /**
     * Возвращает операцию конфликта по id.
     */
    GitConflictOperationOutcome getOperation(UUID operationId);

    /**
     * Возвращает статус операции конфликта по id.
     */
    GitConflictOperationStatusOutcome getOperationStatus(UUID operationId);

    /**
     * Завершает операцию конфликта.
     */
    GitConflictCompleteOutcome completeOperation(UUID operationId);

    /**
     * Прерывает операцию конфликта.
     */
    GitConflictAbortOutcome abortOperation(UUID operationId);

    /**
     * Применяет стратегию разрешения для всех конфликтных файлов разом.
     */
    GitConflictResolveAllOutcome resolveAllOperation(UUID operationId,
                                                     ConflictResolveAllStrategy resolveAllStrategy);

    /**
     * Возвращает версии конфликтного файла.
     */
    GitConflictFileVersionsOutcome getConflictFileVersions(UUID operationId, String parameter);

    /**
     * Применяет стратегию разрешения для одного конфликтного файла.
     */
    GitConflictResolveFileOutcome resolveConflictFile(UUID operationId, String parameter, 
                                                      ConflictResolutionStrategy conflictResolutionStrategy,
                                                      String content);
}
