/*
 * Checks an event graph for problems that would stop OpenAPI generation, then has
 * OpenApiGeneratorFacade build one specification per service and renders each as text. Validation
 * reports through an ErrorHandler callback, which generateSpec fans out to two collectors. Any
 * reported error aborts before generation with an ERROR response inside a SpecGenerationException.
 * A clean graph returns status OK, code 0 and the texts.
 */
package pro.drarinia.axenapi.web.service.docs;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.docs.SpecGenerationException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.GenerateSpecPost200Response;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.util.openapi.generator.OpenApiGeneratorFacade;
import pro.drarinia.axenapi.web.validate.graph.ErrorHandler;
import pro.drarinia.axenapi.web.validate.graph.impl.ErrorHandlerImpl;
import pro.drarinia.axenapi.web.validate.graph.impl.ErrorsHandlerImpl;

/**
 * Renders the OpenAPI specification of each service of an event graph.
 */
@Service
@RequiredArgsConstructor
public class SpecService {

    private final OpenApiGeneratorFacade openApiGeneratorFacade;

    /**
     * Service name → its specification, as YAML when the format is yaml or yml and as JSON
     * otherwise. A graph the specifications cannot be made from gets a
     * {@link SpecGenerationException} whose response lists what is wrong.
     */
    public GenerateSpecPost200Response generateSpec(EventGraphDTO graph, String format) {
        ErrorHandlerImpl first = new ErrorHandlerImpl();
        ErrorsHandlerImpl all = new ErrorsHandlerImpl();
        // One pass feeds both collectors: the first supplies the response code, and the second
        // holds the full list whose first entry gives the message.
        validate(graph, (error, nodeId, eventId, linkId) -> {
            first.handleError(error, nodeId, eventId, linkId);
            all.handleError(error, nodeId, eventId, linkId);
        });
        if (first.getError() != null) {
            throw new SpecGenerationException(new GenerateSpecPost200Response()
                    .status("ERROR")
                    .code(first.getError().getEnumItem().getCode())
                    .message(all.getErrors().getFirst().getErrorMessage())
                    .errors(all.getErrors()));
        }
        Map<String, OpenAPI> specs;
        try {
            specs = openApiGeneratorFacade.getOpenAPISpecifications(new EventGraphFacade(graph));
        } catch (JsonProcessingException e) {
            // The checked exception is rethrown unchecked, so it leaves as an
            // IllegalStateException rather than a SpecGenerationException.
            throw new IllegalStateException(e);
        }
        // A null or unknown format gives JSON.
        boolean yaml = "yaml".equalsIgnoreCase(format) || "yml".equalsIgnoreCase(format);
        // LinkedHashMap keeps the order in which the facade returned the services.
        Map<String, String> texts = new LinkedHashMap<>();
        specs.forEach((name, spec) -> texts.put(name, yaml ? Yaml.pretty(spec) : Json.pretty(spec)));
        return new GenerateSpecPost200Response().status("OK").code(0).specifications(texts);
    }

    /**
     * Reports what keeps the specifications from being made: a missing graph, a link to a node
     * that is not in the graph, a link that does not start at an HTTP node and carries no known
     * event, and an event schema that is no JSON schema.
     */
    private static void validate(EventGraphDTO graph, ErrorHandler errors) {
        if (graph == null) {
            errors.handleError(AppCodeMessageKey.RESP_ERROR_VALID_EVENT_GRAPH_NULL.withArgs(), null, null, null);
            return;
        }
        EventGraphFacade facade = new EventGraphFacade(graph);
        // Event schemas are checked before links, so their errors come first in the list and
        // supply the message.
        for (EventDTO event : graph.getEvents()) {
            try {
                // Absent or blank schemas are skipped. Only text that fails to map onto the
                // swagger Schema model is reported, together with the event's name and the
                // parser's message.
                if (event.getSchema() != null && !event.getSchema().isBlank()) {
                    Json.mapper().readValue(event.getSchema(), Schema.class);
                }
            } catch (JsonProcessingException e) {
                errors.handleError(AppCodeMessageKey.RESP_ERROR_VALID_EVENT_SCHEMA.withArgs(event.getName(), e.getOriginalMessage()),
                        null, event.getId(), null);
            }
        }
        Map<UUID, NodeDTO> nodes = facade.getNodes().stream()
                .collect(Collectors.toMap(NodeDTO::getId, Function.identity(), (a, b) -> a));
        for (LinkDTO link : facade.getLinks()) {
            // Each missing end is reported on its own, so a link with both ends unknown yields two
            // errors.
            for (UUID end : Arrays.asList(link.getFromId(), link.getToId())) {
                if (!nodes.containsKey(end)) {
                    errors.handleError(AppCodeMessageKey.RESP_ERROR_VALID_LINK_NODE_NOT_FOUND.withArgs(link.getId(), end),
                            end, null, link.getId());
                }
            }
            NodeDTO from = nodes.get(link.getFromId());
            // The event check runs only when the start node exists, and links that leave HTTP
            // nodes need no event.
            if (from != null && !NodeDTO.TypeEnum.HTTP.equals(from.getType()) && facade.getEventById(link.getEventId()) == null) {
                errors.handleError(AppCodeMessageKey.RESP_ERROR_VALID_LINK_EVENT_NOT_FOUND.withArgs(link.getId()),
                        null, link.getEventId(), link.getId());
            }
        }
    }
}
