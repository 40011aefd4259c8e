/*
 * Builds, for each SERVICE node of an event graph, a swagger OpenAPI model.
 * getOpenAPISpecifications indexes nodes by id and calls toOpenAPI per service. toOpenAPI scans
 * every link touching the service: links to HTTP nodes become operations through addOperation,
 * links to TOPIC nodes become broker usages, and every event met is collected. The collected
 * events are then closed over their $ref targets and parsed into component schemas.
 * JsonProcessingException from any schema text propagates out of the whole call.
 */
package pro.drarinia.axenapi.web.util.openapi.generator;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.headers.Header;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.HttpContentBody;
import pro.drarinia.axenapi.web.model.HttpContentBodyDefault;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.HttpParameterDTO;
import pro.drarinia.axenapi.web.model.HttpRequestBodyDTO;
import pro.drarinia.axenapi.web.model.HttpResponseDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;

/**
 * Writes one OpenAPI specification per service of an event graph. The service is {@code info},
 * each HTTP endpoint linked to it is an operation, and each event it uses is a schema of
 * {@code components.schemas}; the topics the service reads an event from or writes it to are the
 * lists {@code x-incoming} and {@code x-outgoing} of that schema, items
 * {@code {topic, brokerType, tags}}. {@link pro.drarinia.axenapi.web.util.DefaultEventGraphBuilder}
 * reads the same vocabulary back.
 */
@Component
public class OpenApiGeneratorFacade {

    /**
     * Component schemas are keyed by event name, so every $ref built from this prefix names an
     * event by its name, never its id.
     */
    public static final String SCHEMA_REF_PREFIX = "#/components/schemas/";
    public static final String X_INCOMING = "x-incoming";
    public static final String X_OUTGOING = "x-outgoing";
    /**
     * Matches a quoted reference and captures the name after the prefix: the text
     * "#/components/schemas/Address" in quotes yields Address. Names containing a slash or a quote
     * are not captured.
     */
    private static final Pattern SCHEMA_REF = Pattern.compile("\"" + SCHEMA_REF_PREFIX + "([^\"/]+)\"");

    /**
     * Service name → its specification, one entry per SERVICE node in graph order.
     */
    public Map<String, OpenAPI> getOpenAPISpecifications(EventGraphFacade graph) throws JsonProcessingException {
        // On duplicate node ids the merge keeps the first node, so toMap never throws for repeated
        // ids.
        Map<UUID, NodeDTO> nodes = graph.getNodes().stream()
                .collect(Collectors.toMap(NodeDTO::getId, Function.identity(), (a, b) -> a));
        // LinkedHashMap keeps graph order; two services with the same name share one key, and the
        // later one's specification replaces the earlier while keeping the first position.
        Map<String, OpenAPI> specs = new LinkedHashMap<>();
        for (NodeDTO node : graph.getNodes()) {
            if (NodeDTO.TypeEnum.SERVICE.equals(node.getType())) {
                specs.put(node.getName(), toOpenAPI(graph, node, nodes));
            }
        }
        return specs;
    }

    /**
     * Event order follows link order first, then $ref discovery, and that order becomes the order
     * of components.schemas.
     */
    private OpenAPI toOpenAPI(EventGraphFacade graph, NodeDTO service, Map<UUID, NodeDTO> nodes) throws JsonProcessingException {
        Paths paths = new Paths();
        // Events are gathered by id here and resolved to EventDTOs later, once all links are seen.
        Set<UUID> eventIds = new LinkedHashSet<>();
        Map<UUID, List<Map<String, Object>>> incoming = new HashMap<>();
        Map<UUID, List<Map<String, Object>>> outgoing = new HashMap<>();
        for (LinkDTO link : graph.getLinks()) {
            // Direction decides the role: a link into the service makes a topic an incoming source
            // and an HTTP node an endpoint. A link out of the service makes a topic an outgoing
            // target.
            boolean toService = service.getId().equals(link.getToId());
            if (!toService && !service.getId().equals(link.getFromId())) {
                continue;
            }
            if (link.getEventId() != null) {
                // The event is recorded even when the other end is not a known node, so its schema
                // still appears in components.
                eventIds.add(link.getEventId());
            }
            NodeDTO other = nodes.get(toService ? link.getFromId() : link.getToId());
            if (other == null) {
                continue;
            }
            // For example, a link from topic T into the service carrying event E adds a usage
            // entry for T to incoming[E]. That list later becomes the x-incoming extension of E's
            // schema.
            if (NodeDTO.TypeEnum.TOPIC.equals(other.getType()) && link.getEventId() != null) {
                (toService ? incoming : outgoing).computeIfAbsent(link.getEventId(), k -> new ArrayList<>())
                        .add(brokerUsage(other, link));
            } else if (NodeDTO.TypeEnum.HTTP.equals(other.getType()) && toService) {
                // Only links from an HTTP node into the service become operations; links from the
                // service to an HTTP node are ignored.
                addOperation(paths, other, link, graph);
                // Events used in the endpoint's request and response bodies are included too, even
                // when the link itself carries no event.
                EventGraphFacade.bodyEventIds(other).forEach(eventIds::add);
            }
        }

        List<EventDTO> events = new ArrayList<>();
        // Ids that resolve to no event are dropped, and contains() guards against two ids
        // resolving to an equal event.
        eventIds.stream().map(graph::getEventById).filter(e -> e != null && !events.contains(e)).forEach(events::add);
        // Schemas the events refer to by $ref go along, so that the specification is whole.
        for (int i = 0; i < events.size(); i++) {
            // String.valueOf turns a null schema into the text "null", which has no match, so
            // events without a schema are simply skipped. The loop bound is re-read on every pass,
            // so referred events appended here are scanned in turn, which pulls in references of
            // references. The contains() check stops cycles from growing the list forever.
            Matcher refs = SCHEMA_REF.matcher(String.valueOf(events.get(i).getSchema()));
            while (refs.find()) {
                EventDTO referred = graph.getEvent(refs.group(1));
                if (referred != null && !events.contains(referred)) {
                    events.add(referred);
                }
            }
        }
        Components components = new Components().schemas(new LinkedHashMap<>());
        for (EventDTO event : events) {
            // A missing or blank schema becomes an empty object schema, so every collected event
            // has a component entry.
            Schema<?> schema = event.getSchema() == null || event.getSchema().isBlank()
                    ? new ObjectSchema() : Json.mapper().readValue(event.getSchema(), Schema.class);
            if (incoming.containsKey(event.getId())) {
                schema.addExtension(X_INCOMING, incoming.get(event.getId()));
            }
            if (outgoing.containsKey(event.getId())) {
                schema.addExtension(X_OUTGOING, outgoing.get(event.getId()));
            }
            // addSchemas puts by name, so two events with the same name leave only the later
            // schema.
            components.addSchemas(event.getName(), schema);
        }
        return new OpenAPI()
                .openapi("3.0.1")
                .info(new Info().title(service.getName()).description(service.getNodeDescription()).version("1.0.0"))
                .paths(paths)
                .components(components);
    }

    /**
     * Builds one {topic, brokerType, tags} item of x-incoming or x-outgoing. A topic without a
     * broker type is written as UNDEFINED's value. The tags key is left out entirely when the link
     * has no tags.
     */
    private static Map<String, Object> brokerUsage(NodeDTO topic, LinkDTO link) {
        Map<String, Object> usage = new LinkedHashMap<>();
        usage.put("topic", topic.getName());
        usage.put("brokerType", topic.getBrokerType() == null
                ? NodeDTO.BrokerTypeEnum.UNDEFINED.getValue() : topic.getBrokerType().getValue());
        if (link.getTags() != null && !link.getTags().isEmpty()) {
            usage.put("tags", new ArrayList<>(link.getTags()));
        }
        return usage;
    }

    /**
     * Adds the operation for one HTTP node to the path of its URL. Explicit request content takes
     * precedence over the link's event.
     */
    private static void addOperation(Paths paths, NodeDTO http, LinkDTO link, EventGraphFacade graph) throws JsonProcessingException {
        // PathItem has no slot for CONNECT.
        if (http.getMethodType() == null || http.getNodeUrl() == null || NodeDTO.MethodTypeEnum.CONNECT.equals(http.getMethodType())) {
            return;
        }
        // Parameter, header and body schemas are JSON text parsed by schema(), so malformed text
        // aborts the whole generation with JsonProcessingException.
        Operation operation = new Operation().description(http.getNodeDescription());
        if (http.getTags() != null && !http.getTags().isEmpty()) {
            operation.tags(new ArrayList<>(http.getTags()));
        }
        if (http.getHttpParameters() != null) {
            addParameters(operation, "path", http.getHttpParameters().getPathParameters());
            addParameters(operation, "query", http.getHttpParameters().getQueryParameters());
            addParameters(operation, "header", http.getHttpParameters().getHeaderParameters());
        }
        HttpRequestBodyDTO requestBody = http.getHttpRequestBody();
        // With no explicit content, the event carried by the link becomes an application/json body
        // referencing that event's component schema.
        if (requestBody != null && requestBody.getContent() != null && !requestBody.getContent().isEmpty()) {
            operation.requestBody(new RequestBody()
                    .description(requestBody.getDescription())
                    .required(requestBody.getRequired())
                    .content(content(requestBody.getContent(), graph)));
        } else if (link.getEventId() != null && graph.getEventById(link.getEventId()) != null) {
            operation.requestBody(new RequestBody().content(new Content().addMediaType("application/json",
                    new MediaType().schema(ref(graph.getEventById(link.getEventId()))))));
        }
        ApiResponses responses = new ApiResponses();
        if (http.getHttpResponses() != null) {
            for (HttpResponseDTO response : http.getHttpResponses()) {
                // A response without a status code has no key to be stored under, so it is
                // skipped.
                if (response.getStatusCode() == null) {
                    continue;
                }
                ApiResponse apiResponse = new ApiResponse().description(response.getDescription());
                if (response.getHeaders() != null) {
                    for (HttpParameterDTO header : response.getHeaders()) {
                        apiResponse.addHeaderObject(header.getName(), new Header()
                                .description(header.getDescription())
                                .required(header.getRequired())
                                .schema(schema(header.getSchema())));
                    }
                }
                if (response.getContent() != null && !response.getContent().isEmpty()) {
                    apiResponse.content(content(response.getContent(), graph));
                }
                responses.addApiResponse(response.getStatusCode().getValue(), apiResponse);
            }
        }
        if (responses.isEmpty()) {
            // When no response survives, a single "200" with description OK is added so every
            // operation has at least one response.
            responses.addApiResponse("200", new ApiResponse().description("OK"));
        }
        operation.responses(responses);
        // Endpoints with the same URL share one PathItem; a second endpoint with the same method
        // on that URL replaces the first. HttpMethod.valueOf needs the method value to match an
        // enum constant name exactly, or it throws IllegalArgumentException.
        paths.computeIfAbsent(http.getNodeUrl(), url -> new PathItem())
                .operation(PathItem.HttpMethod.valueOf(http.getMethodType().getValue()), operation);
    }

    /**
     * Appends one Parameter per entry with the given location ("path", "query" or "header"); a
     * null list adds nothing.
     */
    private static void addParameters(Operation operation, String in, List<HttpParameterDTO> parameters) throws JsonProcessingException {
        if (parameters == null) {
            return;
        }
        for (HttpParameterDTO parameter : parameters) {
            operation.addParametersItem(new Parameter()
                    .in(in)
                    .name(parameter.getName())
                    .description(parameter.getDescription())
                    .required(parameter.getRequired())
                    .schema(schema(parameter.getSchema())));
        }
    }

    /**
     * Builds a Content keyed by media type; a later entry with the same type replaces an earlier
     * one. Items with no body or no type are skipped.
     */
    private static Content content(List<HttpContentDTO> contents, EventGraphFacade graph) throws JsonProcessingException {
        Content content = new Content();
        for (HttpContentDTO item : contents) {
            HttpContentBody body = item.getBody();
            if (body == null || body.getType() == null) {
                continue;
            }
            UUID eventId = EventGraphFacade.eventId(body);
            EventDTO event = eventId == null ? null : graph.getEventById(eventId);
            // Precedence: an event the body points to, known in the graph, becomes a $ref.
            // Otherwise a default body's own schema text is parsed. Otherwise the schema is an
            // empty one, so a media type never lacks a schema.
            Schema<?> schema = event != null ? ref(event)
                    : body instanceof HttpContentBodyDefault defaultBody ? schema(defaultBody.getSchema()) : null;
            content.addMediaType(body.getType(), new MediaType().schema(schema == null ? new Schema<>() : schema));
        }
        return content;
    }

    private static Schema<?> ref(EventDTO event) {
        // Must stay in step with the component keys, which use event.getName() as well.
        return new Schema<>().$ref(SCHEMA_REF_PREFIX + event.getName());
    }

    private static Schema<?> schema(String json) throws JsonProcessingException {
        // Returns null for null or blank text so that callers leave the schema unset instead of
        // writing an empty one.
        return json == null || json.isBlank() ? null : Json.mapper().readValue(json, Schema.class);
    }
}
