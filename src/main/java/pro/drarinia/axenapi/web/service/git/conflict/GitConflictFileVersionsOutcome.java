/*
 * Returns the texts of one conflicting file's index stages, or the reason they were not read.
 * NotFound is an unknown operation, FileNotFound a path outside its conflict list, BadRequest a
 * blank path, and Error a read failure.
 */
package pro.drarinia.axenapi.web.service.git.conflict;

import java.util.UUID;

/**
 * Версии конфликтного файла: общая база, «наша» и «их» (null — версии нет на этой стороне).
 */
public sealed interface GitConflictFileVersionsOutcome
        permits GitConflictFileVersionsOutcome.Success,
                GitConflictFileVersionsOutcome.NotFound,
                GitConflictFileVersionsOutcome.FileNotFound,
                GitConflictFileVersionsOutcome.BadRequest,
                GitConflictFileVersionsOutcome.Error {

    /**
     * Each text is decoded as UTF-8 from one index stage: base from stage 1, ours from stage 2 and
     * theirs from stage 3.
     */
    record Versions(String path, String base, String ours, String theirs) {}

    record Success(Versions body) implements GitConflictFileVersionsOutcome {}

    record NotFound(UUID operationId) implements GitConflictFileVersionsOutcome {}

    record FileNotFound(String path) implements GitConflictFileVersionsOutcome {}

    /**
     * Holds the name of the rejected parameter, not a readable message.
     */
    record BadRequest(String parameter) implements GitConflictFileVersionsOutcome {}

    record Error(String message) implements GitConflictFileVersionsOutcome {}
}
