/*
 * Result of a status lookup by id. It is built from the same registry lookup as the plain
 * operation lookup, so Found carries the whole stored operation and NotFound the unmatched id.
 */
package pro.drarinia.axenapi.web.service.git.conflict;

import java.util.UUID;

import pro.drarinia.axenapi.web.model.ConflictOperation;

/**
 * Статус операции конфликта по id: файлы конфликта и число разрешённых.
 */
public sealed interface GitConflictOperationStatusOutcome
        permits GitConflictOperationStatusOutcome.Found,
                GitConflictOperationStatusOutcome.NotFound {

    record Found(ConflictOperation body) implements GitConflictOperationStatusOutcome {}

    record NotFound(UUID operationId) implements GitConflictOperationStatusOutcome {}
}
