/*
 * Contract for turning a parsed OpenAPI model into an EventGraphFacade, given the ID to use for
 * the initial node.
 */
package pro.drarinia.axenapi.web.util;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.UUID;

import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;

public interface EventGraphBuilder {

    /**
     * Build EventGraphFacade
     */
    EventGraphFacade build (OpenAPI openAPI, UUID initialNodeId) throws OpenAPISpecParseException;

}
