/*
 * Tells whether a conflict operation is currently registered. Active wraps it for the response,
 * and None is returned when the registry has no active operation.
 */
package pro.drarinia.axenapi.web.service.git.conflict;

import pro.drarinia.axenapi.web.model.ConflictOperation;

/**
 * Активная операция конфликта, если она есть.
 */
public sealed interface GitConflictActiveOutcome
        permits GitConflictActiveOutcome.Active,
                GitConflictActiveOutcome.None {

    record Active(ConflictOperation body) implements GitConflictActiveOutcome {}

    record None() implements GitConflictActiveOutcome {}
}
