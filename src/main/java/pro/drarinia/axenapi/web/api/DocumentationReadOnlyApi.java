/*
 * Declares the read-only documentation endpoints: a page by id, the page tree either down to a
 * given page or one level at a time, paged title search, and the raw content of a documentation
 * file. Spring binds the arguments and bean-validates the @Valid tree request bodies. Each default
 * answers 501 with no body, so a route does real work only through an override in an implementing
 * controller.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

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

import pro.drarinia.axenapi.web.model.DocumentationPageByUuidResponse;
import pro.drarinia.axenapi.web.model.DocumentationTreeByPathPostRequest;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevelPostRequest;
import pro.drarinia.axenapi.web.model.DocumentationTreeResponse;
import pro.drarinia.axenapi.web.model.PageDocumentationSearchResult;

@Validated
@Tag(name = "DocumentationReadOnly", description = "the DocumentationReadOnly API")
public interface DocumentationReadOnlyApi {

    /**
     * The uuid path segment is converted to java.util.UUID during binding; text that is not a UUID
     * fails with 400 and never reaches the method.
     */
    @Operation(
        operationId = "documentationPageUuidGet",
        summary = "Get a documentation page by its id",
        tags = { "DocumentationReadOnly" },
        responses = @ApiResponse(responseCode = "200", description = "Page found")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/documentation/page/{uuid}",
        produces = { "application/json" }
    )
    default ResponseEntity<DocumentationPageByUuidResponse> documentationPageUuidGet(@PathVariable("uuid") UUID uuid) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Tree lookups use POST with a validated JSON body even though they only read. This variant
     * answers with a DocumentationTreeResponse holding the levels down to the requested page.
     */
    @Operation(
        operationId = "documentationTreeByPathPost",
        summary = "Get the documentation tree down to a page",
        tags = { "DocumentationReadOnly" },
        responses = @ApiResponse(responseCode = "200", description = "Tree levels")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/documentation/tree/by-path",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<DocumentationTreeResponse> documentationTreeByPathPost(
            @Valid @RequestBody DocumentationTreeByPathPostRequest body
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Returns just one DocumentationTreeLevel chosen by the criteria in the validated body.
     */
    @Operation(
        operationId = "documentationTreeLevelPost",
        summary = "Get one level of the documentation tree",
        tags = { "DocumentationReadOnly" },
        responses = @ApiResponse(responseCode = "200", description = "Tree level")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/documentation/tree/level",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<DocumentationTreeLevel> documentationTreeLevelPost(
            @Valid @RequestBody DocumentationTreeLevelPostRequest body
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * query is required, while page and size default to 0 and 10. So
     * /documentation/search?query=api binds page 0 and size 10, and adding &page=2&size=5 binds
     * page 2 and size 5. A non-numeric page or size fails conversion with 400, and a missing query
     * fails with 400 as well.
     */
    @Operation(
        operationId = "searchDocumentationPages",
        summary = "Search documentation pages by title",
        tags = { "DocumentationReadOnly" },
        responses = @ApiResponse(responseCode = "200", description = "One page of results")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/documentation/search",
        produces = { "application/json" }
    )
    default ResponseEntity<PageDocumentationSearchResult> searchDocumentationPages(
            @RequestParam(value = "query", required = true) String query,
            @RequestParam(value = "page", required = false, defaultValue = "0") Integer page,
            @RequestParam(value = "size", required = false, defaultValue = "10") Integer size
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * filePath is required and passed through as free text. With no produces list, the media type
     * of the answer is whatever the override sets on the Resource response.
     */
    @Operation(
        operationId = "documentationPagesFileGet",
        summary = "Get the content of a documentation file",
        tags = { "DocumentationReadOnly" },
        responses = @ApiResponse(responseCode = "200", description = "File content")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/documentation/pages/file"
    )
    default ResponseEntity<Resource> documentationPagesFileGet(
            @RequestParam(value = "filePath", required = true) String filePath
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }
}
