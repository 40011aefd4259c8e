/*
 * Declares the Git endpoints: connected repository records, branch listing, checkout, creation,
 * deletion, push, merge, rebase and pull, staging, committing and publishing documentation,
 * revision comparison and file diffs, reverting changes, .gitignore edits, and importing an event
 * graph from a repository. Spring routes each call from its @RequestMapping and binds path
 * variables, query parameters, headers and bodies; only the Markdown save, repository create and
 * import bodies carry @Valid. Every default answers 501 with no body, so a route acts only once an
 * implementing controller overrides it. Several literal paths under /git sit beside /git/{id}, and
 * that affects routing.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import pro.drarinia.axenapi.web.model.ActivationResultDto;
import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.BranchCompareResult;
import pro.drarinia.axenapi.web.model.BranchInfo;
import pro.drarinia.axenapi.web.model.ChangedFilesInfo;
import pro.drarinia.axenapi.web.model.CommitDocumentationPostRequest;
import pro.drarinia.axenapi.web.model.CreateGitRepoDto;
import pro.drarinia.axenapi.web.model.CreateMRDocumentationPostRequest;
import pro.drarinia.axenapi.web.model.DeleteBranchRequest;
import pro.drarinia.axenapi.web.model.DeleteBranchResponse;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.FileDiff;
import pro.drarinia.axenapi.web.model.GitCheckoutNameCreateGet200Response;
import pro.drarinia.axenapi.web.model.GitCheckoutNameGet200Response;
import pro.drarinia.axenapi.web.model.GitRepoDto;
import pro.drarinia.axenapi.web.model.GitRepositoryInfo;
import pro.drarinia.axenapi.web.model.GitignoreAddRequest;
import pro.drarinia.axenapi.web.model.ImportEventGraphFromRepoPostRequest;
import pro.drarinia.axenapi.web.model.RevertChangesRequest;
import pro.drarinia.axenapi.web.model.RevertChangesResponse;
import pro.drarinia.axenapi.web.model.SaveMarkdownPost201Response;
import pro.drarinia.axenapi.web.model.SaveMarkdownPostRequest;
import pro.drarinia.axenapi.web.model.UpdateGitRepoDto;

@Validated
@Tag(name = "Git", description = "the Git API")
public interface GitApi {

    /**
     * repositoryId binds as a UUID, so a malformed id gives 400. The three segments after /git
     * keep this apart from /git/{id}, and the 200 body is a bare JSON boolean.
     */
    @Operation(
        operationId = "gitRepositoryIdInfoIsSafeGet",
        summary = "Tell whether the repository is clean and has no merge or rebase in progress",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Safe flag")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/{repositoryId}/info/is-safe",
        produces = { "application/json" }
    )
    default ResponseEntity<Boolean> gitRepositoryIdInfoIsSafeGet(@PathVariable("repositoryId") UUID repositoryId) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * The Authorization header is required and arrives unparsed in gitToken, with any scheme
     * prefix such as "Bearer " still attached. Because the header argument comes first, a request
     * without it fails with 400 before the body is read.
     */
    @Operation(
        operationId = "saveMarkdownPost",
        summary = "Save Markdown text to a documentation file",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "201", description = "File saved")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/saveMarkdown",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<SaveMarkdownPost201Response> saveMarkdownPost(
            @RequestHeader(value = "Authorization", required = true) String gitToken,
            @Valid @RequestBody SaveMarkdownPostRequest saveMarkdownPostRequest
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Takes no input at all; the declared 200 body is the local path of the clone as a string.
     */
    @Operation(
        operationId = "cloneDocumentationPost",
        summary = "Clone the documentation repository",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Local path of the clone")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/cloneDocumentation"
    )
    default ResponseEntity<String> cloneDocumentationPost() {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * docPath is optional and arrives as null when absent, which is the case the operation summary
     * calls staging all changes.
     */
    @Operation(
        operationId = "addDocumentationPost",
        summary = "Stage a documentation file, or all changes",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Staged")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/addDocumentation"
    )
    default ResponseEntity<Void> addDocumentationPost(
            @RequestParam(value = "docPath", required = false) String docPath
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * The body is optional, so an empty POST binds null here instead of failing; success is
     * declared as 201.
     */
    @Operation(
        operationId = "commitDocumentationPost",
        summary = "Commit the documentation changes",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "201", description = "Committed")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/commitDocumentation"
    )
    default ResponseEntity<Void> commitDocumentationPost(
            @RequestBody(required = false) CommitDocumentationPostRequest commitDocumentationPostRequest
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Also binds an empty body as null; the 200 answer is the merge request URL as plain text.
     */
    @Operation(
        operationId = "createMRDocumentationPost",
        summary = "Push the current branch and open a merge request",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Merge request URL")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/createMRDocumentation"
    )
    default ResponseEntity<String> createMRDocumentationPost(
            @RequestBody(required = false) CreateMRDocumentationPostRequest createMRDocumentationPostRequest
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Shares /git with gitPost and is told apart only by method.
     */
    @Operation(
        operationId = "gitGet",
        summary = "List the connected repositories",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Repositories")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git",
        produces = { "application/json" }
    )
    default ResponseEntity<List<GitRepoDto>> gitGet() {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * The /git/{id} routes bind id as a raw String, unlike the repositoryId routes, so binding
     * applies no format check to it.
     */
    @Operation(
        operationId = "gitIdDelete",
        summary = "Remove a repository",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Removed")
    )
    @RequestMapping(
        method = RequestMethod.DELETE,
        value = "/git/{id}"
    )
    default ResponseEntity<Void> gitIdDelete(@PathVariable("id") String id) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    @Operation(
        operationId = "gitIdGet",
        summary = "Get a repository",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Repository")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/{id}",
        produces = { "application/json" }
    )
    default ResponseEntity<GitRepoDto> gitIdGet(@PathVariable("id") String id) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    @Operation(
        operationId = "gitIdPut",
        summary = "Update a repository",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Updated repository")
    )
    @RequestMapping(
        method = RequestMethod.PUT,
        value = "/git/{id}",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<GitRepoDto> gitIdPut(
            @PathVariable("id") String id,
            @RequestBody UpdateGitRepoDto gitRepoDto
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    @Operation(
        operationId = "gitPost",
        summary = "Connect a repository",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Connected repository")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/git",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<GitRepoDto> gitPost(@Valid @RequestBody CreateGitRepoDto gitRepoDto) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * enabled is a path segment converted to Boolean: /git/r1/enabled/true and
     * /git/r1/enabled/false both map here, and text Spring cannot convert, such as "maybe", gives
     * 400.
     */
    @Operation(
        operationId = "gitIdEnabledEnabledPatch",
        summary = "Enable or disable a repository",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Activation result")
    )
    @RequestMapping(
        method = RequestMethod.PATCH,
        value = "/git/{id}/enabled/{enabled}",
        produces = { "application/json" }
    )
    default ResponseEntity<ActivationResultDto> gitIdEnabledEnabledPatch(
            @PathVariable("id") String id,
            @PathVariable("enabled") Boolean enabled
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * GET /git/branches matches both this literal pattern and /git/{id}. Spring prefers the
     * pattern without variables, so the request lands here, and a repository whose id is
     * "branches" cannot be read through gitIdGet.
     */
    @Operation(
        operationId = "gitBranchesGet",
        summary = "List the branches",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Branches")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/branches",
        produces = { "application/json" }
    )
    default ResponseEntity<List<BranchInfo>> gitBranchesGet() {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * For the same reason this wins over DELETE /git/{id}. The branch to delete travels in a
     * required JSON body that is not bean-validated.
     */
    @Operation(
        operationId = "gitBranchesDelete",
        summary = "Delete a branch",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Branch deleted")
    )
    @RequestMapping(
        method = RequestMethod.DELETE,
        value = "/git/branches",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<DeleteBranchResponse> gitBranchesDelete(
            @RequestBody DeleteBranchRequest deleteBranchRequest
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * With no produces list, the status comes back as a plain string body.
     */
    @Operation(
        operationId = "documentationStatusGet",
        summary = "Get the publication status of the documentation",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Status")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/documentation/status"
    )
    default ResponseEntity<String> documentationStatusGet() {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * A GET that switches to the branch named by one path segment; a name containing a literal '/'
     * splits into more segments and does not match this pattern.
     */
    @Operation(
        operationId = "gitCheckoutNameGet",
        summary = "Switch to a branch",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Switched")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/checkout/{name}",
        produces = { "application/json" }
    )
    default ResponseEntity<GitCheckoutNameGet200Response> gitCheckoutNameGet(@PathVariable("name") String name) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * The extra literal segment create keeps this apart from plain checkout: /git/checkout/dev
     * binds gitCheckoutNameGet, and /git/checkout/dev/create binds this method.
     */
    @Operation(
        operationId = "gitCheckoutNameCreateGet",
        summary = "Create a branch and switch to it",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Created and switched")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/checkout/{name}/create",
        produces = { "application/json" }
    )
    default ResponseEntity<GitCheckoutNameCreateGet200Response> gitCheckoutNameCreateGet(
            @PathVariable("name") String name
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Paths come as a required JSON array of strings, for example ["a.md","b.md"]; a request
     * without a body fails with 400.
     */
    @Operation(
        operationId = "addDocumentationArrayPost",
        summary = "Stage several documentation files",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Staged")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/addDocumentationArray",
        consumes = { "application/json" }
    )
    default ResponseEntity<Void> addDocumentationArrayPost(@RequestBody List<String> docPaths) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Takes no input; POST /git/update cannot collide with /git/{id}, which has no POST mapping.
     */
    @Operation(
        operationId = "gitUpdatePost",
        summary = "Pull the current branch",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Updated")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/git/update"
    )
    default ResponseEntity<Void> gitUpdatePost() {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    @Operation(
        operationId = "addDocumentationDirectoryPost",
        summary = "Stage a documentation directory and push",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Staged and pushed")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/addDocumentationDirectory"
    )
    default ResponseEntity<Void> addDocumentationDirectoryPost(@RequestBody String directoryPath) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * branchName is a single path segment, with the same slash limit as checkout.
     */
    @Operation(
        operationId = "gitPushBranchNamePost",
        summary = "Push a branch",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Pushed")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/git/push/{branchName}"
    )
    default ResponseEntity<Void> gitPushBranchNamePost(@PathVariable("branchName") String branchName) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Rebase and merge both name the other branch in the path and answer with a BaseResponse as
     * JSON.
     */
    @Operation(
        operationId = "gitRebaseBranchNamePost",
        summary = "Rebase the current branch onto a branch",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Rebased")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/git/rebase/{branchName}",
        produces = { "application/json" }
    )
    default ResponseEntity<BaseResponse> gitRebaseBranchNamePost(@PathVariable("branchName") String branchName) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Merges the named branch into whichever branch is currently checked out, as the summary
     * states.
     */
    @Operation(
        operationId = "gitMergeBranchNamePost",
        summary = "Merge a branch into the current branch",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Merged")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/git/merge/{branchName}",
        produces = { "application/json" }
    )
    default ResponseEntity<BaseResponse> gitMergeBranchNamePost(@PathVariable("branchName") String branchName) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Another literal path that Spring picks over gitIdGet for GET /git/changed-files; it takes no
     * input.
     */
    @Operation(
        operationId = "gitChangedFilesGet",
        summary = "List the changed files of the working tree",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Changed files")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/changed-files",
        produces = { "application/json" }
    )
    default ResponseEntity<ChangedFilesInfo> gitChangedFilesGet() {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * All four parameters are optional with no defaults, so omitted ones arrive as null. For
     * example, ?source=main binds null for target, detectRenames and renameLimit. The literal
     * compare segment also wins over /git/{id}.
     */
    @Operation(
        operationId = "gitCompareGet",
        summary = "Compare two revisions",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Differences")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/compare",
        produces = { "application/json" }
    )
    default ResponseEntity<BranchCompareResult> gitCompareGet(
            @RequestParam(value = "source", required = false) String source,
            @RequestParam(value = "target", required = false) String target,
            @RequestParam(value = "detectRenames", required = false) Boolean detectRenames,
            @RequestParam(value = "renameLimit", required = false) Integer renameLimit
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * {filePath} covers one segment only, so a nested path such as docs/a.md does not match as
     * typed. source and target are optional and null when absent.
     */
    @Operation(
        operationId = "gitDiffFilePathGet",
        summary = "Get the diff of one file",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "File diff")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/diff/{filePath}",
        produces = { "application/json" }
    )
    default ResponseEntity<FileDiff> gitDiffFilePathGet(
            @PathVariable("filePath") String filePath,
            @RequestParam(value = "source", required = false) String source,
            @RequestParam(value = "target", required = false) String target
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * The literal info segment after the id means this never collides with /git/{id}; repositoryId
     * must parse as a UUID or the request gets 400.
     */
    @Operation(
        operationId = "gitRepositoryIdInfoGet",
        summary = "Get information about a repository",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Repository information")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/{repositoryId}/info",
        produces = { "application/json" }
    )
    default ResponseEntity<GitRepositoryInfo> gitRepositoryIdInfoGet(@PathVariable("repositoryId") UUID repositoryId) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * filePath is optional and arrives as null when omitted.
     */
    @Operation(
        operationId = "documentationGitInfoGet",
        summary = "Get information about the documentation repository",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Repository information")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/documentation/git-info",
        produces = { "application/json" }
    )
    default ResponseEntity<GitRepositoryInfo> documentationGitInfoGet(
            @RequestParam(value = "filePath", required = false) String filePath
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Optional body: an empty POST binds null rather than failing, and the override receives that
     * null.
     */
    @Operation(
        operationId = "gitRevertChanges",
        summary = "Discard uncommitted changes",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Revert result")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/git/revert",
        produces = { "application/json" }
    )
    default ResponseEntity<RevertChangesResponse> gitRevertChanges(
            @RequestBody(required = false) RevertChangesRequest revertChangesRequest
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Unlike saveMarkdownPost, Authorization is optional here and binds null when missing. The
     * body is resolved and validated first, so an invalid body gives 400 whatever the header
     * holds.
     */
    @Operation(
        operationId = "importEventGraphFromRepoPost",
        summary = "Import an event graph from a repository",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Imported event graph")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/importEventGraphFromRepo",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<EventGraphDTO> importEventGraphFromRepoPost(
            @Valid @RequestBody ImportEventGraphFromRepoPostRequest request,
            @RequestHeader(value = "Authorization", required = false) String authorization
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    @Operation(
        operationId = "addToGitIgnore",
        summary = "Add a path to .gitignore",
        tags = { "Git" },
        responses = @ApiResponse(responseCode = "200", description = "Added")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/git/gitignore",
        consumes = { "application/json" }
    )
    default ResponseEntity<Void> addToGitIgnore(@RequestBody GitignoreAddRequest request) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }
}
