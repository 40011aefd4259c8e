/*
 * Declares the endpoints that store, read and remove a repository's tracker settings, list the
 * projects a tracker connection offers, and list the tracker types. Three methods share the path
 * /git/{repositoryId}/tracker-settings and differ only by HTTP method. The repository id arrives
 * as a UUID path variable. An implementing controller overrides the defaults, which all answer
 * 501.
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

import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.ProjectInfo;
import pro.drarinia.axenapi.web.model.TrackerSettingsConnectionRequest;
import pro.drarinia.axenapi.web.model.TrackerSettingsDto;
import pro.drarinia.axenapi.web.model.TrackerTypeInfo;

@Validated
@Tag(name = "RepositoryTracker", description = "the RepositoryTracker API")
public interface RepositoryTrackerApi {

    /**
     * A repositoryId that isn't a UUID, such as "abc", fails conversion, and Spring answers 400
     * before the method runs. The same holds for every UUID path variable in this interface.
     */
    @Operation(
        operationId = "gitRepositoryIdTrackerSettingsDelete",
        summary = "Remove the tracker settings of a repository",
        tags = { "RepositoryTracker" },
        responses = @ApiResponse(responseCode = "200", description = "Removed")
    )
    @RequestMapping(
        method = RequestMethod.DELETE,
        value = "/git/{repositoryId}/tracker-settings",
        produces = { "application/json" }
    )
    default ResponseEntity<BaseResponse> gitRepositoryIdTrackerSettingsDelete(
            @PathVariable("repositoryId") UUID repositoryId
    ) {
        // Answers with a BaseResponse rather than the removed settings. The default, like every
        // method here, is a 501 with no body.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Shares its path with the delete and save mappings; Spring chooses among the three by the
     * request's HTTP method alone.
     */
    @Operation(
        operationId = "gitRepositoryIdTrackerSettingsGet",
        summary = "Get the tracker settings of a repository",
        tags = { "RepositoryTracker" },
        responses = @ApiResponse(responseCode = "200", description = "Tracker settings")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/git/{repositoryId}/tracker-settings",
        produces = { "application/json" }
    )
    default ResponseEntity<TrackerSettingsDto> gitRepositoryIdTrackerSettingsGet(
            @PathVariable("repositoryId") UUID repositoryId
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    @Operation(
        operationId = "gitRepositoryIdTrackerSettingsPost",
        summary = "Save the tracker settings of a repository",
        tags = { "RepositoryTracker" },
        responses = @ApiResponse(responseCode = "201", description = "Saved")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/git/{repositoryId}/tracker-settings",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<TrackerSettingsDto> gitRepositoryIdTrackerSettingsPost(
            @PathVariable("repositoryId") UUID repositoryId,
            @RequestBody TrackerSettingsDto trackerSettingsDto
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * The path names the repository, but the projects depend only on the connection data in the body.
     */
    @Operation(
        operationId = "gitRepositoryIdTrackerSettingsProjectsPost",
        summary = "Connect to a tracker and list its projects",
        tags = { "RepositoryTracker" },
        responses = @ApiResponse(responseCode = "200", description = "Projects")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/git/{repositoryId}/tracker-settings/projects",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<List<ProjectInfo>> gitRepositoryIdTrackerSettingsProjectsPost(
            @RequestBody TrackerSettingsConnectionRequest request
    ) {
        // Only the body is bound here. The {repositoryId} segment must still be present for the
        // path to match, even though the method never reads it.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Lives under /tracker rather than /git/{repositoryId}, so listing tracker types takes no
     * repository and needs no path variable.
     */
    @Operation(
        operationId = "trackerTypesGet",
        summary = "List the tracker types",
        tags = { "RepositoryTracker" },
        responses = @ApiResponse(responseCode = "200", description = "Tracker types")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/tracker/types",
        produces = { "application/json" }
    )
    default ResponseEntity<List<TrackerTypeInfo>> trackerTypesGet() {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }
}
