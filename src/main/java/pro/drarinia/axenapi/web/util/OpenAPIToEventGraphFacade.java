/*
 * Parses the text of an OpenAPI specification with OpenAPIParserService and hands the model to
 * EventGraphBuilder. The builder turns it into an event graph whose service node gets the given
 * id. A parse result of null is reported as OpenAPISpecParseException keyed
 * ERROR_PARSING_OPEN_API_SPEC, so the builder never sees a missing model.
 */
package pro.drarinia.axenapi.web.util;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;

/**
 * Turns the text of an OpenAPI specification into the event graph of its service.
 */
@RequiredArgsConstructor
public class OpenAPIToEventGraphFacade {

    private final OpenAPIParserService parserService;
    private final EventGraphBuilder eventGraphBuilder;

    public EventGraphFacade fromSpec(String specification) throws OpenAPISpecParseException {
        // A fresh random id is drawn on every call, so two calls on the same text give service
        // nodes with different ids.
        return fromSpec(specification, UUID.randomUUID());
    }

    public EventGraphFacade fromSpec(String specification, UUID serviceNodeId) throws OpenAPISpecParseException {
        OpenAPI openAPI = parserService.parse(specification);
        // The parser's null signals text that is not a specification; it is mapped to the domain
        // exception here rather than passed on.
        if (openAPI == null) {
            throw new OpenAPISpecParseException("the text is not an OpenAPI specification", AppCodeMessageKey.ERROR_PARSING_OPEN_API_SPEC);
        }
        return eventGraphBuilder.build(openAPI, serviceNodeId);
    }
}
