/*
 * build checks the title, adds the service node, and turns every schema into an event with a fresh
 * random id. It then walks each schema's broker extensions to add topic nodes and links, and
 * finally each path operation to add an HTTP node with its parameters, bodies, responses and a
 * link to the service. Events must exist before topics and HTTP nodes, because both refer to them
 * by id. The events map (keyed by schema name) and the topics map are the lookup state for one
 * call, and every failure becomes an OpenAPISpecParseException through fail.
 */
package pro.drarinia.axenapi.web.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.HttpContentBody;
import pro.drarinia.axenapi.web.model.HttpContentBodyDefault;
import pro.drarinia.axenapi.web.model.HttpContentBodyEventReference;
import pro.drarinia.axenapi.web.model.HttpContentBodyMultipart;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.HttpContentTypeEnum;
import pro.drarinia.axenapi.web.model.HttpParameterDTO;
import pro.drarinia.axenapi.web.model.HttpParametersDTO;
import pro.drarinia.axenapi.web.model.HttpRequestBodyDTO;
import pro.drarinia.axenapi.web.model.HttpResponseDTO;
import pro.drarinia.axenapi.web.model.HttpStatusCodeEnum;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.util.openapi.generator.OpenApiGeneratorFacade;

/**
 * Builds the graph of one service from its OpenAPI specification, in the vocabulary that
 * {@link OpenApiGeneratorFacade} writes: {@code info.title} is the service, each operation an HTTP
 * node linked to it, each schema of {@code components.schemas} an event, and the
 * {@code x-incoming}/{@code x-outgoing} lists of a schema the topics the service reads that event
 * from or writes it to. Media types and status codes the graph cannot hold are left out.
 */
public class DefaultEventGraphBuilder implements EventGraphBuilder {

    @Override
    public EventGraphFacade build(OpenAPI openAPI, UUID serviceId) throws OpenAPISpecParseException {
        // The title names the service node, so a missing or blank title stops the build before
        // anything is created.
        if (openAPI.getInfo() == null || openAPI.getInfo().getTitle() == null || openAPI.getInfo().getTitle().isBlank()) {
            throw fail("info.title is missing");
        }
        EventGraphDTO graph = new EventGraphDTO();
        // serviceId is both the service node's id and the single owner given to every node built
        // here.
        graph.getNodes().add(new NodeDTO(owner(serviceId), openAPI.getInfo().getTitle(), NodeDTO.TypeEnum.SERVICE)
                .id(serviceId)
                .nodeDescription(openAPI.getInfo().getDescription()));

        // A spec without components yields no events, so any $ref to a schema later fails in
        // event().
        Map<String, Schema> schemas = openAPI.getComponents() == null || openAPI.getComponents().getSchemas() == null
                ? Map.of() : openAPI.getComponents().getSchemas();
        Map<String, EventDTO> events = new LinkedHashMap<>();
        // Event ids are random, so building the same spec twice gives different ids.
        schemas.forEach((name, schema) -> events.put(name, new EventDTO()
                .id(UUID.randomUUID())
                .name(name)
                .schema(json(schema, true))));
        graph.getEvents().addAll(events.values());

        Map<String, NodeDTO> topics = new LinkedHashMap<>();
        // Each schema's x-incoming entries make topic-to-service links and its x-outgoing entries
        // make service-to-topic links, all carrying that schema's event id.
        for (Map.Entry<String, Schema> schema : schemas.entrySet()) {
            Map<String, Object> extensions = schema.getValue().getExtensions() == null ? Map.of() : schema.getValue().getExtensions();
            UUID eventId = events.get(schema.getKey()).getId();
            addBrokerLinks(graph, topics, serviceId, eventId, extensions.get(OpenApiGeneratorFacade.X_INCOMING), true);
            addBrokerLinks(graph, topics, serviceId, eventId, extensions.get(OpenApiGeneratorFacade.X_OUTGOING), false);
        }

        if (openAPI.getPaths() != null) {
            for (Map.Entry<String, PathItem> path : openAPI.getPaths().entrySet()) {
                for (Map.Entry<PathItem.HttpMethod, Operation> operation : path.getValue().readOperationsMap().entrySet()) {
                    addHttpNode(graph, events, serviceId, path.getKey(), path.getValue(), operation.getKey(), operation.getValue());
                }
            }
        }
        return new EventGraphFacade(graph);
    }

    private static void addBrokerLinks(EventGraphDTO graph, Map<String, NodeDTO> topics, UUID serviceId, UUID eventId,
                                       Object usages, boolean incoming) {
        if (usages == null) {
            return;
        }
        // A single map instead of a list is rejected rather than wrapped.
        if (!(usages instanceof List<?> list)) {
            throw fail("x-incoming and x-outgoing must be lists");
        }
        for (Object item : list) {
            // Each entry must be a map with a non-null topic. The topic is turned into text with
            // String.valueOf, so a number is accepted.
            if (!(item instanceof Map<?, ?> usage) || usage.get("topic") == null) {
                throw fail("a broker usage needs a topic");
            }
            String topicName = String.valueOf(usage.get("topic"));
            NodeDTO.BrokerTypeEnum brokerType;
            try {
                // A missing brokerType means UNDEFINED, while an unknown value fails the whole
                // build.
                brokerType = usage.get("brokerType") == null
                        ? NodeDTO.BrokerTypeEnum.UNDEFINED : NodeDTO.BrokerTypeEnum.fromValue(String.valueOf(usage.get("brokerType")));
            } catch (IllegalArgumentException e) {
                throw fail("unknown broker type " + usage.get("brokerType"));
            }
            // Topics are shared by name plus broker type, so a topic both read and written under
            // one broker is a single node, while the same name under two brokers gives two nodes.
            // A node is added to the graph only when it is first created.
            NodeDTO topic = topics.computeIfAbsent(topicName + " " + brokerType, k -> {
                NodeDTO node = new NodeDTO(owner(serviceId), topicName, NodeDTO.TypeEnum.TOPIC)
                        .id(UUID.randomUUID())
                        .brokerType(brokerType);
                graph.getNodes().add(node);
                return node;
            });
            Set<String> tags = new LinkedHashSet<>();
            // Tags that are not a collection are ignored, and duplicates collapse in the ordered
            // set.
            if (usage.get("tags") instanceof Collection<?> tagList) {
                tagList.forEach(t -> tags.add(String.valueOf(t)));
            }
            graph.getLinks().add(new LinkDTO()
                    .id(UUID.randomUUID())
                    .fromId(incoming ? topic.getId() : serviceId)
                    .toId(incoming ? serviceId : topic.getId())
                    .eventId(eventId)
                    .tags(tags));
        }
    }

    private static void addHttpNode(EventGraphDTO graph, Map<String, EventDTO> events, UUID serviceId, String url,
                                    PathItem pathItem, PathItem.HttpMethod method, Operation operation) {
        HttpParametersDTO parameters = new HttpParametersDTO();
        List<Parameter> allParameters = new ArrayList<>();
        // Path-level parameters come first, then the operation's, and both are kept when names
        // repeat.
        if (pathItem.getParameters() != null) {
            allParameters.addAll(pathItem.getParameters());
        }
        if (operation.getParameters() != null) {
            allParameters.addAll(operation.getParameters());
        }
        for (Parameter parameter : allParameters) {
            HttpParameterDTO dto = parameter(parameter.getName(), parameter.getDescription(), parameter.getRequired(), parameter.getSchema());
            // String.valueOf turns a null location into 'null', which falls to the default branch
            // like a cookie.
            switch (String.valueOf(parameter.getIn())) {
                case "path" -> parameters.addPathParametersItem(dto);
                case "query" -> parameters.addQueryParametersItem(dto);
                case "header" -> parameters.addHeaderParametersItem(dto);
                default -> { /* cookies have no place in the graph */ }
            }
        }
        // The node name joins method and URL, for example 'GET /orders/{id}'; methodType is looked
        // up by the HttpMethod constant's name.
        NodeDTO node = new NodeDTO(owner(serviceId), method + " " + url, NodeDTO.TypeEnum.HTTP)
                .id(UUID.randomUUID())
                .nodeUrl(url)
                .methodType(NodeDTO.MethodTypeEnum.valueOf(method.name()))
                .nodeDescription(operation.getDescription())
                .tags(operation.getTags() == null ? new LinkedHashSet<>() : new LinkedHashSet<>(operation.getTags()))
                .httpParameters(parameters);
        UUID requestEventId = null;
        if (operation.getRequestBody() != null && operation.getRequestBody().getContent() != null) {
            HttpRequestBodyDTO body = new HttpRequestBodyDTO()
                    .description(operation.getRequestBody().getDescription())
                    .required(operation.getRequestBody().getRequired())
                    .content(contents(operation.getRequestBody().getContent(), events));
            node.httpRequestBody(body);
            // The link's event is the first request content for which EventGraphFacade.eventId
            // gives a value; with no request body the link carries no event.
            requestEventId = body.getContent().stream()
                    .map(c -> EventGraphFacade.eventId(c.getBody()))
                    .filter(Objects::nonNull)
                    .findFirst().orElse(null);
        }
        if (operation.getResponses() != null) {
            for (Map.Entry<String, ApiResponse> response : operation.getResponses().entrySet()) {
                // Only response keys equal to some HttpStatusCodeEnum value are kept, and any
                // other key is skipped without error.
                HttpStatusCodeEnum statusCode = Arrays.stream(HttpStatusCodeEnum.values())
                        .filter(c -> c.getValue().equals(response.getKey()))
                        .findFirst().orElse(null);
                if (statusCode == null) {
                    continue;
                }
                HttpResponseDTO dto = new HttpResponseDTO(statusCode).description(response.getValue().getDescription());
                if (response.getValue().getHeaders() != null) {
                    for (Map.Entry<String, Header> header : response.getValue().getHeaders().entrySet()) {
                        Header h = header.getValue();
                        // Response headers reuse the parameter form, named by their header key.
                        dto.addHeadersItem(parameter(header.getKey(), h.getDescription(), h.getRequired(), h.getSchema()));
                    }
                }
                if (response.getValue().getContent() != null) {
                    dto.content(contents(response.getValue().getContent(), events));
                }
                node.addHttpResponsesItem(dto);
            }
        }
        graph.getNodes().add(node);
        // Each HTTP node gets exactly one link to the service, carrying the request event (or
        // null) and a copy of the node's tags.
        graph.getLinks().add(new LinkDTO()
                .id(UUID.randomUUID())
                .fromId(node.getId())
                .toId(serviceId)
                .eventId(requestEventId)
                .tags(new LinkedHashSet<>(node.getTags())));
    }

    /**
     * A null required flag counts as false, and parameter schemas keep their x- keys.
     */
    private static HttpParameterDTO parameter(String name, String description, Boolean required, Schema<?> schema) {
        return new HttpParameterDTO()
                .name(name)
                .description(description)
                .required(Boolean.TRUE.equals(required))
                .schema(schema == null ? null : json(schema, false));
    }

    private static List<HttpContentDTO> contents(Content content, Map<String, EventDTO> events) {
        List<HttpContentDTO> contents = new ArrayList<>();
        for (Map.Entry<String, MediaType> entry : content.entrySet()) {
            String type = entry.getKey();
            // Media types outside HttpContentTypeEnum are skipped, so content with only
            // unsupported types gives an empty list.
            if (Arrays.stream(HttpContentTypeEnum.values()).noneMatch(t -> t.getValue().equals(type))) {
                continue;
            }
            Schema<?> schema = entry.getValue() == null ? null : entry.getValue().getSchema();
            // Only a $ref gives an event id. An inline schema leaves it null, and a $ref outside
            // components.schemas fails the build.
            UUID eventId = schema == null || schema.get$ref() == null ? null : event(schema.get$ref(), events).getId();
            // JSON and multipart bodies point at the event, while any other supported type keeps
            // its schema as JSON text instead.
            HttpContentBody body = switch (type) {
                case "application/json" -> new HttpContentBodyEventReference().type(type).eventId(eventId);
                case "multipart/form-data" -> new HttpContentBodyMultipart().type(type).eventId(eventId);
                default -> new HttpContentBodyDefault().type(type).schema(schema == null ? null : json(schema, false));
            };
            contents.add(new HttpContentDTO().body(body));
        }
        return contents;
    }

    private static EventDTO event(String ref, Map<String, EventDTO> events) {
        // The ref must start with SCHEMA_REF_PREFIX, and the rest must be a key of
        // components.schemas.
        EventDTO event = ref.startsWith(OpenApiGeneratorFacade.SCHEMA_REF_PREFIX)
                ? events.get(ref.substring(OpenApiGeneratorFacade.SCHEMA_REF_PREFIX.length())) : null;
        if (event == null) {
            throw fail("schema " + ref + " is not in components.schemas");
        }
        return event;
    }

    /**
     * The schema as JSON text; for an event, without its own x- extensions (the broker usages).
     */
    private static String json(Schema<?> schema, boolean withoutExtensions) {
        try {
            // The schema goes through a tree so keys can be filtered before writing; only
            // top-level x- keys are removed, not those in nested properties.
            ObjectNode tree = Json.mapper().valueToTree(schema);
            if (withoutExtensions) {
                tree.properties().removeIf(field -> field.getKey().startsWith("x-"));
            }
            return Json.mapper().writeValueAsString(tree);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw fail("schema cannot be written as JSON: " + e.getMessage());
        }
    }

    private static List<UUID> owner(UUID serviceId) {
        // A new mutable list on every call, so this class never shares an owner list between
        // nodes.
        return new ArrayList<>(List.of(serviceId));
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw fail(...) and the
     * compiler sees the branch end.
     */
    private static OpenAPISpecParseException fail(String reason) {
        return new OpenAPISpecParseException(reason, AppCodeMessageKey.ERROR_PARSING_OPEN_API_SPEC);
    }
}
