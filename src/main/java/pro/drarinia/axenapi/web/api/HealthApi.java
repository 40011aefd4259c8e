/*
 * Declares the liveness endpoint GET /health as an interface whose Spring MVC mapping and OpenAPI
 * annotations pass to a controller that implements it. That controller overrides the default
 * method to give the real answer.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Validated
@Tag(name = "Health", description = "the Health API")
public interface HealthApi {

    /**
     * GET /health : Liveness check
     *
     * @return The service is up (status code 200)
     */
    @Operation(
        operationId = "healthGet",
        summary = "Liveness check",
        tags = { "Health" },
        responses = {
            @ApiResponse(responseCode = "200", description = "The service is up")
        }
    )
    @RequestMapping(
        method = RequestMethod.GET,
        value = "/health"
    )
    default ResponseEntity<Void> healthGet() {
        // Reached only when no implementing controller overrides the method: a 501 with no body.
        return new ResponseEntity<>(HttpStatus.NOT_IMPLEMENTED);
    }
}
