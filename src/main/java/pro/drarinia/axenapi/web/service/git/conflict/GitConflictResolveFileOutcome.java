/*
 * Result of resolving one conflicting path with our side, their side or given content. Success
 * carries the operation, NotFound an unknown id, FileNotFound a path outside its conflict list,
 * BadRequest a missing path, strategy or content, and Error a failure.
 */
package pro.drarinia.axenapi.web.service.git.conflict;

import java.util.UUID;

import pro.drarinia.axenapi.web.model.ConflictOperation;

/**
 * Результат разрешения одного конфликтного файла.
 */
public sealed interface GitConflictResolveFileOutcome
        permits GitConflictResolveFileOutcome.Success,
                GitConflictResolveFileOutcome.NotFound,
                GitConflictResolveFileOutcome.FileNotFound,
                GitConflictResolveFileOutcome.BadRequest,
                GitConflictResolveFileOutcome.Error {

    record Success(ConflictOperation body) implements GitConflictResolveFileOutcome {}

    record NotFound(UUID operationId) implements GitConflictResolveFileOutcome {}

    /**
     * Holds the requested path exactly as the caller gave it.
     */
    record FileNotFound(String path) implements GitConflictResolveFileOutcome {}

    /**
     * Holds the name of the rejected parameter, not a readable message.
     */
    record BadRequest(String parameter) implements GitConflictResolveFileOutcome {}

    record Error(String message) implements GitConflictResolveFileOutcome {}
}
