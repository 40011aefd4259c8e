/*
 * Reports how aborting a registered conflict operation ended. Success carries the response body
 * with the operation id. NotFound echoes an id the registry did not know. Error carries the
 * failure message from Git or from a state error.
 */
package pro.drarinia.axenapi.web.service.git.conflict;

import java.util.UUID;

import pro.drarinia.axenapi.web.model.GitConflictOperationSuccess;

/**
 * Результат прерывания операции конфликта.
 */
public sealed interface GitConflictAbortOutcome
        permits GitConflictAbortOutcome.Success,
                GitConflictAbortOutcome.NotFound,
                GitConflictAbortOutcome.Error {

    record Success(GitConflictOperationSuccess body) implements GitConflictAbortOutcome {}

    record NotFound(UUID operationId) implements GitConflictAbortOutcome {}

    record Error(String message) implements GitConflictAbortOutcome {}
}
