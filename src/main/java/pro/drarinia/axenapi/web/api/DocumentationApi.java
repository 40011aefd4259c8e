/*
 * Declares the documentation HTTP endpoints as default methods of one interface. They cover
 * editing pages and their attached files, linking pages to event graph objects, exporting an event
 * graph to a specification, a code archive, Markdown, DOCX or PDF, and downloading an exported
 * file. Spring maps each method from its @RequestMapping and binds and validates the arguments,
 * and the @Operation data describes the endpoint in the OpenAPI document. Every default body
 * answers 501 Not Implemented with no body, so a controller implementing the interface serves a
 * route only by overriding its method.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

import pro.drarinia.axenapi.web.model.AddFileDocumentPageResponse;
import pro.drarinia.axenapi.web.model.AddPageLinkRequest;
import pro.drarinia.axenapi.web.model.CreateDocumentPageRequest;
import pro.drarinia.axenapi.web.model.DeleteDocumentPageRequest;
import pro.drarinia.axenapi.web.model.DeleteDocumentPageResponse;
import pro.drarinia.axenapi.web.model.DeleteFileDocumentPageRequest;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.GenerateCodeRequest;
import pro.drarinia.axenapi.web.model.GenerateDocxPost200Response;
import pro.drarinia.axenapi.web.model.GenerateMarkdownPost200Response;
import pro.drarinia.axenapi.web.model.GeneratePdfPost200Response;
import pro.drarinia.axenapi.web.model.GenerateSpecPost200Response;
import pro.drarinia.axenapi.web.model.MoveDocumentPageRequest;
import pro.drarinia.axenapi.web.model.MoveDocumentPageResponse;
import pro.drarinia.axenapi.web.model.RenameDocumentPageRequest;
import pro.drarinia.axenapi.web.model.RenameDocumentPageResponse;
import pro.drarinia.axenapi.web.model.ValidateLinksResponse;

@Validated
@Tag(name = "Documentation", description = "the Documentation API")
public interface DocumentationApi {

    /**
     * Creates a page from a required JSON body. The declared success status is 201, but this
     * default returns 501 until it is overridden.
     */
    @Operation(
        operationId = "documentationPagesPost",
        summary = "Create a documentation page",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "201", description = "Page created")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/documentation/pages",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<DocumentationPageInfo> documentationPagesPost(
            @Valid @RequestBody CreateDocumentPageRequest createDocumentPageRequest
    ) {
        // The status-only constructor sets no body and no headers, so the client receives an empty
        // 501.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Takes the whole event graph as the JSON body. format is optional, and when the query omits
     * it Spring binds the default "json", so /generateSpec and /generateSpec?format=json reach the
     * method with the same value.
     */
    @Operation(
        operationId = "generateSpecPost",
        summary = "Generate the API specification of an event graph",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "Generated specification")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/generateSpec",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<GenerateSpecPost200Response> generateSpecPost(
            @Valid @RequestBody EventGraphDTO eventGraphDTO,
            @RequestParam(value = "format", required = false, defaultValue = "json") String format
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * With no produces list, the Accept header does not limit this mapping, so a client asking for
     * a zip or any binary type is not rejected at mapping time; the request body must still be
     * JSON.
     */
    @Operation(
        operationId = "generateCodePost",
        summary = "Generate the code of the selected services as a zip",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "Code archive")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/generateCode",
        consumes = { "application/json" }
    )
    default ResponseEntity<Resource> generateCodePost(@Valid @RequestBody GenerateCodeRequest request) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * serviceIds is optional and has no default, so an absent parameter arrives as null rather
     * than an empty list. Values may be repeated (serviceIds=a&serviceIds=b) or comma-separated,
     * and each must parse as a UUID or the request fails with 400.
     */
    @Operation(
        operationId = "generateMarkdownPost",
        summary = "Export the event graph documentation to Markdown",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "Download links")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/generateMarkdown",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<GenerateMarkdownPost200Response> generateMarkdownPost(
            @Valid @RequestBody EventGraphDTO graph,
            @RequestParam(value = "serviceIds", required = false) List<UUID> serviceIds
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Uses the same binding as the Markdown export: the graph in the body and an optional
     * serviceIds list that is null when omitted.
     */
    @Operation(
        operationId = "generateDocxPost",
        summary = "Export the event graph documentation to DOCX",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "Download links")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/generateDocx",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<GenerateDocxPost200Response> generateDocxPost(
            @Valid @RequestBody EventGraphDTO graph,
            @RequestParam(value = "serviceIds", required = false) List<UUID> serviceIds
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Uses the same binding again; only the export format named by the path differs.
     */
    @Operation(
        operationId = "generatePdfPost",
        summary = "Export the event graph documentation to PDF",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "Download links")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/generatePdf",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<GeneratePdfPost200Response> generatePdfPost(
            @Valid @RequestBody EventGraphDTO graph,
            @RequestParam(value = "serviceIds", required = false) List<UUID> serviceIds
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Unlike the PDF export above, this takes no service filter and answers with the file itself
     * as a Resource instead of a JSON object describing download links.
     */
    @Operation(
        operationId = "generateAllServicePdfPost",
        summary = "Generate one PDF for all services",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "PDF file")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/generateAllServicePdf",
        consumes = { "application/json" }
    )
    default ResponseEntity<Resource> generateAllServicePdfPost(@Valid @RequestBody EventGraphDTO eventGraphDTO) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Rename and move are POSTs on sub-paths of /documentation/pages, so they never collide with
     * the create mapping on the bare path.
     */
    @Operation(
        operationId = "documentationPagesRenamePost",
        summary = "Rename a documentation page",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "Page renamed")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/documentation/pages/rename",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<RenameDocumentPageResponse> documentationPagesRenamePost(
            @Valid @RequestBody RenameDocumentPageRequest renameDocumentPageRequest
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    @Operation(
        operationId = "documentationPagesMovePost",
        summary = "Move a documentation page to another section",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "Page moved")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/documentation/pages/move",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<MoveDocumentPageResponse> documentationPagesMovePost(
            @Valid @RequestBody MoveDocumentPageRequest request
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Shares its path with create and is told apart only by the DELETE method. The page to remove
     * is named in a required JSON body rather than in the URL, so a DELETE with no body fails
     * binding with 400.
     */
    @Operation(
        operationId = "documentationPagesDelete",
        summary = "Delete a documentation page",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "Page deleted")
    )
    @RequestMapping(
        method = RequestMethod.DELETE,
        value = "/documentation/pages",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<DeleteDocumentPageResponse> documentationPagesDelete(
            @Valid @RequestBody DeleteDocumentPageRequest request
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Answers with a whole EventGraphDTO rather than a record of the new link.
     */
    @Operation(
        operationId = "documentationPagesLinkPost",
        summary = "Link a page to an event graph object",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "Updated event graph")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/documentation/pages/link",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<EventGraphDTO> documentationPagesLinkPost(
            @Valid @RequestBody AddPageLinkRequest addPageLinkRequest
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * The body is optional, typed as Object and not validated, so any JSON or none binds. An empty
     * request gives null, and under Jackson a JSON object arrives as a Map.
     */
    @Operation(
        operationId = "documentationPagesLinksValidatePost",
        summary = "Validate the page links",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "Validation result")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/documentation/pages/links/validate",
        produces = { "application/json" }
    )
    default ResponseEntity<ValidateLinksResponse> documentationPagesLinksValidatePost(
            @RequestBody(required = false) Object body
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Multipart upload: file is a required part, and targetFileDirectory is a required parameter
     * that Spring reads from the query string or a form field; if either is missing, the request
     * fails with 400 before the method runs.
     */
    @Operation(
        operationId = "documentationPagesFilePost",
        summary = "Attach a file to a documentation page",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "201", description = "File added")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/documentation/pages/file",
        produces = { "application/json" },
        consumes = { "multipart/form-data" }
    )
    default ResponseEntity<AddFileDocumentPageResponse> documentationPagesFilePost(
            @RequestParam(value = "targetFileDirectory", required = true) String targetFileDirectory,
            @RequestPart(value = "file", required = true) MultipartFile file
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Same path as the upload but with DELETE, selecting the file through a required JSON body;
     * the Void answer carries only a status.
     */
    @Operation(
        operationId = "documentationPagesFileDelete",
        summary = "Delete a file attached to a documentation page",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "File deleted")
    )
    @RequestMapping(
        method = RequestMethod.DELETE,
        value = "/documentation/pages/file",
        consumes = { "application/json" }
    )
    default ResponseEntity<Void> documentationPagesFileDelete(
            @Valid @RequestBody DeleteFileDocumentPageRequest request
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Both path variables bind as plain strings with no format check; for example, GET
     * /download/pdf/abc binds type "pdf" and taskId "abc". With no produces list, the answer's
     * media type is left to the returned Resource and headers.
     */
    @Operation(
        operationId = "downloadTypeTaskIdGet",
        summary = "Download an exported documentation file",
        tags = { "Documentation" },
        responses = @ApiResponse(responseCode = "200", description = "Exported file")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/download/{type}/{taskId}"
    )
    default ResponseEntity<Resource> downloadTypeTaskIdGet(
            @PathVariable("type") String type,
            @PathVariable("taskId") String taskId
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }
}
