/*
 * Wraps BranchService so that listing branches degrades to local branches when the full listing
 * fails. getBranchesWithFallback tries getBranches first. Request, not-found, branch and
 * authorization errors are rethrown unchanged. Any other exception is logged as a warning and
 * answered with getLocalBranches.
 */
package pro.drarinia.axenapi.web.util;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.git.GitAuthorizationException;
import pro.drarinia.axenapi.web.exception.git.GitBranchesException;
import pro.drarinia.axenapi.web.model.BranchInfo;
import pro.drarinia.axenapi.web.service.BranchService;

@Component
@RequiredArgsConstructor
public class BranchServiceFallbackUtil {
    private final BranchService branchService;

    public List<BranchInfo> getBranchesWithFallback() {
        try {
            return branchService.getBranches();
        } catch (Exception e) {
            if (isExceptionThatShouldBeThrown(e)) {
                throw e;
            }
            // Для сетевых или других ошибок возвращаем только локальные ветки
            Logger log = LoggerFactory.getLogger(getClass());
            log.warn("Failed to get all branches (possibly due to connection issues), falling back to local branches only: {}", e.getMessage());
            // A failure inside getLocalBranches is not caught and reaches the caller.
            return branchService.getLocalBranches();
        }
    }

    /**
     * Only these four types and their subclasses bypass the fallback.
     */
    private boolean isExceptionThatShouldBeThrown(Exception e) {
        return e instanceof BadRequestException || 
               e instanceof NotFoundException || 
               e instanceof GitBranchesException || 
               e instanceof GitAuthorizationException;
    }
}
