/*
 * Declares the task endpoints: create, read, update and delete a task in the tracker of a
 * repository, and keep the links between tasks and documentation pages. Tasks are addressed in the
 * path by a UUID repository id and a free-text task id. Page links are addressed by query
 * parameters under /git/pages/tasks and /git/tasks/pages, two paths whose words are swapped. The
 * defaults all answer 501 until a controller implementing the interface overrides them.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import pro.drarinia.axenapi.web.model.GitPagesTasksPostRequest;
import pro.drarinia.axenapi.web.model.TaskCreateRequest;
import pro.drarinia.axenapi.web.model.TaskResponse;
import pro.drarinia.axenapi.web.model.TaskUpdateRequest;
import pro.drarinia.axenapi.web.model.TaskView;

@Validated
@Tag(name = "TaskTracker", description = "the TaskTracker API")
public interface TaskTrackerApi {

    /**
     * POST /git/pages/tasks also fits this pattern, with repositoryId "pages". Spring prefers the
     * mapping with fewer path variables, so the request goes to gitPagesTasksPost. If that literal
     * path were renamed, the request would land here and fail UUID conversion with 400.
     */
    @Operation(
        operationId = "gitRepositoryIdTasksPost",
        summary = "Create a task in the tracker of a repository",
        tags = { "TaskTracker" },
        responses = @ApiResponse(responseCode = "201", description = "Task created")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/git/{repositoryId}/tasks",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<TaskResponse> gitRepositoryIdTasksPost(
            @PathVariable("repositoryId") UUID repositoryId,
            @RequestBody TaskCreateRequest taskCreateRequest
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * taskId is a plain String, so any text in that segment is accepted; only repositoryId is
     * checked as a UUID.
     */
    @Operation(
        operationId = "gitRepositoryIdTasksTaskIdGet",
        summary = "Get a task",
        tags = { "TaskTracker" },
        responses = @ApiResponse(responseCode = "200", description = "Task")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/{repositoryId}/tasks/{taskId}",
        produces = { "application/json" }
    )
    default ResponseEntity<TaskResponse> gitRepositoryIdTasksTaskIdGet(
            @PathVariable("repositoryId") UUID repositoryId,
            @PathVariable("taskId") String taskId
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Takes the same two path variables as the get. The JSON body maps to TaskUpdateRequest, and
     * the updated task comes back in the response body.
     */
    @Operation(
        operationId = "gitRepositoryIdTasksTaskIdPut",
        summary = "Update a task",
        tags = { "TaskTracker" },
        responses = @ApiResponse(responseCode = "200", description = "Updated task")
    )
    @RequestMapping(
        method = RequestMethod.PUT,
        value = "/git/{repositoryId}/tasks/{taskId}",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<TaskResponse> gitRepositoryIdTasksTaskIdPut(
            @PathVariable("repositoryId") UUID repositoryId,
            @PathVariable("taskId") String taskId,
            @RequestBody TaskUpdateRequest taskUpdateRequest
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    @Operation(
        operationId = "gitRepositoryIdTasksTaskIdDelete",
        summary = "Delete a task",
        tags = { "TaskTracker" },
        responses = @ApiResponse(responseCode = "204", description = "Task deleted")
    )
    @RequestMapping(
        method = RequestMethod.DELETE,
        value = "/git/{repositoryId}/tasks/{taskId}"
    )
    default ResponseEntity<Void> gitRepositoryIdTasksTaskIdDelete(
            @PathVariable("repositoryId") UUID repositoryId,
            @PathVariable("taskId") String taskId
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * relativePath is required, so a request without it is refused with 400 before the method
     * runs. Because it is a query parameter, the path may contain slashes without the %2F encoding
     * that path segments need.
     */
    @Operation(
        operationId = "gitTasksPagesGet",
        summary = "List the tasks linked to a documentation page",
        tags = { "TaskTracker" },
        responses = @ApiResponse(responseCode = "200", description = "Linked tasks")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/tasks/pages",
        produces = { "application/json" }
    )
    default ResponseEntity<List<TaskView>> gitTasksPagesGet(
            @RequestParam(value = "relativePath", required = true) String relativePath
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Inverse of gitTasksPagesGet: keyed by externalTaskId, it answers with the page paths as
     * plain strings.
     */
    @Operation(
        operationId = "gitPagesTasksGet",
        summary = "List the pages linked to a task",
        tags = { "TaskTracker" },
        responses = @ApiResponse(responseCode = "200", description = "Linked page paths")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/pages/tasks",
        produces = { "application/json" }
    )
    default ResponseEntity<List<String>> gitPagesTasksGet(
            @RequestParam(value = "externalTaskId", required = true) String externalTaskId
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Shares its path with the get and delete mappings, which are told apart by HTTP method. The
     * link comes from GitPagesTasksPostRequest in the body, and only the status is answered.
     */
    @Operation(
        operationId = "gitPagesTasksPost",
        summary = "Link a task to a documentation page",
        tags = { "TaskTracker" },
        responses = @ApiResponse(responseCode = "200", description = "Linked")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/git/pages/tasks",
        consumes = { "application/json" }
    )
    default ResponseEntity<Void> gitPagesTasksPost(@RequestBody GitPagesTasksPostRequest gitPagesTasksPostRequest) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Both query parameters are required, so leaving out either one yields 400. The task parameter
     * here is named taskId, whereas the get on the same path reads externalTaskId.
     */
    @Operation(
        operationId = "gitPagesTasksDelete",
        summary = "Unlink a task from a documentation page",
        tags = { "TaskTracker" },
        responses = @ApiResponse(responseCode = "204", description = "Unlinked")
    )
    @RequestMapping(
        method = RequestMethod.DELETE,
        value = "/git/pages/tasks"
    )
    default ResponseEntity<Void> gitPagesTasksDelete(
            @RequestParam(value = "taskId", required = true) String taskId,
            @RequestParam(value = "relativePath", required = true) String relativePath
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }
}
