/*
 * Works out one status for the documentation on the local repository's current branch. It asks
 * GitLab for merge requests from that branch into the default branch and, when needed, compares
 * the two branches. getDocumentationStatus calls checkDocStatus, which takes the newest merge
 * request from getLastMergeRequest and maps its state to a MergeRequestStatus or
 * DocumentationStatus name; merged and unrecognised states fall through to the branch compare in
 * checkActualBranch. GitLab and IO failures reach the caller as GitException with HTTP 400, except
 * failures of the compare itself, which count as ACTUAL.
 */
package pro.drarinia.axenapi.web.service.git.status;

import java.io.IOException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.gitlab4j.api.GitLabApi;
import org.gitlab4j.api.GitLabApiException;
import org.gitlab4j.api.models.CompareResults;
import org.gitlab4j.api.models.MergeRequest;
import org.gitlab4j.api.models.MergeRequestFilter;
import org.gitlab4j.api.models.Project;
import org.gitlab4j.models.Constants;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.git.GitException;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.service.git.status.enums.DocumentationStatus;
import pro.drarinia.axenapi.web.service.git.status.enums.MergeRequestStatus;

@Service
@RequiredArgsConstructor
public class DocumentationStatusService {

    /**
     * Supplies the GitLab client, the project, the local repository's current branch and the
     * default branch; every GitLab call here takes these from it.
     */
    private final LocalGitRepositoryService localGitRepositoryService;

    /**
     * Получает статус документации. Может возвращаться статус с документацией и merge request`а
     *
     * @return String {@link DocumentationStatus#name()} или {@link MergeRequestStatus#name()}
     */
    public String getDocumentationStatus() {
        try {
            String status = checkDocStatus();
            // PUBLISHED is reported to the caller as ACTUAL, so PUBLISHED never leaves this
            // method; every other name passes through. For example, a merged request with an empty
            // compare gives PUBLISHED and then ACTUAL, while a merged request with diffs gives
            // OUTDATED unchanged.
            if (!status.equals(MergeRequestStatus.PUBLISHED.name())) {
                return status;
            }

            return DocumentationStatus.ACTUAL.name();
        } catch (GitLabApiException | IOException e) {
            // Keeps the original message but tags it with ERROR_GET_STATUS_DOC and a 400 status.
            throw new GitException(e.getMessage(), AppCodeMessageKey.ERROR_GET_STATUS_DOC, HttpStatus.BAD_REQUEST);
        }
    }

    private String checkDocStatus() throws GitLabApiException, IOException {
        MergeRequest lastMergeRequest = getLastMergeRequest();
        // A branch that has never had a merge request into the default branch counts as actual,
        // without comparing branches.
        if (lastMergeRequest == null){
            return DocumentationStatus.ACTUAL.name();
        }

        String status;
        switch (lastMergeRequest.getState()) {
            // Open and locked requests are both still waiting; only the conflict flag separates
            // CONFLICTED from PENDING_PUBLISH.
            case "opened", "locked":
                status = getStatusForOpenOrLocked(lastMergeRequest);
                break;
            case "closed":
                status = MergeRequestStatus.REJECTED.name();
                break;
            case "merged":
                status = getStatusForMerged();
                break;
            // Any state string not listed above is judged by comparing the branches alone.
            default:
                status = checkActualBranch();
                break;
        }

        return status;
    }

    private MergeRequest getLastMergeRequest() throws GitLabApiException, IOException {
        GitLabApi gitLabApi = localGitRepositoryService.getGitLabApi();
        Project project = localGitRepositoryService.getGitLabApiProject();

        // Newest first by creation time, so element 0 is the most recent request for this source
        // and target pair.
        MergeRequestFilter mergeRequestFilter = new MergeRequestFilter()
                .withProjectId(project.getId())
                .withSourceBranch(localGitRepositoryService.getLocalGitRepository().getBranch())
                .withTargetBranch(localGitRepositoryService.getDefaultBranch())
                .withOrderBy(Constants.MergeRequestOrderBy.CREATED_AT)
                .withSort(Constants.SortOrder.DESC);

        List<MergeRequest> mergeRequests = gitLabApi.getMergeRequestApi().getMergeRequests(mergeRequestFilter);
        // An empty list becomes null, which checkDocStatus reads as ACTUAL.
        return mergeRequests.isEmpty() ? null : mergeRequests.get(0);
    }

    private String checkActualBranch() throws GitLabApiException, IOException {
        GitLabApi gitLabApi = localGitRepositoryService.getGitLabApi();
        Project project = localGitRepositoryService.getGitLabApiProject();
        try {
            CompareResults compare = gitLabApi.getRepositoryApi()
                    .compare(project.getId(),
                            localGitRepositoryService.getLocalGitRepository().getBranch(),
                            localGitRepositoryService.getDefaultBranch(),
                            null,
                            null);
            // A null result, null diffs and an empty diff list all mean the branches do not
            // differ, giving ACTUAL; a single diff gives OUTDATED.
            boolean compareResult = compare == null || compare.getDiffs() == null || compare.getDiffs().isEmpty();

            return compareResult ? DocumentationStatus.ACTUAL.name() : DocumentationStatus.OUTDATED.name();
        } catch (GitLabApiException e) {
            return DocumentationStatus.ACTUAL.name();
        }
    }

    private String getStatusForOpenOrLocked(MergeRequest mergeRequest) {
        return mergeRequest.getHasConflicts() ? MergeRequestStatus.CONFLICTED.name() : MergeRequestStatus.PENDING_PUBLISH.name();
    }

    private String getStatusForMerged() throws GitLabApiException, IOException {
        // After a merge the branch can move on again, so OUTDATED from the compare wins; ACTUAL
        // becomes PUBLISHED, which getDocumentationStatus then reports as ACTUAL.
        String updatingStatus = checkActualBranch();
        return updatingStatus.equals(DocumentationStatus.OUTDATED.name()) ? updatingStatus : MergeRequestStatus.PUBLISHED.name();
    }
}
