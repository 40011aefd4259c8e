/*
 * Declares two POST endpoints that take and return JSON: one turns a JSON schema into an example
 * document, the other turns a document into a schema. Each request body is deserialized into its
 * request model and checked by bean validation before an implementing controller's override runs.
 * The defaults here answer 501.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

import pro.drarinia.axenapi.web.model.GenerateJsonExamplePost200Response;
import pro.drarinia.axenapi.web.model.GenerateJsonExamplePostRequest;
import pro.drarinia.axenapi.web.model.GenerateJsonSchemaPost200Response;
import pro.drarinia.axenapi.web.model.GenerateJsonSchemaPostRequest;

@Validated
@Tag(name = "Json", description = "the Json API")
public interface JsonApi {

    @Operation(
        operationId = "generateJsonExamplePost",
        summary = "Generate a JSON example from a JSON schema",
        tags = { "Json" },
        responses = @ApiResponse(responseCode = "200", description = "JSON example")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/generateJsonExample",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<GenerateJsonExamplePost200Response> generateJsonExamplePost(
            @Valid @RequestBody GenerateJsonExamplePostRequest request
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }

    /**
     * Same validation and content-type rules as the example endpoint, with
     * GenerateJsonSchemaPostRequest as the checked body.
     */
    @Operation(
        operationId = "generateJsonSchemaPost",
        summary = "Generate a JSON schema from a JSON document",
        tags = { "Json" },
        responses = @ApiResponse(responseCode = "200", description = "JSON schema")
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/generateJsonSchema",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<GenerateJsonSchemaPost200Response> generateJsonSchemaPost(
            @Valid @RequestBody GenerateJsonSchemaPostRequest request
    ) {
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }
}
