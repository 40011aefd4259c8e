/*
 * Serves a graph of services, topics, HTTP endpoints and events, plus one OpenAPI spec per
 * service, through tool methods that an AI model can call by name. It also wraps issue-tracker
 * tasks and the links between tasks and documentation pages. Each graph read runs inside a block
 * that locks the shared EventGraphStorage, so it sees one consistent state against any other code
 * that locks the same object. Graph lookups match names exactly and are case-sensitive, so the
 * tool descriptions tell the model to call the glossary tools first. The answers carry
 * documentation file paths taken from node links, and getDoc reads those files only from within
 * the repository's local path. The tracker tools first resolve the documentation repository, then
 * delegate to the integration service and build task URLs through a registry, with fallbacks.
 */
package pro.drarinia.axenapi.web.service.mcp;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.Schema;

import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import pro.drarinia.axenapi.web.dto.TrackerSettingsDto;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.GitRepoType;
import pro.drarinia.axenapi.web.entity.McpGitRepoView;
import pro.drarinia.axenapi.web.entity.TaskInfo;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.GitPagesTasksPostRequest;
import pro.drarinia.axenapi.web.model.HttpContentBodyEventReference;
import pro.drarinia.axenapi.web.model.HttpContentBodyMultipart;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.model.TaskCreateRequest;
import pro.drarinia.axenapi.web.model.TaskResponse;
import pro.drarinia.axenapi.web.model.TaskUpdateRequest;
import pro.drarinia.axenapi.web.model.TaskView;
import pro.drarinia.axenapi.web.model.TrackerType;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.service.tracker.TaskDocumentationService;
import pro.drarinia.axenapi.web.service.tracker.TaskTrackerToolServiceRegistry;
import pro.drarinia.axenapi.web.service.tracker.TrackerIntegrationService;
import pro.drarinia.axenapi.web.service.tracker.TrackerSettingsService;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskLinkBuilder;
import pro.drarinia.axenapi.web.util.EventGraphStorage;

/**
 * The bean exists only when the "local" Spring profile is active. Lombok builds the constructor
 * from the final fields that have no initializer, so objectMapper is not a constructor parameter
 * and is created per instance.
 */
@Service
@Slf4j
@RequiredArgsConstructor
@Profile("local")
class DocToolServiceImpl implements DocToolService {
    /**
     * Shared parameter description for every tool that takes a canonical service name, so the
     * model sees the same wording in each one.
     */
    public static final String SERVICE_NAME_PARAM_DESC = "Canonical service name";
    /**
     * Serializes OpenAPI Paths and Schema objects into the JSON strings the tools return. With
     * NON_NULL inclusion, unset parts of the spec are left out instead of appearing as null
     * fields, and JavaTimeModule lets java.time values serialize.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);

    /**
     * Holds the current graph, the OpenAPI map and the HTTP path sets. Every graph-reading tool
     * synchronizes on this same instance, so a lookup and the reads that follow it see the same
     * data.
     */
    private final EventGraphStorage eventGraphStorage;

    /**
     * Supplies the repository local path, which is the only root from which readDocFile will
     * return file contents.
     */
    private final LocalGitRepositoryService localGitRepositoryService;
    /**
     * Stores and queries the links between documentation pages and external tasks. The page-link
     * tools and createTaskInTracker use it.
     */
    private final TaskDocumentationService taskDocumentationService;
    /**
     * Looked up only when building a task URL, to get the tracker type, base URL and project id
     * for a repository.
     */
    private final TrackerSettingsService trackerSettingsService;
    /**
     * Resolves the documentation repository whose id keys every tracker call, and lists
     * repositories for getActiveDocumentationRepository.
     */
    private final GitRepositoryService gitRepositoryService;
    /**
     * Maps a tracker type to a TaskLinkBuilder. When it has no builder, buildTaskUrl falls back to
     * its own rules.
     */
    private final TaskTrackerToolServiceRegistry taskTrackerToolServiceRegistry;
    /**
     * Creates, reads, updates and deletes tasks in the external tracker, using the settings stored
     * for a repository id.
     */
    private final TrackerIntegrationService trackerIntegrationService;

    // Sample Markdown documentation page
    private static final String DOC_EXAMPLE = """
            # Заказы

            Описание работы с сущностью «Заказ».

            ## Список заказов

            ```http
            GET /v1/orders?limit=50&offset=0
            Authorization: Bearer <token>
            ```

            Ответ:

            ```json
            {
              "items": [
                {"id":"o-100","status":"created","total":120.50},
                {"id":"o-101","status":"processing","total":98.00}
              ],
              "total": 2
            }
            ```

            ## Создание заказа

            ```http
            POST /v1/orders
            Content-Type: application/json
            Authorization: Bearer <token>

            {
              "customer_id": "c-1",
              "lines": [
                {"sku":"sku-1","qty":2},
                {"sku":"sku-2","qty":1}
              ]
            }
            ```

            Коды ответов:

            - 201 Created — заказ создан
            - 400 Bad Request — валидация
            - 401 Unauthorized — токен некорректен

            ## Поля

            | Имя         | Тип     | Обязательно | Описание                 |
            |-------------|---------|-------------|--------------------------|
            | id          | string  | нет         | Идентификатор            |
            | status      | string  | да          | Статус                   |
            | total       | number  | нет         | Сумма                    |
            | created_at  | string  | нет         | Дата создания (ISO8601)  |

            > [!WARNING]
            > Максимальный размер запроса — 1MB.

            ```mermaid
            stateDiagram-v2
              [*] --> Created
              Created --> Processing
              Processing --> Done
              Processing --> Canceled
            ```

            """;

    /**
     * Exposed to the model as getGlossaryForServices. It returns the names of all SERVICE-type
     * nodes in graph node order, and the model is told to use those exact names in getServiceInfo
     * and getServiceHttpMethods.
     */
    @Tool(
            name = "getGlossaryForServices",
            description = """
            Returns a list of canonical service names available in the axenapi docs.

            Usage:
            - Call this resource before using getServiceInfo to get the exact service name
            - Compare user input against returned names to find the closest match
            - Use semantic similarity with threshold 0.8 to match user queries to canonical names

            Example:
            User asks about "cash service" → glossary returns ["CashService", "OrderService", ...] → use "CashService"

            Note: Glossary values may be updated dynamically. Always fetch fresh data before matching.
            """)
    @Override
    public List<String> getServices() {
        // Holding the lock across both isEmpty and getGraph keeps the check and the read on the
        // same state, against other code that locks the storage.
        synchronized (eventGraphStorage) {
            // An empty storage yields an empty list instead of an error. The detail tools behave
            // differently and throw through checkGraph.
            if (eventGraphStorage.isEmpty()) {
                return Collections.emptyList();
            }
            // The list is built fresh on each call, so names reflect the graph at call time. If
            // two SERVICE nodes share a name, that name appears twice.
            return eventGraphStorage.getGraph()
                    .getNodes()
                    .stream()
                    .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()))
                    .map(NodeDTO::getName)
                    .toList();
        }
    }

    /**
     * Exposed as getGlossaryForTopics. It works like the service glossary but keeps TOPIC-type
     * nodes, whose names are the exact keys getTopicListeners matches against.
     */
    @Tool(
            name = "getGlossaryForTopics",
            description = """
            Returns a list of canonical topic names available in the axenapi docs.

            Usage:
            - Call this resource before using getTopicListeners to get the exact topic name
            - Compare user input against returned names to find the closest match
            - Use semantic similarity with threshold 0.8 to match user queries to canonical names

            Note: Glossary values may be updated dynamically. Always fetch fresh data before matching.
            """)
    @Override
    public List<String> getTopics() {
        // Same locking as getServices, for the same reason.
        synchronized (eventGraphStorage) {
            // No graph means no topics, and the caller gets an empty list rather than an
            // exception.
            if (eventGraphStorage.isEmpty()) {
                return Collections.emptyList();
            }
            // Topic names come back in node order. getTopicListeners later matches one of them
            // with Objects.equals, so case and spelling must be kept.
            return eventGraphStorage.getGraph()
                    .getNodes()
                    .stream()
                    .filter(n -> NodeDTO.TypeEnum.TOPIC.equals(n.getType()))
                    .map(NodeDTO::getName)
                    .toList();
        }
    }

    /**
     * Summarizes one service: its doc links, the description from its OpenAPI info, whether it
     * touches HTTP nodes or topic nodes, and the names of events on its links.
     */
    @Tool(
            description = """
            Retrieves detailed information about a specific service by its canonical name available in the axenapi docs.
            
            Parameters:
            - serviceName (required): Canonical service name in CamelCase format (e.g., "OrderService", "CashService")
            
            Returns: information about service available in axenapi docs. Response has json format.
            Openapi response format:
            ```json
            {
                "$schema": "http://json-schema.org/draft-07/schema#",
                "type": "object",
                "description": "Provide a description of which service listens to which topic, how it does so, and what event object is used for this purpose."
                "required": ["name", "httpApiUsed", "listenBrokers"],
                "properties": {
                  "name": {
                    "type": "string",
                    "description": "Service name"
                  },
                  "description": {
                    "type": "string",
                    "description": "Description of this service"
                  },
            "documentationPaths": {
                "type": "array",
                "items": {
                    "type": "string",
                },
                "description": "List of paths to documentation files that contain references to this object. Example format: /pathLevel1/pathLevel2/**/doc.md. Use this path to retrieve documentation content by calling the getDocContent resource as docs://{this_path}"
            }
            ,      "httpApiUsed": {
                    "type": "boolean",
                    "description": "Determines whether this service has HTTP API methods."
                  },
                  "listenBrokers": {
                    "type": "boolean",
                    "description": "Determines whether this service work with any broker message provider (e.g. kafka, jms...)."
                  },
                  "events": {
                    "type": "array",
                    "items": {
                        "type": "string",
                    }
                    "description": "List of objects which used for interaction between service and message broker or http. Detail information about object`s json schema available in getEventJsonSchema resource."
                  }
                }
            }```
            
            Workflow:
            1. Fetch glossary using getGlossaryForServices resource
            2. Match user query to canonical name from glossary (similarity threshold: 0.8)
            3. Call this function with the matched canonical name
            4. If no match found, inform user that the service is not available, and display top of 3 matching examples for select
            
            Input normalization:
            - "cash service" → "CashService"
            - "order" → "OrderService"
            - "payment" → "PaymentService"
            
            Note:
            - Always use exact canonical names from glossary. Case-sensitive.
            """)
    @Override
    public ServiceInfo getServiceInfo(@ToolParam(description = SERVICE_NAME_PARAM_DESC) String serviceName) {
        // Every read below uses the facade and the OpenAPI map under one lock, so the node found
        // here still matches the spec fetched next.
        synchronized (eventGraphStorage) {
            log.info("Запрос информации по сервису {}", serviceName);
            // Throws IllegalStateException when no graph is loaded, before any lookup can hit
            // missing data.
            checkGraph();
            EventGraphFacade eventGraphFacade = eventGraphStorage.getEventGraphFacade();
            // The node is looked up by exact name and SERVICE type; a topic or HTTP node with the
            // same name is not returned.
            NodeDTO serviceNode = eventGraphFacade.getNode(serviceName, NodeDTO.TypeEnum.SERVICE);
            if (serviceNode == null) {
                throw new IllegalArgumentException("Не найден сервис %s".formatted(serviceName));
            }
            // The OpenAPI map is keyed by the node's name. A service node that has no spec is
            // reported with the same not-found message as a missing node, so the caller cannot
            // tell the two cases apart.
            OpenAPI openApi = eventGraphStorage.getOpenAPI().get(serviceNode.getName());
            if (openApi == null) {
                throw new IllegalArgumentException("Не найден сервис %s".formatted(serviceName));
            }
            // Collects the ids of every HTTP and TOPIC node in the whole graph. These sets are
            // used only to classify the far end of this service's links.
            Set<UUID> httpNodeIds = new HashSet<>();
            Set<UUID> brokerNodeIds = new HashSet<>();
            eventGraphFacade.getNodes().forEach(n -> {
                if (NodeDTO.TypeEnum.HTTP.equals(n.getType())) {
                    httpNodeIds.add(n.getId());
                } else if (NodeDTO.TypeEnum.TOPIC.equals(n.getType())) {
                    brokerNodeIds.add(n.getId());
                }
            });
            // Builds an id-to-name lookup for events. Collectors.toMap throws
            // IllegalStateException if two events share an id.
            Map<UUID, String> eventsById = eventGraphFacade.eventGraph().getEvents()
                    .stream()
                    .collect(Collectors.toMap(EventDTO::getId, EventDTO::getName));
            // Keeps links in either direction, since the service can be the producer or the
            // consumer on a link.
            List<LinkDTO> serviceLinks = eventGraphFacade.getLinks()
                    .stream()
                    .filter(l -> Objects.equals(l.getFromId(), serviceNode.getId())
                                 || Objects.equals(l.getToId(), serviceNode.getId()))
                    .toList();
            // Turns the event ids on the service's links into names. Links without an event, or
            // with an id missing from the event list, are dropped, and the Set keeps each name
            // once.
            Set<String> events = serviceLinks.stream()
                    .filter(l -> l.getEventId() != null)
                    .map(LinkDTO::getEventId)
                    .map(eventsById::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // Example: a link from this service to a topic node sets hasBroker, and a link from an
            // HTTP node to this service sets hasHttp. A service with only service-to-service links
            // gets false for both.
            boolean hasHttp = false;
            boolean hasBroker = false;
            // When the graph has no HTTP nodes, the scan is skipped and hasHttp stays false.
            if (!CollectionUtils.isEmpty(httpNodeIds)) {
                hasHttp = serviceLinks.stream().anyMatch(l -> httpNodeIds.contains(l.getToId()) || httpNodeIds.contains(l.getFromId()));
            }
            if (!CollectionUtils.isEmpty(brokerNodeIds)) {
                hasBroker = serviceLinks.stream().anyMatch(l -> brokerNodeIds.contains(l.getToId()) || brokerNodeIds.contains(l.getFromId()));
            }

            // Documentation paths here come only from the service node's own links, not from its
            // HTTP or topic neighbours. The name returned is the requested name, which equals the
            // node's name after the exact lookup.
            return new ServiceInfo(docsForService(serviceNode), serviceName, openApi.getInfo().getDescription(), hasHttp, hasBroker, events);
        }
    }

    /**
     * Shared guard for the detail tools. It is always called inside the caller's synchronized
     * block, so the emptiness check and the reads that follow see the same storage state.
     */
    private void checkGraph() {
        if (eventGraphStorage.isEmpty()) {
            throw new IllegalStateException("Отсутствуют данные по графу.");
        }
    }

    /**
     * Returns the service's HTTP paths as a JSON-serialized OpenAPI Paths object, optionally
     * narrowed to one path or to one method on that path, together with related documentation
     * paths.
     */
    @Tool(
            description = """
            Retrieves information about a service http api methods available in the axenapi docs.
            
            Parameters:
            - serviceName (required): Canonical service name.
            - uriMethodPath: Path (uri format) of http method for filtering result. May contains method type (e.g. POST, GET, PUT, OPTIONS) before uri.
            Valid examples:
            - /root/path
            - POST /root/path
            
            Returns: http methods available in target service. Response has json format Openapi paths.
            
            Workflow:
            1. Fetch glossary using getGlossaryForServices resource
            2. Match user query to canonical name from glossary (similarity threshold: 0.8)
            3. Call this function with the matched canonical name
            4. If no match found, inform user that the service is not available, and display top of 3 matching examples for select
            
            Input normalization:
            - "cash service" → "CashService"
            - "order" → "OrderService"
            - "payment" → "PaymentService"
            
            Note:
            - Always use exact canonical names from glossary. Case-sensitive.
            - This instrument return info only for HTTP API.
            - Resolve a specific schema used in HTTP body (e.g., $ref "#/components/schemas/EventName"), if this information need for farther process.
            """)
    @Override
    public HttpMethodsInfo getServiceHttpMethods(
            @ToolParam(description = SERVICE_NAME_PARAM_DESC) String serviceName,
            @ToolParam(description = "Path (uri format) of http method for filtering result", required = false) String uriMethodPath) {
        // The spec, the HTTP path set and the graph nodes used for doc resolution are all read
        // under this one lock.
        synchronized (eventGraphStorage) {
            log.info("Запрос информации по http методам сервиса {}", serviceName);
            checkGraph();
            // Unlike getServiceInfo, the spec is looked up directly by the requested name, without
            // first finding a graph node.
            OpenAPI openApi = eventGraphStorage.getOpenAPI().get(serviceName);
            if (openApi == null) {
                throw new IllegalArgumentException("Не найден сервис %s".formatted(serviceName));
            }
            // The storage keeps, per service, the set of paths counted as HTTP methods. A service
            // with no such paths fails here, even when a filter was given.
            Set<String> httpPaths = eventGraphStorage.getHttpMethods().get(serviceName);
            if (CollectionUtils.isEmpty(httpPaths)) {
                throw new IllegalArgumentException("Не найдены http методы");
            }

            // Parse optional "METHOD /uri" input
            String method = null;
            // pathFilter stays null when the input is null or blank. That null selects the branch
            // that returns every HTTP path.
            String pathFilter = null;
            if (uriMethodPath != null && !uriMethodPath.isBlank()) {
                String s = uriMethodPath.trim();
                // Splits at the first run of whitespace, into at most two parts. "POST /orders"
                // gives ["POST", "/orders"], while "/orders" gives one part and goes to the else
                // branch.
                String[] parts = s.split("\\s+", 2);
                if (parts.length == 2) {
                    // Locale.ROOT keeps upper-casing independent of the JVM default locale, so
                    // "post" reliably becomes "POST".
                    String candidate = parts[0].toUpperCase(Locale.ROOT);
                    try {
                        // valueOf is used only as a membership test against MethodTypeEnum. A word
                        // that is not an enum constant throws IllegalArgumentException, and the
                        // catch then treats the whole trimmed input as the URI.
                        NodeDTO.MethodTypeEnum.valueOf(candidate);
                        method = candidate;
                        // Example: " post   /orders " is trimmed and split, giving method "POST"
                        // and pathFilter "/orders".
                        pathFilter = parts[1].trim();
                    } catch (IllegalArgumentException ignored) {
                        // Not a valid method → treat whole input as uri
                        pathFilter = s;
                    }
                } else {
                    // A single token is taken as the path with no method filter, so every
                    // operation on that path is returned.
                    pathFilter = s;
                }
            }

            // Result container filled by one of the branches below, then serialized.
            Paths paths = new Paths();
            if (pathFilter != null) {
                // Validate URI availability
                if (!httpPaths.contains(pathFilter)) {
                    // Two checks must both pass: the path must be in the storage's HTTP set and
                    // also present in the spec's paths. The message includes the method only when
                    // one was parsed.
                    throw new IllegalArgumentException("Не найден метод %s%s".formatted(method == null ? "" : method + " ", pathFilter).trim());
                }
            // Gets the spec's PathItem for the exact path string. No template matching is done, so
            // "/orders/{id}" and "/orders/1" are different keys.
            PathItem sourcePathItem = openApi.getPaths().get(pathFilter);
            if (sourcePathItem == null) {
                throw new IllegalArgumentException("Не найден метод %s%s".formatted(method == null ? "" : method + " ", pathFilter).trim());
            }
                if (method != null) {
                    // Maps the method name to the matching operation getter. CONNECT, and any
                    // other enum value not listed, yields null and is rejected just below.
                    Operation op = switch (method) {
                        case "GET" -> sourcePathItem.getGet();
                        case "POST" -> sourcePathItem.getPost();
                        case "PUT" -> sourcePathItem.getPut();
                        case "DELETE" -> sourcePathItem.getDelete();
                        case "PATCH" -> sourcePathItem.getPatch();
                        case "HEAD" -> sourcePathItem.getHead();
                        case "OPTIONS" -> sourcePathItem.getOptions();
                        case "TRACE" -> sourcePathItem.getTrace();
                        case "CONNECT" -> null; // there is no method in PathItem for CONNECT
                        default -> null;
                    };
                    // A path that exists but lacks the requested operation is reported separately
                    // from an unknown path.
                    if (op == null) {
                        throw new IllegalArgumentException("Согласно спецификации в сервисе нет указанного вами метода %s %s".formatted(method, pathFilter));
                    }
                    // A fresh PathItem holding only the requested operation keeps the other
                    // operations on that path out of the answer, and leaves the spec's own
                    // PathItem unchanged.
                    PathItem single = new PathItem();
                    switch (method) {
                        case "GET" -> single.setGet(op);
                        case "POST" -> single.setPost(op);
                        case "PUT" -> single.setPut(op);
                        case "DELETE" -> single.setDelete(op);
                        case "PATCH" -> single.setPatch(op);
                        case "HEAD" -> single.setHead(op);
                        case "OPTIONS" -> single.setOptions(op);
                        case "TRACE" -> single.setTrace(op);
                        // Not reached in practice for CONNECT, because a null operation has
                        // already thrown above.
                        default -> { /* CONNECT not supported by model */ }
                    }
                    paths.addPathItem(pathFilter, single);
                } else {
                    // Without a method, the spec's PathItem is added as-is, with all its
                    // operations.
                    paths.addPathItem(pathFilter, sourcePathItem);
                }
            } else {
                // No filter: return all HTTP method paths
                openApi.getPaths().entrySet()
                        .stream()
                        .filter(p -> httpPaths.contains(p.getKey()))
                        .forEach(p -> paths.addPathItem(p.getKey(), p.getValue()));
            }
            // Serialization uses the NON_NULL mapper, so unset operations and fields are omitted.
            // A JsonProcessingException is rethrown unchecked.
            String result = null;
            try {
                result = objectMapper.writeValueAsString(paths);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            // Doc resolution: method+path -> service-scoped HTTP node; else service; else none.
            var facade = eventGraphStorage.getEventGraphFacade();
            // Doc resolution for a filtered request prefers the matching HTTP node's first link,
            // then the service node's first link, and otherwise returns nothing.
            Collection<String> docPaths;
            if (pathFilter != null) {
                // Stays empty when the service node is missing or neither candidate node has any
                // documentation links.
                docPaths = Collections.emptyList();
                // Resolve service node and collect HTTP nodes of this service
                NodeDTO serviceNode = facade.getNode(serviceName, NodeDTO.TypeEnum.SERVICE);
                if (serviceNode != null) {
                    // HTTP nodes are tied to a service through belongsToGraph containing the
                    // service node's id; that id is the filter used below.
                    UUID serviceId = serviceNode.getId();
                    // Find service-scoped HTTP node by URI and optional method
                    String pathFilterFinal = pathFilter; // effectively final for lambdas below
                    // The lambdas below need effectively final copies, because method and
                    // pathFilter are reassigned while parsing.
                    String methodFinal = method;
                    // Finds the first HTTP node with the same URL that belongs to this service.
                    // When a method was given, the node's method type must match it
                    // case-insensitively; without one, any method on that URL qualifies.
                    NodeDTO httpNode = facade.getNodes().stream()
                            .filter(n -> NodeDTO.TypeEnum.HTTP.equals(n.getType()))
                            .filter(n -> Objects.equals(n.getNodeUrl(), pathFilterFinal))
                            .filter(n -> n.getBelongsToGraph() != null && n.getBelongsToGraph().contains(serviceId))
                            .filter(n -> methodFinal == null || (n.getMethodType() != null && n.getMethodType().name().equalsIgnoreCase(methodFinal)))
                            .findFirst()
                            .orElse(null);
                    // Only the first link of the node is returned, as a single-element list. Which
                    // link counts as first follows the iteration order of the node's link
                    // collection.
                    if (httpNode != null && httpNode.getDocumentationFileLinks() != null && !httpNode.getDocumentationFileLinks().isEmpty()) {
                        String first = httpNode.getDocumentationFileLinks().iterator().next();
                        docPaths = List.of(first);
                    } else if (serviceNode.getDocumentationFileLinks() != null && !serviceNode.getDocumentationFileLinks().isEmpty()) {
                        // Fallback to the service node's first link when no matching HTTP node has
                        // links.
                        String first = serviceNode.getDocumentationFileLinks().iterator().next();
                        docPaths = List.of(first);
                    }
                }
            } else {
                // With no filter, the answer gathers every link from the service node and from all
                // HTTP nodes that belong to it.
                docPaths = docsForHttpMethods(serviceName);
            }
            // Pairs the doc paths with the serialized Paths JSON.
            return new HttpMethodsInfo(docPaths, result);
        }
    }

    /**
     * Lists the services linked to one topic, with each one's direction, broker type and event
     * name. The topic is found by exact name among TOPIC nodes.
     */
    @Tool(
            description = """
            Retrieves information about a service, who consume (or produce) messages(events) in message broker`s topic available in the axenapi docs.
            Topic - a term used in the Apache Kafka message broker system, but at this contract topic describe a pub/sub point available in any message broker system.
            
            Parameters:
            - topic (required): Canonical topic name
            
            Returns: list of services name with listening topics. Response has json format.
            Openapi response format:
            ```json
            {
                "$schema": "http://json-schema.org/draft-07/schema#",
                "type": "object",
                "description": "Provide a description of which service listens to which topic, how it does so, and what event object is used for this purpose."
                "examples": "{\"topic\": \"group\", \"service\": \"payment\", \"listenType\": \"consume\", \"eventName\": \"PayDto\"}"
                "required": ["topic", "service", "listenType", "brokerType", "eventName"],
                "properties": {
                  "topic": {
                    "type": "string",
                    "description": "Message broker topic"
                  },
            "documentationPaths": {
                "type": "array",
                "items": {
                    "type": "string",
                },
                "description": "List of paths to documentation files that contain references to this object. Example format: /pathLevel1/pathLevel2/**/doc.md. Use this path to retrieve documentation content by calling the getDocContent resource as docs://{this_path}"
            }
            ,      "service": {
                    "type": "string",
                    "description": "Service name, who listening topic"
                  },
                  "listenType": {
                    "type": "string",
                    "enum": ["consume", "produce", "all"],
                    "description": "Information about how this service working with this topic. consume - just requesting message from broker, produce - just sending message to broker. all - requesting and sending."
                  },
                  "brokerType": {
                    "type": "string",
                    "enum": ["KAFKA", "JMS", "RABBITMQ", "UNDEFINED"],
                    "description": "Type of broker message, where available current topic. The value \"undefined\" means that an unknown type of message broker is being used."
                  },
                  "eventName": {
                    "type": "string",
                    "description": "Object component which used for interaction between service and message broker. Detail information about object`s json schema available in getEventJsonSchema resource."
                  }
                }
            }```
            
            Workflow:
            1. Fetch glossary using getGlossaryForTopics resource
            2. Match user query to canonical name from glossary (similarity threshold: 0.8)
            3. Call this function with the matched canonical name
            4. If no match found, inform user that the topic is not available, and display top of 3 matching examples for select
            
            Note:
            - Always use exact canonical names from glossary. Case-sensitive.
            - This instrument return info only for message broker topics.
            - If user ask about services, who consumes events from topic, then display services with listenType *consume* or *all*.
            - If user ask about services, who sending events to topic, then display services with listenType *produce* or *all*.
            - If user need detail about structure of event object (eventName), that information available in getEventJsonSchema resource. (No need for requesting that info all time).
            """)
    @Override
    public Collection<TopicListener> getTopicListeners(
            @ToolParam(description = "Canonical topic name") String topic) {
        // Both the node list and the link scan done in the helper are read under this lock.
        synchronized (eventGraphStorage) {
            log.info("Запрос информации по слушателям топика {}", topic);
            checkGraph();

            List<NodeDTO> nodes = eventGraphStorage.getEventGraphFacade().getNodes();
            // Takes the first TOPIC node whose name equals the input exactly. If none matches,
            // IllegalArgumentException carries the requested name.
            NodeDTO topicNode = nodes.stream()
                    .filter(n -> NodeDTO.TypeEnum.TOPIC.equals(n.getType()))
                    .filter(n -> Objects.equals(n.getName(), topic))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Не найден топик %s".formatted(topic)));

            // The node list read here is passed on, so the helper builds its maps from the same
            // snapshot.
            return getTopicListeners(topicNode, nodes);
        }
    }

    /**
     * Builds one listener per (service, event) pair among the links that touch the topic, merging
     * directions. Its callers already hold the storage lock, and nodes must be the graph's node
     * list so that service ids resolve.
     */
    private @NotNull Collection<TopicListener> getTopicListeners(NodeDTO topicNode, List<@Valid NodeDTO> nodes) {
        UUID topicId = topicNode.getId();
        String topicName = topicNode.getName();
        EventGraphFacade eventGraphFacade = eventGraphStorage.getEventGraphFacade();

        // Only SERVICE nodes go into this map, so links from the topic to an HTTP or other node
        // are skipped below. toMap throws on duplicate node ids.
        Map<UUID, String> serviceNames = nodes.stream()
                .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()))
                .collect(Collectors.toMap(NodeDTO::getId, NodeDTO::getName));


        // Full id-to-node map, used to fetch the service node's documentation links for each
        // listener.
        Map<UUID, NodeDTO> nodeById = nodes.stream()
                .collect(Collectors.toMap(NodeDTO::getId, Function.identity()));

        // Collect listeners as unique (service, event) pairs.
        // If multiple links exist for the same (service, event), merge listen types:
        // consume + produce -> all; anything + all -> all.
        Map<String, TopicListener> listenerByServiceId = new HashMap<>();

        // Scans every link in the graph, because links are not indexed by topic.
        for (LinkDTO link : eventGraphFacade.getLinks()) {
            UUID serviceId;
            TopicListener.ListenType detectedType;

            // Link direction gives the role: a link leaving the topic means the service consumes,
            // and a link entering the topic means it produces.
            if (topicId.equals(link.getFromId())) {
                // Topic -> Service: consumers
                serviceId = link.getToId();
                detectedType = TopicListener.ListenType.consume;
            } else if (topicId.equals(link.getToId())) {
                // Service -> Topic: producers
                serviceId = link.getFromId();
                detectedType = TopicListener.ListenType.produce;
            } else {
                continue;
            }

            // Links whose other end is not a service, and links that carry no event, add no
            // listener.
            String serviceName = serviceNames.get(serviceId);
            if (serviceName == null || link.getEventId() == null) {
                continue;
            }
            // Looks up the event by id from the link; its name becomes part of both the key and
            // the result.
            String eventName = eventGraphFacade.getEventById(link.getEventId()).getName();
            // A UUID's string form always has 36 characters, so appending the event name still
            // keeps keys for different services distinct. "<uuid>OrderCreated" and
            // "<uuid>OrderPaid" are separate entries for the same service.
            String key = serviceId.toString() + eventName;

            // Merges roles for the same (service, event). Example: topic→A with OrderCreated gives
            // consume, and a later A→topic with OrderCreated upgrades the entry to all. A second
            // consume link keeps the existing entry.
            listenerByServiceId.compute(key, (id, existing) -> {
                if (existing == null) {
                    return new TopicListener(
                            docsForTopicListener(topicNode, nodeById.get(serviceId)),
                            topicName,
                            serviceName,
                            detectedType,
                            topicNode.getBrokerType(),
                            eventName
                    );
                }
                // If we already have 'all' or same type — keep as is; otherwise upgrade to 'all'
                if (existing.getListenType() == TopicListener.ListenType.all || existing.getListenType() == detectedType) {
                    // Already all, or the same direction again, leaves the entry unchanged.
                    return existing;
                }
                // A new listener replaces the old one instead of being mutated. Its doc paths are
                // recomputed from the same topic and service nodes, so they are equal to the
                // previous ones.
                return new TopicListener(
                        docsForTopicListener(topicNode, nodeById.get(serviceId)),
                        existing.getTopic(),
                        existing.getService(),
                        TopicListener.ListenType.all,
                        topicNode.getBrokerType(),
                        eventName
                );
            });
        }

        // A view over a HashMap, so the order of listeners is not defined.
        return listenerByServiceId.values();
    }

    /**
     * Gathers topic listeners across every topic whose broker type equals the given enum value,
     * using the same per-topic logic as getTopicListeners.
     */
    @Tool(
            description = """
            Retrieves information about a service, who consume (or produce) messages(events) in message broker`s topic available in the axenapi docs.
            
            Parameters:
            - brokerType (required): Type of broker message, where available requested topic.
            
            Returns: list of services name with broker`s listening topics. Response has json format.
            Openapi response format:
            ```json
            {
                "$schema": "http://json-schema.org/draft-07/schema#",
                "type": "object",
                "description": "Provide a description of which service listens to which topic, how it does so, and what event object is used for this purpose."
                "examples": "{\"topic\": \"group\", \"service\": \"payment\", \"listenType\": \"consume\", \"eventName\": \"PayDto\"}"
                "required": ["topic", "service", "listenType", "brokerType", "eventName"],
                "properties": {
                  "topic": {
                    "type": "string",
                    "description": "Message broker topic"
                  },
            "documentationPaths": {
                "type": "array",
                "items": {
                    "type": "string",
                },
                "description": "List of paths to documentation files that contain references to this object. Example format: /pathLevel1/pathLevel2/**/doc.md. Use this path to retrieve documentation content by calling the getDocContent resource as docs://{this_path}"
            }
            ,      "service": {
                    "type": "string",
                    "description": "Service name, who listening topic"
                  },
                  "listenType": {
                    "type": "string",
                    "enum": ["consume", "produce", "all"],
                    "description": "Information about how this service working with this topic. consume - just requesting message from broker, produce - just sending message to broker. all - requesting and sending."
                  },
                  "brokerType": {
                    "type": "string",
                    "enum": ["KAFKA", "JMS", "RABBITMQ", "UNDEFINED"],
                    "description": "Type of broker message, where available current topic. The value \"undefined\" means that an unknown type of message broker is being used."
                  },
                  "eventName": {
                    "type": "string",
                    "description": "Object component which used for interaction between service and message broker. Detail information about object`s json schema available in getEventJsonSchema resource."
                  }
                }
            }```
            
            Note:
            - If user ask about services, who consumes events from topic, then display services with listenType *consume* or *all*
            - If user ask about services, who sending events to topic, then display services with listenType *produce* or *all*
            """)
    @Override
    public Collection<TopicListener> getBrokerTopicListeners(
            @ToolParam(description = """
                    Type of broker message, where available requested topic.
            
                    Available values: KAFKA, JMS, RABBITMQ, UNDEFINED
                    The value "undefined" means that an unknown type of message broker is being used.
                    
                    Note:
                    - Any user request mentioning a message broker must be converted to one of the available values..
                    - If user need detail about structure of event object (eventName), that information available in getEventJsonSchema resource. (No need for requesting that info all time).
                    """) NodeDTO.BrokerTypeEnum brokerType) {
        // One lock covers the node read and the per-topic link scans, so all topics are judged
        // against the same graph.
        synchronized (eventGraphStorage) {
            log.info("Запрос информации по клиентам брокера сообщений типа {}", brokerType);
            checkGraph();

            List<NodeDTO> nodes = eventGraphStorage.getEventGraphFacade().getNodes();

            // Broker type is compared by enum equality, so topics whose broker type is unset never
            // match.
            List<NodeDTO> topicNodes = nodes.stream()
                    .filter(n -> NodeDTO.TypeEnum.TOPIC.equals(n.getType()))
                    .filter(n -> brokerType.equals(n.getBrokerType()))
                    .toList();

            // When no topic uses this broker type, the caller gets an empty list, not an error.
            if (CollectionUtils.isEmpty(topicNodes)) {
                return Collections.emptyList();
            }
            // Collected into a Set, so entries from different topics are merged only as far as
            // TopicListener's equals treats them as equal.
            return topicNodes.stream()
                    .flatMap(t -> getTopicListeners(t, nodes).stream())
                    .collect(Collectors.toSet());
        }
    }


    /**
     * Describes where one event is used: the services, topics and HTTP nodes at the ends of links
     * carrying it, plus HTTP nodes whose request body refers to it. Also returns the documentation
     * links of all those nodes.
     */
    @Tool(
            description = """
            Retrieves information about a specific event by its name available in the axenapi docs.
            This information include services, topics and http methods in which this event used
            
            Parameters:
            - eventName (required): Event object name
            
            Returns: information about event available in axenapi docs. Response has json format.
            Openapi response format:
            ```json
            {
                "$schema": "http://json-schema.org/draft-07/schema#",
                "type": "object",
                "description": "Provides information about the object (event) and the components (such as services, topics, etc.) in which it is used."
                "required": ["name"],
                "properties": {
                  "name": {
                    "type": "string",
                    "description": "Event name"
                  },
            "documentationPaths": {
                "type": "array",
                "items": {
                    "type": "string",
                },
                "description": "List of paths to documentation files that contain references to this object. Example format: /pathLevel1/pathLevel2/**/doc.md. Use this path to retrieve documentation content by calling the getDocContent resource as docs://{this_path}"
            }
            ,      "services": {
                     "type": "array",
                     "items": {
                         "type": "string",
                     },
                     "description": "List of services in which this event used. Detailed information about services can be obtained by calling the `getServiceInfo` function."
                  },
                  "topics": {
                     "type": "array",
                     "items": {
                         "type": "string",
                     },
                     "description": "List of topics in which this event used. Detailed information about topics can be obtained by calling the `getTopicListeners` function."
                  },
                  "httpMethods": {
                     "type": "array",
                     "items": {
                         "type": "string",
                     },
                     "description": "List of HTTP methods in which this event used. Detailed information about HTTP methods can be obtained by calling the `getServiceHttpMethods` function."
                  }
                }
            }```
            
            Note:
            - If no match found, inform user that the event is not available, and display top of 3 matching examples for select
            - Always use exact canonical names from glossary. Case-sensitive.
            """)
    @Override
    public EventInfo getEventInfo(@ToolParam(description = "Event object name") String eventName) {
        // The event lookup, the links and both node scans all happen under one lock.
        synchronized (eventGraphStorage) {
            log.info("Запрос информации по событию {}", eventName);
            checkGraph();

            EventGraphFacade eventGraphFacade = eventGraphStorage.getEventGraphFacade();

            // Id-to-node map used to resolve both ends of each link; toMap throws if two nodes
            // share an id.
            Map<UUID, NodeDTO> nodes = eventGraphFacade.getNodes().stream()
                    .collect(Collectors.toMap(NodeDTO::getId, Function.identity()));

            // Events are found by exact name through the facade; an unknown name throws
            // IllegalArgumentException.
            EventDTO event = eventGraphFacade.getEvent(eventName);
            if (event == null) {
                throw new IllegalArgumentException("Событие %s не найдено".formatted(eventName));
            }
            // Keeps only the links tagged with this event's id.
            List<LinkDTO> links = eventGraphFacade.getLinks().stream()
                    .filter(l -> Objects.equals(event.getId(), l.getEventId()))
                    .toList();
            Set<String> https = new HashSet<>();
            Set<String> topics = new HashSet<>();
            Set<String> services = new HashSet<>();
            // Insertion order is kept, so doc paths come back in the order their nodes are first
            // met, with duplicates removed.
            java.util.Set<String> documentationPaths = new java.util.LinkedHashSet<>();
            links.forEach(l -> {
                UUID toId = l.getToId();
                UUID fromId = l.getFromId();
                // Both ends of a link are examined. An id not present in the node map gives null,
                // which the filter removes.
                Arrays.asList(nodes.get(toId), nodes.get(fromId))
                        .stream()
                        .filter(Objects::nonNull)
                        .forEach(n -> {
                            // Docs are collected from every endpoint node, whatever its type,
                            // including types the switch below ignores.
                            addDocsFromNode(n, documentationPaths);
                            // Sorts endpoint names into services, HTTP nodes and topics; other
                            // node types add docs but no name.
                            switch (n.getType()) {
                                case SERVICE -> services.add(n.getName());
                                case HTTP -> https.add(n.getName());
                                case TOPIC -> topics.add(n.getName());
                                default -> {
                                    // Do nothing
                                }
                            }
                        });
            });
            // Second pass: an HTTP node can refer to the event only through its request body, with
            // no link. Example: a multipart body whose eventId equals this event adds that node's
            // name and docs even though no link carries the event.
            eventGraphFacade.getNodes().stream()
                    .filter(n -> NodeDTO.TypeEnum.HTTP.equals(n.getType()))
                    .filter(n -> n.getHttpRequestBody() != null)
                    .filter(n -> !CollectionUtils.isEmpty(n.getHttpRequestBody().getContent()))
                    .filter(n -> n.getHttpRequestBody().getContent()
                            .stream()
                            .map(HttpContentDTO::getBody)
                            .filter(Objects::nonNull)
                            .map(b -> {
                                // Only event-reference and multipart bodies carry an event id;
                                // other body kinds map to null and are filtered out.
                                if (b instanceof HttpContentBodyEventReference ref) {
                                    return ref.getEventId();
                                } else if (b instanceof HttpContentBodyMultipart ref) {
                                    return ref.getEventId();
                                } else {
                                    return null;
                                }
                            })
                            .filter(Objects::nonNull)
                            .anyMatch(event.getId()::equals)
                    )
                    .forEach(n -> {
                        https.add(n.getName());
                        addDocsFromNode(n, documentationPaths);
                    });

            // Returns the stored event name, which equals the requested name after the exact
            // lookup.
            return new EventInfo(documentationPaths, event.getName(), services, topics, https);
        }
    }

    /**
     * Returns one component schema from a service's spec as a JSON string. The event name may be
     * given bare or as a $ref-style reference.
     */
    @Tool(name = "getEventJsonSchema",
            description = """
            Returns openapi format schema for event, using in service contract, available in the axenapi docs.
            
            Parameters:
            - serviceName (required): Canonical service name.
            - eventName (required): Name of the object from users request or reference in tools response (e.g. getTopicListeners, getServiceHttpMethods)
            
            Note:
            - Glossary values may be updated dynamically. Always fetch fresh data before matching.
            - Call this resource for retrieve detail structure about object, what used service.
            - This information may need when requested api docs (e.g. getTopicListeners, getServiceHttpMethods) refer to object for consume/produce process.
            - Use only structure returned from this resource, no need for creating properties not contained in this return.
            - The returned structure is complete. It may lack properties (i.e., be an empty object with no fields). Reissuing the request will not yield additional information.
            """)
    @Override
    public String getJsonSchema(
            @ToolParam(description = "Canonical service name.") String serviceName,
            @ToolParam(description = "Name of the object from users request or reference in tools response (e.g. getTopicListeners, getServiceHttpMethods)")
            String eventName) {
        // The storage is read under the same lock as the other graph tools.
        synchronized (eventGraphStorage) {
            log.info("Запрос информации по событию {}, сервиса {}", eventName, serviceName);
            // Unlike the other detail tools, an empty storage returns null here instead of
            // throwing.
            if (eventGraphStorage.isEmpty()) {
                return null;
            }
            // The spec is keyed by the exact service name.
            OpenAPI openApi = eventGraphStorage.getOpenAPI().get(serviceName);
            if (openApi == null) {
                throw new IllegalArgumentException("Не найден сервис %s".formatted(serviceName));
            }
            // toSchemaName reduces the input, so "#/components/schemas/Order" and "Order" both
            // look up "Order". An unknown name gives a null schema, which Jackson writes as the
            // string "null".
            Schema schema = openApi.getComponents().getSchemas().get(toSchemaName(eventName));
            try {
                return objectMapper.writeValueAsString(schema);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }

        }

    }

    @Tool(name = "getDocContent",
            description = """
            Returns content contains in documentation file, placed at pathForDoc, available in the axenapi docs.
            
            Parameters:
            - pathForDoc (required): Relative path to documentation file.
            
            Note:
            - This information may need after requested tools, that contains non empty documentationPath parameter (e.g. getServiceInfo, getEventInfo, getTopicListeners, getServiceHttpMethods...).
            - Use this resource if explicitly requested by the user or if the information is necessary to fulfill the task based on the context.
            """)
    @Override
    public String getDoc(@ToolParam(description = "Relative path to documentation file.") String pathForDoc) {
        // Logging comes before normalization, so the log shows exactly what the caller sent.
        log.info("Запрос документации {}", pathForDoc);
        // Null input stays null, and readDocFile then returns null instead of throwing.
        String normalized = normalizeDocPath(pathForDoc);
        // Missing files raise IllegalArgumentException, while read failures raise RuntimeException
        // with the IOException as cause.
        return readDocFile(normalized);
    }

    private static String normalizeDocPath(String input) {
        if (input == null) return null;
        // Trimming comes before the scheme check, so leading spaces do not hide the prefix.
        String s = input.trim();
        // remove optional scheme
        if (s.startsWith("docs://")) {
            s = s.substring("docs://".length());
        }
        // normalize separators
        s = s.replace('\\', '/');
        // remove leading slashes
        while (s.startsWith("/")) s = s.substring(1);
        // The result never starts with '/', which keeps Path.resolve from treating it as absolute.
        return s;
    }

    /**
     * Tries two candidate locations, and each must still lie under the repository base after
     * normalize. A path such as "../x" that resolves above the base is not read. Null or empty
     * input returns null.
     */
    private String readDocFile(String relativePath) {
        try {
            if (relativePath == null || relativePath.isEmpty()) {
                return null;
            }
            String rel = relativePath.replace('\\', '/');
            // Documentation files are served only from the repository local path
            Path repoBase = java.nio.file.Paths.get(localGitRepositoryService.getRepositoryLocalPath())
                    .toAbsolutePath().normalize();
            // Prefer as is (relative to CWD)
            Path p = java.nio.file.Paths.get("").toAbsolutePath().resolve(rel).normalize();
            // Directories and missing paths fall through to the next candidate instead of failing.
            if (p.startsWith(repoBase) && Files.exists(p) && Files.isRegularFile(p)) {
                return Files.readString(p, StandardCharsets.UTF_8);
            }
            // Fallback: resolve under repository local path from service
            Path p2 = repoBase.resolve(rel).normalize();
            if (p2.startsWith(repoBase) && Files.exists(p2) && Files.isRegularFile(p2)) {
                return Files.readString(p2, StandardCharsets.UTF_8);
            }
            // Reached when neither candidate is an existing regular file inside the base. The
            // message keeps the path as the caller's normalized input.
            throw new IllegalArgumentException("Документация не найдена: " + relativePath);
        } catch (IOException e) {
            // Any I/O failure while reading becomes an unchecked exception that keeps the original
            // as its cause.
            throw new RuntimeException("Ошибка чтения файла документации: " + relativePath, e);
        }
    }

    /**
     * Reads the contents of several doc paths at once. Results are deduplicated by content in
     * first-seen order, and any path that fails to read is logged and skipped instead of aborting
     * the batch.
     */
    private Collection<String> resolveDocs(Collection<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> res = new java.util.LinkedHashSet<>();
        for (String p : paths) {
            String norm = normalizeDocPath(p);
            try {
                String content = readDocFile(norm);
                // readDocFile returns null only for a null or empty path, so those entries add
                // nothing.
                if (content != null) {
                    res.add(content);
                }
            } catch (RuntimeException e) {
                // Не падаем целиком, просто логируем и продолжаем
                log.warn("Документация не найдена или ошибка чтения: {}", norm);
            }
        }
        return res;
    }

    /**
     * Copies a node's documentation links into an insertion-ordered set, which removes duplicates
     * and keeps order. A null node or null link list gives an empty list.
     */
    private static Collection<String> docs(NodeDTO node) {
        if (node == null || node.getDocumentationFileLinks() == null) {
            return Collections.emptyList();
        }
        return new java.util.LinkedHashSet<>(node.getDocumentationFileLinks());
    }

    /**
     * Merges any number of link collections in argument order, skipping null ones; a path present
     * in several collections appears once.
     */
    @SafeVarargs
    private static Collection<String> unionDocs(Collection<String>... parts) {
        java.util.Set<String> res = new java.util.LinkedHashSet<>();
        if (parts != null) {
            for (Collection<String> p : parts) {
                if (p != null) res.addAll(p);
            }
        }
        return res;
    }

    /**
     * Service documentation is the service node's own links only.
     */
    private Collection<String> docsForService(NodeDTO serviceNode) {
        return docs(serviceNode);
    }

    /**
     * Variant that looks the service up by exact name; an unknown name gives an empty list through
     * docs.
     */
    private Collection<String> docsForService(String serviceName) {
        EventGraphFacade facade = eventGraphStorage.getEventGraphFacade();
        NodeDTO serviceNode = facade.getNode(serviceName, NodeDTO.TypeEnum.SERVICE);
        return docs(serviceNode);
    }

    /**
     * Starts with the service node's links, then adds the links of every HTTP node whose
     * belongsToGraph contains the service id. The set keeps first-seen order without duplicates.
     */
    private Collection<String> docsForHttpMethods(String serviceName) {
        EventGraphFacade facade = eventGraphStorage.getEventGraphFacade();
        NodeDTO serviceNode = facade.getNode(serviceName, NodeDTO.TypeEnum.SERVICE);
        // An unknown service gives an empty list instead of an exception, because the caller has
        // already validated the service through its spec.
        if (serviceNode == null) return Collections.emptyList();
        UUID serviceId = serviceNode.getId();
        java.util.Set<String> acc = new java.util.LinkedHashSet<>(docs(serviceNode));
        facade.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.HTTP.equals(n.getType()))
                .filter(n -> n.getBelongsToGraph() != null && n.getBelongsToGraph().contains(serviceId))
                .forEach(n -> acc.addAll(docs(n)));
        return acc;
    }

    /**
     * A topic listener's docs are the topic's links followed by the service's links, each path
     * kept once.
     */
    private static Collection<String> docsForTopicListener(NodeDTO topicNode, NodeDTO serviceNode) {
        return unionDocs(docs(topicNode), docs(serviceNode));
    }

    /**
     * Adds into the caller's set without copying, so the caller decides ordering and
     * deduplication. A null node or null link list adds nothing.
     */
    private static void addDocsFromNode(NodeDTO node, java.util.Set<String> acc) {
        if (node != null && node.getDocumentationFileLinks() != null) {
            acc.addAll(node.getDocumentationFileLinks());
        }
    }

    /**
     * Extracts the schema name from a schema reference-like string.
     * Supported formats:
     *  - "#/components/schemas/Name..." (also after any prefix ending before '#')
     *  - "/components/schemas/Name..." (also anywhere in the string)
     *  - "components/schemas/Name..."
     * Returns the segment up to the next slash (if any).
     * If no schema part is found, strips leading '#', '.' and '/' characters and cuts at the first slash.
     */
    private static String toSchemaName(String input) {
        // Null input passes through as null, so the schema lookup receives a null key.
        if (input == null) {
            return null;
        }
        String s = input.trim();
        // A blank input becomes "", which is returned without further parsing.
        if (s.isEmpty()) {
            return s;
        }
        // Normalize separators
        s = s.replace('\\', '/');
        // Keep only the URI fragment, e.g. ".../Event.json#/components/schemas/Name" -> "#/components/schemas/Name..."
        int hash = s.indexOf('#');
        // Example: "Event.json#/components/schemas/Order" becomes "#/components/schemas/Order", so
        // a file prefix before the fragment is ignored.
        if (hash >= 0) {
            s = s.substring(hash);
        }
        // If starts with known prefixes, cut them off
        final String P1 = "#/components/schemas/";
        final String P2 = "/components/schemas/";
        final String P3 = "components/schemas/";
        // The checks run from longest prefix to shortest, so "#/components/schemas/" is not
        // mistaken for the shorter forms.
        if (s.startsWith(P1)) {
            s = s.substring(P1.length());
        } else if (s.startsWith(P2)) {
            s = s.substring(P2.length());
        } else if (s.startsWith(P3)) {
            s = s.substring(P3.length());
        } else {
            // Try to find within the string
            int idx = s.indexOf(P2);
            // Example without '#': "api/components/schemas/Order/props" finds the marker in the
            // middle and returns "Order", the segment up to the next slash.
            if (idx >= 0) {
                int start = idx + P2.length();
                int end = s.indexOf('/', start);
                return end < 0 ? s.substring(start) : s.substring(start, end);
            }
            // Fallback: trim leading '#', '.' and '/' characters
            s = s.replaceFirst("^[#./]+", "");
        }
        // Cut off at the first slash if present
        int slash = s.indexOf('/');
        // Example: "#Order/props" matches no prefix, loses its leading "#" to the fallback, and is
        // cut at the slash to give "Order".
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        return s;
    }

    /**
     * Links an existing tracker task to a page by its path. The path, task id, project id and
     * tracker type are handed unchanged to the documentation service, which does the lookup and
     * storage.
     */
    @Tool(
            description = """
                    Links an existing external task to a documentation page.
                    Parameters:
                    - pagePath
                    - externalTaskId: ID of the task in the external tracker (e.g., "123" or "AXENAPI-42")
                    - externalProjectId: ID of the project in the tracker
                    - trackerType: Tracker type (KANBOARD, YANDEX_TRACKER, etc.)
                    Returns: Confirmation that the task was successfully linked.
                    """
    )
    public void linkTaskToPage(
            @ToolParam(description = "PagePath of the documentation page") String pagePath,
            @ToolParam(description = "External task ID in tracker") String externalTaskId,
            @ToolParam(description = "External project ID in tracker") String externalProjectId,
            @ToolParam(description = "Tracker type") TrackerType trackerType) {

        // The request carries only the tracker-side identifiers; the page comes in separately as
        // its path.
        GitPagesTasksPostRequest request = new GitPagesTasksPostRequest();
        request.setExternalTaskId(externalTaskId);
        request.setExternalProjectId(externalProjectId);
        request.setTrackerType(trackerType);

        taskDocumentationService.linkTaskToPageByPath(pagePath, request);
    }

    /**
     * Lists the tasks linked to one page, exactly as the documentation service returns them for
     * that relative path.
     */
    @Tool(
            description = """
                    Retrieves all tasks linked to a documentation page.
                    Parameters:
                    - relativePath: Path to the .md file
                    Returns: List of tasks with id, title, displayTitle, and link.
                    """
    )
    public List<TaskView> getTasksForPage(
            @ToolParam(description = "Relative path to the documentation .md file") String relativePath) {

        return taskDocumentationService.getTasksByPagePath(relativePath);
    }

    /**
     * Removes only the link between the page and the task; the task itself stays in the tracker.
     */
    @Tool(
            description = """
                    Unlinks a task from a documentation page (does not delete the task in the tracker).
                    Parameters:
                    - pagePath
                    - taskId: external task ID
                    Returns: Confirmation that the task was successfully unlinked.
                    """
    )
    public void unlinkTaskFromPage(
            @ToolParam(description = "PagePath of the documentation page") String pagePath,
            @ToolParam(description = "External task ID") String taskId) {

        taskDocumentationService.unlinkTaskFromPageByPath(pagePath, taskId);
    }

    /**
     * Creates a task in the tracker configured for the documentation repository, records it
     * locally, then reads it back. The order matters: the tracker must assign the external id
     * before saveTask and the later read can use it.
     */
    @Tool(
            description = """
                    Creates a new task in the issue tracker for the active documentation repository.
                    Parameters:
                    - name: Task title (required)
                    - description: Task description (optional)
                    Returns: Task details including external ID, name, description, and URL.
                    Note: This creates a task but does NOT link it to a page. Use 'linkTaskToPage' afterward.
                    """
    )
    public TaskResponse createTaskInTracker(
            @ToolParam(description = "Task title") String name,
            @ToolParam(description = "Task description (Markdown)", required = false) String description,
            @ToolParam(description = "Task tags (comma-separated)", required = false) String tags) {

        // Every tracker call below is keyed by this repository's id, which selects the stored
        // tracker settings.
        GitRepo active = gitRepositoryService.getDocumentationGitRepository();

        // Convert comma-separated tags to List<String>
        List<String> tagList = tags != null ? Arrays.asList(tags.split(",")) : List.of();
        // Trim whitespace from each tag
        tagList = tagList.stream().map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());

        // Receives the cleaned tags. For example " a, ,b " becomes [a, b], and null tags give an
        // empty list.
        String externalTaskId = trackerIntegrationService.createTaskFromSettings(
                active.getId(),
                new TaskCreateRequest(name, description, tagList)
        );
        // Records the new task against the repository under its external id and name, so it can
        // later be linked to pages.
        taskDocumentationService.saveTask(active.getId(), externalTaskId, name);

        // The task is read back so that the returned name and description are the tracker's stored
        // values.
        TaskInfo taskInfo = trackerIntegrationService.getTaskFromSettings(active.getId(), externalTaskId);

        TaskResponse response = new TaskResponse();
        response.setId(externalTaskId);
        response.setName(taskInfo.getTitle());
        response.setDescription(taskInfo.getDescription());
        // The URL may be null, because buildTaskUrlForTask logs and swallows any error.
        response.setUrl(buildTaskUrlForTask(active.getId(), externalTaskId));

        return response;
    }

    /**
     * Reads one task through the documentation repository's tracker settings. The returned id is
     * the requested id, and the URL is built separately and may be null.
     */
    @Tool(
            description = """
                    Retrieves details of a specific task from the issue tracker.
                    Parameters:
                    - taskId: External task ID (e.g., "123" or "AXENAPI-42")
                    Returns: Full task information including title, description, status, assignee, and URL.
                    """
    )
    public TaskResponse getTaskFromTracker(
            @ToolParam(description = "External task ID") String taskId) {

        // Resolved on every call, so a change of documentation repository takes effect at once.
        GitRepo active = gitRepositoryService.getDocumentationGitRepository();

        // Only title and description are copied into the response; the other fields of TaskInfo
        // are not mapped.
        TaskInfo taskInfo = trackerIntegrationService.getTaskFromSettings(active.getId(), taskId);

        TaskResponse response = new TaskResponse();
        response.setId(taskId);
        response.setName(taskInfo.getTitle());
        response.setDescription(taskInfo.getDescription());
        response.setUrl(buildTaskUrlForTask(active.getId(), taskId));

        return response;
    }

    /**
     * Updates a task and returns its state after the update. Title and description may be null,
     * and the tags are cleaned as in createTaskInTracker.
     */
    @Tool(
            description = """
                    Updates an existing task in the issue tracker.
                    Parameters:
                    - taskId: External task ID
                    - title: New task title (optional)
                    - description: New description (optional)
                    Returns: Updated task details.
                    """
    )
    public TaskResponse updateTaskInTracker(
            @ToolParam(description = "External task ID") String taskId,
            @ToolParam(description = "New task title", required = false) String title,
            @ToolParam(description = "New task description (Markdown)", required = false) String description,
            @ToolParam(description = "New task tags (comma-separated)", required = false) String tags) {

        // The same repository lookup as the other tracker tools, giving the id for the
        // settings-based update.
        GitRepo active = gitRepositoryService.getDocumentationGitRepository();

        // Convert comma-separated tags to List<String>
        List<String> tagList = tags != null ? Arrays.asList(tags.split(",")) : List.of();
        // Trim whitespace from each tag
        tagList = tagList.stream().map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());

        // The update runs first, and the follow-up read goes through getTaskFromTracker, which
        // resolves the repository again and fetches the tracker's current values.
        trackerIntegrationService.updateTaskFromSettings(
                active.getId(),
                taskId,
                new TaskUpdateRequest(title, description, tagList)
        );

        // Return updated task
        return getTaskFromTracker(taskId);
    }

    /**
     * Passes the delete to the integration service under the documentation repository's settings;
     * whether the task is removed or archived depends on the tracker.
     */
    @Tool(
            description = """
                    Deletes (or archives) a task from the issue tracker.
                    Parameters:
                    - taskId: External task ID
                    Returns: Confirmation of successful deletion/archivation.
                    Note: Behavior depends on tracker capabilities (e.g., Yandex Tracker archives tasks).
                    """
    )
    public void deleteTaskFromTracker(
            @ToolParam(description = "External task ID") String taskId) {

        // Nothing is removed from the local page-task links here; unlinkTaskFromPage handles that.
        GitRepo active = gitRepositoryService.getDocumentationGitRepository();
        trackerIntegrationService.deleteTaskFromSettings(active.getId(), taskId);
    }

    /**
     * Picks the first repository in list order that is a DOCUMENTATION repository with status "OK"
     * and enabled set to true, and maps it to a view. Throws IllegalStateException when none
     * qualifies.
     */
    @Tool(
            description = """
                    Returns the active documentation repository configured for task tracking.
                    Only repositories with type=DOCUMENTATION, status=OK, and enabled=true are considered.
                    """
    )
    public McpGitRepoView getActiveDocumentationRepository() {
        // The status comparison is exact and case-sensitive, and an enabled value of null does not
        // count as enabled.
        return gitRepositoryService.getList().stream()
                .filter(repo -> repo.getType() == GitRepoType.DOCUMENTATION)
                .filter(repo -> "OK".equals(repo.getStatus()))
                .filter(repo -> Boolean.TRUE.equals(repo.getEnabled()))
                .findFirst()
                .map(repo -> new McpGitRepoView(
                        repo.getId(),
                        repo.getUrl(),
                        repo.getLocalPath(),
                        repo.getEnabled(),
                        repo.getStatus(),
                        repo.getAuthType() != null ? repo.getAuthType().name() : null,
                        repo.getType() != null ? repo.getType().name() : null
                ))
                .orElseThrow(() -> new IllegalStateException("No active documentation repository found."));
    }

    /**
     * Reverse of getTasksForPage: the page paths recorded for one external task id.
     */
    @Tool(
            description = """
                    Retrieves all documentation pages linked to a specific task.
                    Parameters:
                    - taskId: External task ID
                    Returns: List of relative paths to documentation pages.
                    """
    )
    public List<String> getPagesLinkedToTask(
            @ToolParam(description = "External task ID") String taskId) {

        return taskDocumentationService.getPagePathsByExternalTaskId(taskId);
    }

    // -------------------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------------------

    /**
     * Builds the direct task URL for a task linked to a Git repository.
     */
    private String buildTaskUrlForTask(String repositoryId, String taskId) {
        // Any exception, including one from missing settings, is logged and turned into a null
        // URL, so task responses are still returned without a link.
        try {
            TrackerSettingsDto settings = trackerSettingsService.getTrackerSettings(repositoryId);
            // Uses the repository's tracker settings for type, base URL and project id; the task
            // id comes from the caller.
            return buildTaskUrl(settings.getTrackerType(), settings.getBaseUrl(), settings.getProjectId(), taskId);
        } catch (Exception e) {
            log.error("Error building task URL for repository {} and task {}", repositoryId, taskId, e);
            return null;
        }
    }

    /**
     * Builds a direct task URL for the specified tracker type.
     */
    private String buildTaskUrl(pro.drarinia.axenapi.web.entity.TrackerType trackerType, String baseUrl,
            String projectId, String taskId) {
        // Get the link builder from the registry
        TaskLinkBuilder linkBuilder = taskTrackerToolServiceRegistry.getLinkBuilder(trackerType);
        
        // A builder registered for the tracker type takes precedence. Without one, this tracker
        // type uses the rules below, and every other type falls back to baseUrl + "/task/" +
        // taskId.
        if (linkBuilder != null) {
            return linkBuilder.buildLink(baseUrl, projectId, taskId);
        }

        // Yandex Tracker special case
        if (trackerType == pro.drarinia.axenapi.web.entity.TrackerType.YANDEX_TRACKER) {
            // For this tracker type the link uses a fixed web-interface host instead of the
            // configured base URL.
            String webInterfaceUrl = "https://tracker.yandex.ru";
            // An id with an inner hyphen already contains its queue key: "Q-42" links as "/Q-42",
            // while "-42" and "42-" do not count.
            if (taskId.contains("-") && !taskId.startsWith("-") && !taskId.endsWith("-")) {
                return webInterfaceUrl + "/" + taskId;
            }
            // A bare number is joined with the project id: task "42" with project "Q" links as
            // "/Q-42".
            if (projectId != null && !projectId.isBlank()) {
                return webInterfaceUrl + "/" + projectId + "-" + taskId;
            }
            // With neither an inner hyphen nor a project id, no link can be formed, so null is
            // returned after a warning.
            log.warn("Project ID is required for Yandex Tracker link when task ID doesn't contain queue key");
            return null;
        }

        // Default fallback
        return baseUrl + "/task/" + taskId;
    }
}
