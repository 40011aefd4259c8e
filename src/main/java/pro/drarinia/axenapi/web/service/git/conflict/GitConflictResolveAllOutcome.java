/*
 * Result of resolving every unresolved file of an operation with one side. Success returns the
 * operation, NotFound an unknown id, BadRequest a missing strategy, and Error a Git or I/O
 * failure.
 */
package pro.drarinia.axenapi.web.service.git.conflict;

import java.util.UUID;

import pro.drarinia.axenapi.web.model.ConflictOperation;

/**
 * Результат разрешения всех конфликтных файлов одной стратегией.
 */
public sealed interface GitConflictResolveAllOutcome
        permits GitConflictResolveAllOutcome.Success,
                GitConflictResolveAllOutcome.NotFound,
                GitConflictResolveAllOutcome.BadRequest,
                GitConflictResolveAllOutcome.Error {

    /**
     * Carries the operation as the service found it in the registry at the start of the call.
     */
    record Success(ConflictOperation body) implements GitConflictResolveAllOutcome {}

    record NotFound(UUID operationId) implements GitConflictResolveAllOutcome {}

    /**
     * Holds the name of the rejected parameter, not a readable message.
     */
    record BadRequest(String parameter) implements GitConflictResolveAllOutcome {}

    record Error(String message) implements GitConflictResolveAllOutcome {}
}
