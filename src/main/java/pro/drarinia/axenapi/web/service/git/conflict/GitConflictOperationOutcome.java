/*
 * Result of looking up a conflict operation by id in the registry. Found wraps the stored
 * operation, and NotFound echoes the id that matched nothing.
 */
package pro.drarinia.axenapi.web.service.git.conflict;

import java.util.UUID;

import pro.drarinia.axenapi.web.model.ConflictOperation;

/**
 * Операция конфликта по id.
 */
public sealed interface GitConflictOperationOutcome
        permits GitConflictOperationOutcome.Found,
                GitConflictOperationOutcome.NotFound {

    record Found(ConflictOperation body) implements GitConflictOperationOutcome {}

    record NotFound(UUID operationId) implements GitConflictOperationOutcome {}
}
