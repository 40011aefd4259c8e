/*
 * Checks a documentation request against the one active documentation repository and the currently
 * checked-out branch, for the non-cloud profile. resolve first loads the active repository, then
 * rejects any requested repository id that differs from it, then checks the requested branch
 * against the current one or falls back to it, and returns a scope holding only the active id and
 * that branch name.
 */
package pro.drarinia.axenapi.web.service.documentation;

import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.GitRepoType;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.DocumentationAccessDeniedException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;
import pro.drarinia.axenapi.web.service.BranchService;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;

@Service
@NonCloudProfile
@RequiredArgsConstructor
public class LocalDocumentationAccessService implements DocumentationAccessService {

	private final BranchService branchService;
	private final GitRepositoryService gitRepositoryService;

	@Override
	public ResolvedDocumentationScope resolve(DocumentationRepositoryContext context) {
		// A null context is treated as empty, so it resolves to the active repository and the
		// current branch.
		DocumentationRepositoryContext ctx = context != null ? context : DocumentationRepositoryContext.empty();
		GitRepo active = gitRepositoryService.getDocumentationGitRepository();
		// A missing or blank active id is reported as a bad request rather than denied access; it
		// also keeps UUID.fromString below from getting a blank id.
		if (active == null || active.getId() == null || active.getId().isBlank()) {
			throw new BadRequestException(AppCodeMessageKey.REPOSITORY_NOT_FOUND);
		}
		// Запрошенный репозиторий должен быть активным репозиторием документации
		if (ctx.repositoryId() != null) {
			GitRepo requested;
			try {
				requested = gitRepositoryService.getById(ctx.repositoryId().toString());
			} catch (NotFoundException e) {
				throw new DocumentationAccessDeniedException();
			}
			if (requested == null || requested.getType() != GitRepoType.DOCUMENTATION) {
				throw new DocumentationAccessDeniedException();
			}
			if (!Objects.equals(active.getId(), requested.getId())) {
				throw new DocumentationAccessDeniedException();
			}
		}
		// Доступна только текущая ветка
		final String branch;
		if (ctx.branch() != null && !ctx.branch().isBlank()) {
			// The branch is trimmed before comparing, so " main " matches a current branch named
			// "main"; a blank value takes the default branch instead.
			branch = ctx.branch().trim();
			String current = branchService.getCurrentBranch().getName();
			if (!branch.equals(current)) {
				throw new DocumentationAccessDeniedException();
			}
		} else {
			branch = branchService.getCurrentBranch().getName();
		}
		AdminGitRepositoryInfo info = new AdminGitRepositoryInfo();
		// UUID.fromString throws IllegalArgumentException if the stored id is not UUID text.
		info.setId(UUID.fromString(active.getId()));
		return new ResolvedDocumentationScope(info, branch);
	}
}
