/*
 * Reports how completing a conflict operation ended. Success follows the merge commit, the rebase
 * continue or the reset. NotFound echoes an unregistered id, and Error carries the failure
 * message.
 */
package pro.drarinia.axenapi.web.service.git.conflict;

import java.util.UUID;

import pro.drarinia.axenapi.web.model.ConflictOperation;
import pro.drarinia.axenapi.web.model.GitConflictOperationSuccess;

/**
 * Результат завершения операции конфликта; Unresolved — в рабочем дереве остались конфликты.
 */
public sealed interface GitConflictCompleteOutcome
        permits GitConflictCompleteOutcome.Success,
                GitConflictCompleteOutcome.Unresolved,
                GitConflictCompleteOutcome.NotFound,
                GitConflictCompleteOutcome.Error {

    record Success(GitConflictOperationSuccess body) implements GitConflictCompleteOutcome {}

    /**
     * Also returned when continuing a rebase stops on new conflicts; the body is then the newly
     * registered operation, under a new id.
     */
    record Unresolved(ConflictOperation body) implements GitConflictCompleteOutcome {}

    record NotFound(UUID operationId) implements GitConflictCompleteOutcome {}

    record Error(String message) implements GitConflictCompleteOutcome {}
}
