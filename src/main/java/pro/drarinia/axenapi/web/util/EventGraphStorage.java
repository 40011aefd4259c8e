/*
 * Holds the single current event graph in memory. Alongside it are the OpenAPI specifications
 * generated from the graph and a map from service name to the URLs of HTTP nodes linked into that
 * service. save computes all derived data first and only then swaps the shared state, so a failure
 * leaves the previous graph in place. Every method is synchronized, but the getters return the
 * live maps.
 */
package pro.drarinia.axenapi.web.util;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.util.openapi.generator.OpenApiGeneratorFacade;

@Component
@RequiredArgsConstructor
public class EventGraphStorage {
    private final MessageHelper messageHelper;
    private final OpenApiGeneratorFacade openApiGeneratorFacade;

    /**
     * Null until the first save; getGraph throws NullPointerException then, hence isEmpty.
     */
    private EventGraphFacade eventGraphFacade;
    private final Map<String, OpenAPI> openAPIMap = new HashMap<>();
    private final Map<String, Set<String>> httpMethods = new HashMap<>();

    public synchronized void save(EventGraphDTO graph) {
        EventGraphFacade eventGraphFacade = new EventGraphFacade(graph);

        Map<String, OpenAPI> specs = new HashMap<>();
        try {
            specs.putAll(openApiGeneratorFacade.getOpenAPISpecifications(eventGraphFacade));
        } catch (JsonProcessingException e) {
            // Wrapped unchecked; save aborts before any field changes.
            throw new RuntimeException(e);
        }

        // Build mapping ServiceName -> Set<httpUrl> basing on links HTTP(from) -> SERVICE(to)
        Map<UUID, NodeDTO> servicesById = eventGraphFacade.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()))
                .collect(Collectors.toMap(NodeDTO::getId, Function.identity()));
        // Collectors.toMap throws IllegalStateException on a duplicate node ID, which also aborts
        // save.
        Map<UUID, NodeDTO> httpById = eventGraphFacade.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.HTTP.equals(n.getType()))
                .collect(Collectors.toMap(NodeDTO::getId, Function.identity()));

        // Only HTTP-to-SERVICE links count. Example: HTTP nodes /a and /b both linked to service
        // "orders" yield orders -> {/a, /b}. Services sharing a name merge their sets.
        Map<String, Set<String>> httpPathsByServiceName = eventGraphFacade.getLinks().stream()
                .filter(l -> servicesById.containsKey(l.getToId()))
                .filter(l -> httpById.containsKey(l.getFromId()))
                .map(l -> {
                    NodeDTO serviceNode = servicesById.get(l.getToId());
                    NodeDTO httpNode = httpById.get(l.getFromId());
                    return Pair.of(serviceNode, httpNode);
                })
                .collect(Collectors.groupingBy(
                        p -> p.getKey().getName(),
                        Collectors.mapping(p -> p.getValue().getNodeUrl(), Collectors.toSet())
                ));

        // Update state
        this.eventGraphFacade = eventGraphFacade;
        // The same map instances are refilled, so maps handed out earlier show the new contents.
        openAPIMap.clear();
        openAPIMap.putAll(specs);
        httpMethods.clear();
        httpMethods.putAll(httpPathsByServiceName);
    }

    public synchronized EventGraphDTO getGraph() {
        return this.eventGraphFacade.eventGraph();
    }

    public synchronized EventGraphFacade getEventGraphFacade() {
        return this.eventGraphFacade;
    }

    public synchronized Map<String, OpenAPI> getOpenAPI() {
        return this.openAPIMap;
    }

    public synchronized Map<String, Set<String>> getHttpMethods() {
        return this.httpMethods;
    }

    public synchronized boolean isEmpty() {
        return this.eventGraphFacade == null;
    }
}
