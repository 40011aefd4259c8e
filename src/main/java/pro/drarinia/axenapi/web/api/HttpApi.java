/*
 * Declares GET /availableHttpContentTypes, which answers with a JSON list of HttpContentTypeItem.
 * The mapping and OpenAPI description pass to whichever controller implements the interface and
 * overrides the method.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import pro.drarinia.axenapi.web.model.HttpContentTypeItem;

@Validated
@Tag(name = "Http", description = "the Http API")
public interface HttpApi {

    @Operation(
        operationId = "availableHttpContentTypesGet",
        summary = "List the content types of HTTP nodes",
        tags = { "Http" },
        responses = @ApiResponse(responseCode = "200", description = "Content types")
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/availableHttpContentTypes",
        produces = { "application/json" }
    )
    default ResponseEntity<List<HttpContentTypeItem>> availableHttpContentTypesGet() {
        // Default for a controller that leaves the method alone: a 501 with no body, so the list
        // type is never filled here.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }
}
