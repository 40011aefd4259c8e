/*
 * Declares the /brokers REST contract for adding, listing, fetching and deleting brokers as a
 * Spring interface. Its default methods carry the routing and OpenAPI annotations. Each default
 * answers 501 Not Implemented, so an implementing controller must override a method to give it
 * real behavior. Three of the defaults first check the request's Accept header and, when it
 * accepts JSON, pass a canned example body to ApiUtil.setExampleResponse. That step runs only if
 * getRequest is overridden to return the current request.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.NativeWebRequest;

import pro.drarinia.axenapi.web.model.Broker;

@Validated
@Tag(name = "Brokers", description = "the Brokers API")
public interface BrokersApi {

    /**
     * Returns no request by default, which makes every example-writing block below do nothing.
     * Implementations override it to expose the current NativeWebRequest.
     */
    default Optional<NativeWebRequest> getRequest() {
        return Optional.empty();
    }

    /**
     * POST /brokers : Add a new broker
     *
     * @param broker Broker (required)
     * @return Broker successfully added (status code 201)
     */
    @Operation(
        operationId = "addBroker",
        summary = "Add a new broker",
        tags = { "Brokers" },
        responses = {
            @ApiResponse(responseCode = "201", description = "Broker successfully added", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Broker.class))
            })
        }
    )
    @RequestMapping(
        method = RequestMethod.POST,
        value = "/brokers",
        produces = { "application/json" },
        consumes = { "application/json" }
    )
    default ResponseEntity<Broker> addBroker(
        @Parameter(name = "Broker", description = "", required = true) @Valid @RequestBody Broker broker
    ) {
        getRequest().ifPresent(request -> {
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader("Accept"))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"name\" : \"Kafka\", \"id\" : \"123e4567-e89b-12d3-a456-426614174000\", \"type\" : \"KAFKA\", \"url\" : \"http://broker1.example.com:9092\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
            }
        });
        // The 501 status is returned whether or not an example was passed on.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);

    }


    /**
     * DELETE /brokers/{id} : Delete a broker by ID
     *
     * @param id Unique identifier of the broker (required)
     * @return Broker successfully deleted (status code 204)
     *         or Broker not found (status code 404)
     */
    @Operation(
        operationId = "deleteBroker",
        summary = "Delete a broker by ID",
        tags = { "Brokers" },
        responses = {
            @ApiResponse(responseCode = "204", description = "Broker successfully deleted"),
            @ApiResponse(responseCode = "404", description = "Broker not found")
        }
    )
    @RequestMapping(
        method = RequestMethod.DELETE,
        value = "/brokers/{id}"
    )
    default ResponseEntity<Void> deleteBroker(
        @Parameter(name = "id", description = "Unique identifier of the broker", required = true, in = ParameterIn.PATH) @PathVariable("id") String id
    ) {
        // There is no example step here; unless overridden, this method answers 501 with an empty
        // body.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);

    }


    /**
     * GET /brokers : Get a list of all brokers
     *
     * @return List of brokers (status code 200)
     */
    @Operation(
        operationId = "getAllBrokers",
        summary = "Get a list of all brokers",
        tags = { "Brokers" },
        responses = {
            @ApiResponse(responseCode = "200", description = "List of brokers", content = {
                @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = Broker.class)))
            })
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/brokers",
        produces = { "application/json" }
    )
    default ResponseEntity<List<Broker>> getAllBrokers() {
        // Same Accept-header check as addBroker, but the example is a JSON array of two broker
        // objects, matching the List<Broker> return type.
        getRequest().ifPresent(request -> {
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader("Accept"))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "[ { \"name\" : \"Kafka\", \"id\" : \"123e4567-e89b-12d3-a456-426614174000\", \"type\" : \"KAFKA\", \"url\" : \"http://broker1.example.com:9092\" }, { \"name\" : \"Kafka\", \"id\" : \"123e4567-e89b-12d3-a456-426614174000\", \"type\" : \"KAFKA\", \"url\" : \"http://broker1.example.com:9092\" } ]";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
            }
        });
        // As in addBroker, the status stays 501 even after an example has been set.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);

    }


    /**
     * GET /brokers/{id} : Get a broker by ID
     *
     * @param id Unique identifier of the broker (required)
     * @return Broker found (status code 200)
     *         or Broker not found (status code 404)
     */
    @Operation(
        operationId = "getBrokerById",
        summary = "Get a broker by ID",
        tags = { "Brokers" },
        responses = {
            @ApiResponse(responseCode = "200", description = "Broker found", content = {
                @Content(mediaType = "application/json", schema = @Schema(implementation = Broker.class))
            }),
            @ApiResponse(responseCode = "404", description = "Broker not found")
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/brokers/{id}",
        produces = { "application/json" }
    )
    default ResponseEntity<Broker> getBrokerById(
        @Parameter(name = "id", description = "Unique identifier of the broker", required = true, in = ParameterIn.PATH) @PathVariable("id") String id
    ) {
        // Uses the same single-broker example as addBroker; the id path variable plays no part in
        // it.
        getRequest().ifPresent(request -> {
            for (MediaType mediaType: MediaType.parseMediaTypes(request.getHeader("Accept"))) {
                if (mediaType.isCompatibleWith(MediaType.valueOf("application/json"))) {
                    String exampleString = "{ \"name\" : \"Kafka\", \"id\" : \"123e4567-e89b-12d3-a456-426614174000\", \"type\" : \"KAFKA\", \"url\" : \"http://broker1.example.com:9092\" }";
                    ApiUtil.setExampleResponse(request, "application/json", exampleString);
                    break;
                }
            }
        });
        // Unless overridden, the lookup answers 501 whatever id is requested.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);

    }

}
