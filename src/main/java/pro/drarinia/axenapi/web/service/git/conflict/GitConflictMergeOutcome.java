/*
 * Closed set of results for carrying changes over from one branch, shared by merge and rebase;
 * callers switch over the five records, each holding a response body, the rejected parameter or
 * branch name, or an error message.
 */
package pro.drarinia.axenapi.web.service.git.conflict;

import pro.drarinia.axenapi.web.model.ConflictOperation;
import pro.drarinia.axenapi.web.model.GitConflictOperationSuccess;

/**
 * Результат переноса изменений с конкретной ветки — общий для merge и rebase.
 */
public sealed interface GitConflictMergeOutcome
        permits GitConflictMergeOutcome.Conflicts,
                GitConflictMergeOutcome.Success,
                GitConflictMergeOutcome.BadRequest,
                GitConflictMergeOutcome.BranchNotFound,
                GitConflictMergeOutcome.Error {

    /**
     * Only Success and Conflicts carry ready response models; the other three carry just a string.
     */
    record Success(GitConflictOperationSuccess body) implements GitConflictMergeOutcome {}

    record Conflicts(ConflictOperation body) implements GitConflictMergeOutcome {}

    record BadRequest(String parameter) implements GitConflictMergeOutcome {}

    record BranchNotFound(String branchName) implements GitConflictMergeOutcome {}

    record Error(String message) implements GitConflictMergeOutcome {}
}
