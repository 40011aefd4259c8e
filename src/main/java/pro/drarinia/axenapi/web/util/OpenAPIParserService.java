/*
 * Contract for turning OpenAPI specification text into an OpenAPI model; it may fail with
 * OpenAPISpecParseException.
 */
package pro.drarinia.axenapi.web.util;

import io.swagger.v3.oas.models.OpenAPI;

import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;

public interface OpenAPIParserService {

    /**
     * Parse OpenAPI specification into OpenAPI
     */
    OpenAPI parse(String spec) throws OpenAPISpecParseException;
}
