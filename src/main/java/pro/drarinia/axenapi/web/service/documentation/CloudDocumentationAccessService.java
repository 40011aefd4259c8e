/*
 * Cloud implementation of resolve. It turns a requested repository, project and branch into a
 * scope, checking each part against what the admin service reports for the current caller. Any
 * mismatch raises DocumentationAccessDeniedException. Nothing is cached, so every call asks the
 * admin service again.
 */
package pro.drarinia.axenapi.web.service.documentation;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.annotation.CloudProfile;
import pro.drarinia.axenapi.web.exception.DocumentationAccessDeniedException;
import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;
import pro.drarinia.axenapi.web.service.BranchService;
import pro.drarinia.axenapi.web.service.admin.AdminService;

/**
 * The caller's repositories as the admin service lists them for the current token: a requested
 * repository must be one of them, a requested project the repository's own, a requested branch
 * one of the repository's branches. Without a repository the active one is used, without a branch
 * the session branch.
 */
@Service
@CloudProfile
@RequiredArgsConstructor
public class CloudDocumentationAccessService implements DocumentationAccessService {

    private final AdminService adminService;
    private final BranchService branchService;

    @Override
    public ResolvedDocumentationScope resolve(DocumentationRepositoryContext context) {
        // A null context is treated like one with every part null.
        DocumentationRepositoryContext ctx = context != null ? context : DocumentationRepositoryContext.empty();
        // A repository id that is not in the caller's list is refused like any other mismatch.
        AdminGitRepositoryInfo repository = ctx.repositoryId() == null
                ? adminService.getActiveRepository()
                : adminService.getRepositories().stream()
                        .filter(r -> ctx.repositoryId().equals(r.getId()))
                        .findFirst()
                        .orElseThrow(DocumentationAccessDeniedException::new);
        // The project check also applies when the active repository was chosen.
        if (ctx.projectId() != null && !ctx.projectId().equals(repository.getProjectId())) {
            throw new DocumentationAccessDeniedException();
        }
        if (ctx.branch() == null || ctx.branch().isBlank()) {
            return new ResolvedDocumentationScope(repository, branchService.getCurrentBranch().getName());
        }
        // The branch is trimmed before the lookup, so a name with surrounding spaces still
        // matches.
        String branch = ctx.branch().trim();
        if (adminService.getRepositoryBranches(repository.getId()).stream().noneMatch(b -> branch.equals(b.getName()))) {
            throw new DocumentationAccessDeniedException();
        }
        return new ResolvedDocumentationScope(repository, branch);
    }
}
