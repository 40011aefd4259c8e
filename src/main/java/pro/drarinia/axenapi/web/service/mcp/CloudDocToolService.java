/*
 * Exposes a cloud documentation repository's event graph to MCP clients as read-only lookups over
 * services, topics, events, HTTP methods, JSON schemas and documentation pages. Each graph tool
 * runs inside invoke, which parses the optional repository, project and branch arguments and
 * resolves the access scope. It then loads eventgraph.json for the resolved repository and branch
 * into a per-call GraphSnapshot (graph facade, generated OpenAPI per service, HTTP paths per
 * service), runs the tool body and logs an audit line with outcome SUCCESS, ACCESS_DENIED or
 * FAILED. getDoc uses invokeWithoutGraph instead, which skips graph loading and reads the page
 * through the documentation provider. The class keeps no snapshot between calls, so each graph
 * tool call re-reads and rebuilds the graph.
 */
package pro.drarinia.axenapi.web.service.mcp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.Schema;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

import org.springaicommunity.mcp.annotation.McpTool;
import org.springaicommunity.mcp.annotation.McpToolParam;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import pro.drarinia.axenapi.web.annotation.CloudProfile;
import pro.drarinia.axenapi.web.exception.DocumentationAccessDeniedException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.HttpContentBodyEventReference;
import pro.drarinia.axenapi.web.model.HttpContentBodyMultipart;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.CloudDocumentationProvider;
import pro.drarinia.axenapi.web.service.admin.AdminService;
import pro.drarinia.axenapi.web.service.documentation.DocumentationAccessService;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;
import pro.drarinia.axenapi.web.service.documentation.ResolvedDocumentationScope;
import pro.drarinia.axenapi.web.util.JwtUtil;
import pro.drarinia.axenapi.web.util.openapi.generator.OpenApiGeneratorFacade;

/**
 * MCP-инструменты документационного графа облачной версии.
 *
 * <p>Активен через {@code @CloudProfile} и зарегистрирован под именами
 * {@code getGlossaryForServices}, {@code getGlossaryForTopics}, {@code getServiceInfo},
 * {@code getEventInfo}, {@code getServiceHttpMethods}, {@code getTopicListeners},
 * {@code getJsonSchema} и {@code getDoc}. Последние три аргумента каждого
 * инструмента — необязательный документационный контекст.
 *
 * <p>Каждый вызов сначала разрешает радиус доступа через
 * {@link DocumentationAccessService} и только потом читает содержимое
 * репозитория. Ошибке доступа задаётся заранее сформированное сообщение.
 */
@Slf4j
@Service
@CloudProfile
@RequiredArgsConstructor
public class CloudDocToolService implements McpToolService {

    /**
     * Человекочитаемое описание параметров документационного контекста,
     * единое для всех инструментов.
     */
    static final String CONTEXT_PARAMS_DESC = """
            Optional documentation context (cloud):
            - repositoryId: UUID of the documentation repository. Omit to use the caller's active repository.
            - projectId: UUID of the project; must match the repository's project.
            - branch: git branch name. Omit to use the session/active branch.
            Access to another user's repository is denied without leaking its contents.
            """;

    /**
     * Repository-relative location of the serialized event graph; loadSnapshot reads it from the
     * resolved branch, and a missing file yields an empty snapshot instead of an error.
     */
    private static final String GRAPH_PATH = "_eventgraph/eventgraph.json";

    /**
     * Resolves the requested repository, project and branch into a scope; both invoke wrappers
     * call it before anything from the repository is read.
     */
    private final DocumentationAccessService accessService;
    /**
     * Supplies the raw eventgraph.json text for a repository id and branch; loadSnapshot treats a
     * NotFoundException from it as "graph absent".
     */
    private final AdminService adminService;
    /**
     * Reads documentation page bytes for getDoc, given the request context built from the tool
     * arguments.
     */
    private final CloudDocumentationProvider documentationProvider;
    /**
     * Turns a graph facade into a map of OpenAPI specifications that the tools look up by the
     * service name passed in.
     */
    private final OpenApiGeneratorFacade openApiGeneratorFacade;
    /**
     * Own mapper, configured here: it adds Java time support and ignores unknown JSON properties,
     * so extra fields in eventgraph.json do not fail parsing. It also serializes the Paths and
     * Schema results returned to clients.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @McpTool(
            name = "getGlossaryForServices",
            description = "Returns canonical service names from the event graph of the accessible cloud repository.\n"
                    + CONTEXT_PARAMS_DESC)
    public List<String> getGlossaryForServices(
            @McpToolParam(description = "Documentation repository UUID", required = false) String repositoryId,
            @McpToolParam(description = "Project UUID to verify against the repository", required = false) String projectId,
            @McpToolParam(description = "Git branch name", required = false) String branch) {
        // Name of each SERVICE node in graph order; nameless nodes are dropped and repeated names
        // are kept. There is no requireGraph check, so an absent graph gives an empty list because
        // the absent snapshot is built on an empty node list.
        return invoke("getGlossaryForServices", repositoryId, projectId, branch, (ctx, scope, snapshot) ->
                snapshot.facade().getNodes().stream()
                        .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()))
                        .map(NodeDTO::getName)
                        .filter(Objects::nonNull)
                        .toList()
        );
    }

    @McpTool(
            name = "getGlossaryForTopics",
            description = "Returns canonical topic names from the event graph of the accessible cloud repository.\n"
                    + CONTEXT_PARAMS_DESC)
    public List<String> getGlossaryForTopics(
            @McpToolParam(description = "Documentation repository UUID", required = false) String repositoryId,
            @McpToolParam(description = "Project UUID to verify against the repository", required = false) String projectId,
            @McpToolParam(description = "Git branch name", required = false) String branch) {
        // Same as the service glossary but for TOPIC nodes; two topic nodes with one name both
        // appear.
        return invoke("getGlossaryForTopics", repositoryId, projectId, branch, (ctx, scope, snapshot) ->
                snapshot.facade().getNodes().stream()
                        .filter(n -> NodeDTO.TypeEnum.TOPIC.equals(n.getType()))
                        .map(NodeDTO::getName)
                        .filter(Objects::nonNull)
                        .toList()
        );
    }

    /**
     * The description embeds the JSON shape of ServiceInfo that the client is told to expect;
     * change it together with the values passed to the ServiceInfo constructor below.
     */
    @McpTool(
            name = "getServiceInfo",
            description = "Detailed information about a service (OpenAPI description, HTTP/broker usage, related events).\n"
                    + "Use getGlossaryForServices first to obtain the canonical name.\n"
                    + CONTEXT_PARAMS_DESC + "\n"
                    + "{\n"
                    + "    \"$schema\": \"http://json-schema.org/draft-07/schema#\",\n"
                    + "    \"type\": \"object\",\n"
                    + "    \"description\": \"Provide a description of which service listens to which topic, how it does so, and what event object is used for this purpose.\"\n"
                    + "    \"required\": [\"name\", \"httpApiUsed\", \"listenBrokers\"],\n"
                    + "    \"properties\": {\n"
                    + "      \"name\": {\n"
                    + "        \"type\": \"string\",\n"
                    + "        \"description\": \"Service name\"\n"
                    + "      },\n"
                    + "      \"description\": {\n"
                    + "        \"type\": \"string\",\n"
                    + "        \"description\": \"Description of this service\"\n"
                    + "      },\n"
                    + "\"documentationPaths\": {\n"
                    + "    \"type\": \"array\",\n"
                    + "    \"items\": {\n"
                    + "        \"type\": \"string\",\n"
                    + "    },\n"
                    + "    \"description\": \"List of paths to documentation files that contain references to this object. Example format: /pathLevel1/pathLevel2/**/doc.md. Use this path to retrieve documentation content by calling the getDocContent resource as docs://{this_path}\"\n"
                    + "}\n"
                    + ",      \"httpApiUsed\": {\n"
                    + "        \"type\": \"boolean\",\n"
                    + "        \"description\": \"Determines whether this service has HTTP API methods.\"\n"
                    + "      },\n"
                    + "      \"listenBrokers\": {\n"
                    + "        \"type\": \"boolean\",\n"
                    + "        \"description\": \"Determines whether this service work with any broker message provider (e.g. kafka, jms...).\"\n"
                    + "      },\n"
                    + "      \"events\": {\n"
                    + "        \"type\": \"array\",\n"
                    + "        \"items\": {\n"
                    + "            \"type\": \"string\",\n"
                    + "        }\n"
                    + "        \"description\": \"List of objects which used for interaction between service and message broker or http. Detail information about object`s json schema available in getEventJsonSchema resource.\"\n"
                    + "      }\n"
                    + "    }\n"
                    + "}")
    public DocToolService.ServiceInfo getServiceInfo(
            @McpToolParam(description = "Canonical service name") String serviceName,
            @McpToolParam(description = "Documentation repository UUID", required = false) String repositoryId,
            @McpToolParam(description = "Project UUID to verify against the repository", required = false) String projectId,
            @McpToolParam(description = "Git branch name", required = false) String branch) {
        // Fails with IllegalStateException when the graph is absent. Otherwise it needs both a
        // SERVICE node and a generated OpenAPI with an Info block for the name, and either miss
        // gives the same "service not found" IllegalArgumentException.
        return invoke("getServiceInfo", repositoryId, projectId, branch, (ctx, scope, snapshot) -> {
            requireGraph(snapshot);
            EventGraphFacade facade = snapshot.facade();
            NodeDTO serviceNode = facade.getNode(serviceName, NodeDTO.TypeEnum.SERVICE);
            if (serviceNode == null) {
                throw new IllegalArgumentException("Не найден сервис %s".formatted(serviceName));
            }
            // Lookup is by exact name; the Info description becomes the service description in the
            // result.
            OpenAPI openApi = snapshot.openApiByService().get(serviceName);
            if (openApi == null || openApi.getInfo() == null) {
                throw new IllegalArgumentException("Не найден сервис %s".formatted(serviceName));
            }

            // Ids of every HTTP and TOPIC node in the whole graph, used below to classify each
            // link of the service by the type of its other end.
            Set<UUID> httpNodeIds = new HashSet<>();
            Set<UUID> brokerNodeIds = new HashSet<>();
            facade.getNodes().forEach(n -> {
                if (NodeDTO.TypeEnum.HTTP.equals(n.getType())) {
                    httpNodeIds.add(n.getId());
                } else if (NodeDTO.TypeEnum.TOPIC.equals(n.getType())) {
                    brokerNodeIds.add(n.getId());
                }
            });

            // Event id to name map for resolving link event ids; events missing an id or a name
            // are skipped, and on a duplicate id the first name wins.
            Map<UUID, String> eventsById = facade.eventGraph().getEvents() == null
                    ? Map.of()
                    : facade.eventGraph().getEvents().stream()
                    .filter(e -> e.getId() != null && e.getName() != null)
                    .collect(Collectors.toMap(EventDTO::getId, EventDTO::getName, (a, b) -> a));

            // Links touching the service in either direction, so both incoming and outgoing edges
            // count as usage.
            List<LinkDTO> serviceLinks = facade.getLinks().stream()
                    .filter(l -> Objects.equals(l.getFromId(), serviceNode.getId())
                            || Objects.equals(l.getToId(), serviceNode.getId()))
                    .toList();

            // Names of the events carried on those links, deduplicated in first-seen link order; a
            // link whose event id is not in the map contributes nothing.
            Set<String> events = serviceLinks.stream()
                    .map(LinkDTO::getEventId)
                    .filter(Objects::nonNull)
                    .map(eventsById::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            // True when any service link has an HTTP node at either end. Example: links S->H1
            // (HTTP) and T1->S (TOPIC) give hasHttp true and hasBroker true, while a service
            // linked only to other services gets both false. The emptiness test just skips the
            // scan when the graph has no HTTP nodes.
            boolean hasHttp = !httpNodeIds.isEmpty() && serviceLinks.stream()
                    .anyMatch(l -> httpNodeIds.contains(l.getToId()) || httpNodeIds.contains(l.getFromId()));
            // Same test against TOPIC node ids yields hasBroker.
            boolean hasBroker = !brokerNodeIds.isEmpty() && serviceLinks.stream()
                    .anyMatch(l -> brokerNodeIds.contains(l.getToId()) || brokerNodeIds.contains(l.getFromId()));

            // Documentation paths come from the service node itself only, not from the nodes it is
            // linked to.
            return new DocToolService.ServiceInfo(docs(serviceNode), serviceName,
                    openApi.getInfo().getDescription(), hasHttp, hasBroker, events);
        });
    }

    @McpTool(
            name = "getEventInfo",
            description = "Information about an event: services, topics and HTTP methods that use it.\n"
                    + CONTEXT_PARAMS_DESC + "\n"
                    + "{\n"
                    + "    \"$schema\": \"http://json-schema.org/draft-07/schema#\",\n"
                    + "    \"type\": \"object\",\n"
                    + "    \"description\": \"Provides information about the object (event) and the components (such as services, topics, etc.) in which it is used.\"\n"
                    + "    \"required\": [\"name\"],\n"
                    + "    \"properties\": {\n"
                    + "      \"name\": {\n"
                    + "        \"type\": \"string\",\n"
                    + "        \"description\": \"Event name\"\n"
                    + "      },\n"
                    + "\"documentationPaths\": {\n"
                    + "    \"type\": \"array\",\n"
                    + "    \"items\": {\n"
                    + "        \"type\": \"string\",\n"
                    + "    },\n"
                    + "    \"description\": \"List of paths to documentation files that contain references to this object. Example format: /pathLevel1/pathLevel2/**/doc.md. Use this path to retrieve documentation content by calling the getDocContent resource as docs://{this_path}\"\n"
                    + "}\n"
                    + ",      \"services\": {\n"
                    + "         \"type\": \"array\",\n"
                    + "         \"items\": {\n"
                    + "             \"type\": \"string\",\n"
                    + "         },\n"
                    + "         \"description\": \"List of services in which this event used. Detailed information about services can be obtained by calling the `getServiceInfo` function.\"\n"
                    + "      },\n"
                    + "      \"topics\": {\n"
                    + "         \"type\": \"array\",\n"
                    + "         \"items\": {\n"
                    + "             \"type\": \"string\",\n"
                    + "         },\n"
                    + "         \"description\": \"List of topics in which this event used. Detailed information about topics can be obtained by calling the `getTopicListeners` function.\"\n"
                    + "      },\n"
                    + "      \"httpMethods\": {\n"
                    + "         \"type\": \"array\",\n"
                    + "         \"items\": {\n"
                    + "             \"type\": \"string\",\n"
                    + "         },\n"
                    + "         \"description\": \"List of HTTP methods in which this event used. Detailed information about HTTP methods can be obtained by calling the `getServiceHttpMethods` function.\"\n"
                    + "      }\n"
                    + "    }\n"
                    + "}")
    public DocToolService.EventInfo getEventInfo(
            @McpToolParam(description = "Event object name") String eventName,
            @McpToolParam(description = "Documentation repository UUID", required = false) String repositoryId,
            @McpToolParam(description = "Project UUID to verify against the repository", required = false) String projectId,
            @McpToolParam(description = "Git branch name", required = false) String branch) {
        // Graph required; the event is looked up by name through the facade, and an unknown name
        // fails with IllegalArgumentException, which invoke audits as FAILED.
        return invoke("getEventInfo", repositoryId, projectId, branch, (ctx, scope, snapshot) -> {
            requireGraph(snapshot);
            EventGraphFacade facade = snapshot.facade();

            EventDTO event = facade.getEvent(eventName);
            if (event == null) {
                throw new IllegalArgumentException("Событие %s не найдено".formatted(eventName));
            }

            // Node index by id, first node kept on duplicate ids, used to resolve both ends of
            // each link.
            Map<UUID, NodeDTO> nodes = facade.getNodes().stream()
                    .filter(n -> n.getId() != null)
                    .collect(Collectors.toMap(NodeDTO::getId, Function.identity(), (a, b) -> a));

            // Insertion-ordered sets keep first-seen order and drop a name repeated across links.
            Set<String> https = new LinkedHashSet<>();
            Set<String> topics = new LinkedHashSet<>();
            Set<String> services = new LinkedHashSet<>();
            Set<String> documentationPaths = new LinkedHashSet<>();

            // First pass: every link carrying this event contributes both of its endpoints, the
            // to-end examined before the from-end.
            facade.getLinks().stream()
                    .filter(l -> Objects.equals(event.getId(), l.getEventId()))
                    .forEach(l -> {
                        for (NodeDTO n : List.of(nodes.get(l.getToId()), nodes.get(l.getFromId()))) {
                            if (n == null) {
                                continue;
                            }
                            // Documentation paths are collected from every endpoint, including
                            // nodes with no type.
                            addDocs(n, documentationPaths);
                            if (n.getType() == null) {
                                continue;
                            }
                            // Only SERVICE, HTTP and TOPIC endpoints are named in the result;
                            // other node types contribute documentation paths only.
                            switch (n.getType()) {
                                case SERVICE -> services.add(n.getName());
                                case HTTP -> https.add(n.getName());
                                case TOPIC -> topics.add(n.getName());
                                default -> {
                                }
                            }
                        }
                    });

            // Second pass: an HTTP node whose request body references the event also counts, even
            // with no link carrying the event. Example: an HTTP node whose body content is an
            // event reference with this event's id is added to the HTTP methods together with its
            // documentation paths.
            facade.getNodes().stream()
                    .filter(n -> NodeDTO.TypeEnum.HTTP.equals(n.getType()))
                    .filter(n -> n.getHttpRequestBody() != null
                            && !CollectionUtils.isEmpty(n.getHttpRequestBody().getContent()))
                    .filter(n -> n.getHttpRequestBody().getContent().stream()
                            .map(HttpContentDTO::getBody)
                            .filter(Objects::nonNull)
                            .map(b -> {
                                // Only event-reference and multipart bodies carry an event id; any
                                // other body kind maps to null and is filtered out.
                                if (b instanceof HttpContentBodyEventReference reference) {
                                    return reference.getEventId();
                                }
                                if (b instanceof HttpContentBodyMultipart multipart) {
                                    return multipart.getEventId();
                                }
                                return null;
                            })
                            .filter(Objects::nonNull)
                            .anyMatch(event.getId()::equals))
                    .forEach(n -> {
                        https.add(n.getName());
                        addDocs(n, documentationPaths);
                    });

            // The result name is the event's stored name, not the argument string.
            return new DocToolService.EventInfo(documentationPaths, event.getName(),
                    services, topics, https);
        });
    }

    @McpTool(
            name = "getServiceHttpMethods",
            description = "HTTP API paths of a service as OpenAPI Paths JSON.\n" + CONTEXT_PARAMS_DESC)
    public DocToolService.HttpMethodsInfo getServiceHttpMethods(
            @McpToolParam(description = "Canonical service name") String serviceName,
            @McpToolParam(description = "Optional filter: '/path' or 'POST /path'", required = false) String uriMethodPath,
            @McpToolParam(description = "Documentation repository UUID", required = false) String repositoryId,
            @McpToolParam(description = "Project UUID to verify against the repository", required = false) String projectId,
            @McpToolParam(description = "Git branch name", required = false) String branch) {
        // Requires the graph, the service's generated OpenAPI, at least one HTTP path registered
        // for the service in the link index, and non-null OpenAPI paths; each check fails before
        // any filtering.
        return invoke("getServiceHttpMethods", repositoryId, projectId, branch, (ctx, scope, snapshot) -> {
            requireGraph(snapshot);
            OpenAPI openApi = snapshot.openApiByService().get(serviceName);
            if (openApi == null) {
                throw new IllegalArgumentException("Не найден сервис %s".formatted(serviceName));
            }
            // Registered paths come from HTTP-to-service links, so a path present in the OpenAPI
            // but never linked to the service is not returned.
            Set<String> httpPaths = snapshot.httpPathsByService().getOrDefault(serviceName, Set.of());
            if (CollectionUtils.isEmpty(httpPaths) || openApi.getPaths() == null) {
                throw new IllegalArgumentException("Не найдены http методы");
            }

            // Parse the optional filter. Example: "POST /orders" gives method POST and path
            // /orders; "/orders" gives only a path; "foo /orders" keeps the whole trimmed string
            // as the path because FOO is not a method constant.
            String method = null;
            String pathFilter = null;
            if (uriMethodPath != null && !uriMethodPath.isBlank()) {
                String s = uriMethodPath.trim();
                // Split on the first whitespace run only, so anything after it stays in the path.
                String[] parts = s.split("\\s+", 2);
                if (parts.length == 2) {
                    // Upper-cased with the ROOT locale, so "post" matches and locale-specific case
                    // rules do not change the letters.
                    String candidate = parts[0].toUpperCase(Locale.ROOT);
                    try {
                        // valueOf serves only as a membership test against NodeDTO.MethodTypeEnum;
                        // its return value is discarded.
                        NodeDTO.MethodTypeEnum.valueOf(candidate);
                        method = candidate;
                        pathFilter = parts[1].trim();
                    } catch (IllegalArgumentException ignored) {
                        pathFilter = s;
                    }
                } else {
                    pathFilter = s;
                }
            }

            // A fresh Paths object, so only the selected entries are serialized.
            Paths paths = new Paths();
            if (pathFilter != null) {
                // The path must be both registered for the service and present in its OpenAPI
                // paths; matching is exact string equality, with no template or trailing-slash
                // handling.
                if (!httpPaths.contains(pathFilter) || openApi.getPaths().get(pathFilter) == null) {
                    throw new IllegalArgumentException(
                            "Не найден метод %s%s".formatted(method == null ? "" : method + " ", pathFilter).trim());
                }
                PathItem sourcePathItem = openApi.getPaths().get(pathFilter);
                if (method != null) {
                    // With a method, only that operation is copied into a new PathItem, so other
                    // verbs on the same path are left out of the response.
                    Operation op = operationOf(sourcePathItem, method);
                    if (op == null) {
                        throw new IllegalArgumentException(
                                "Согласно спецификации в сервисе нет указанного вами метода %s %s"
                                        .formatted(method, pathFilter));
                    }
                    PathItem single = new PathItem();
                    applyOperation(single, method, op);
                    paths.addPathItem(pathFilter, single);
                } else {
                    // Without a method the source PathItem is used as is, with all its operations.
                    paths.addPathItem(pathFilter, sourcePathItem);
                }
            } else {
                // No filter: every OpenAPI path that is also registered for the service, in the
                // OpenAPI map's iteration order.
                openApi.getPaths().entrySet().stream()
                        .filter(p -> httpPaths.contains(p.getKey()))
                        .forEach(p -> paths.addPathItem(p.getKey(), p.getValue()));
            }
            try {
                // Documentation paths are computed with the parsed filter and method, so a
                // filtered call returns narrower docs than an unfiltered one.
                return new DocToolService.HttpMethodsInfo(
                        docsForHttp(snapshot, serviceName, pathFilter, method),
                        objectMapper.writeValueAsString(paths));
            } catch (JsonProcessingException e) {
                // Serialization failure becomes IllegalStateException, which invoke audits as
                // FAILED.
                throw new IllegalStateException("Не удалось сериализовать HTTP paths", e);
            }
        });
    }

    @McpTool(
            name = "getTopicListeners",
            description = "Services that consume or produce messages on a broker topic.\n" + CONTEXT_PARAMS_DESC)
    public Collection<DocToolService.TopicListener> getTopicListeners(
            @McpToolParam(description = "Canonical topic name") String topic,
            @McpToolParam(description = "Documentation repository UUID", required = false) String repositoryId,
            @McpToolParam(description = "Project UUID to verify against the repository", required = false) String projectId,
            @McpToolParam(description = "Git branch name", required = false) String branch) {
        return invoke("getTopicListeners", repositoryId, projectId, branch, (ctx, scope, snapshot) -> {
            requireGraph(snapshot);
            List<NodeDTO> nodes = snapshot.facade().getNodes();
            // Match is by exact name among TOPIC nodes; when names repeat, the first node in graph
            // order wins.
            NodeDTO topicNode = nodes.stream()
                    .filter(n -> NodeDTO.TypeEnum.TOPIC.equals(n.getType()))
                    .filter(n -> Objects.equals(n.getName(), topic))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Не найден топик %s".formatted(topic)));
            return listenersForTopic(snapshot.facade(), topicNode, nodes);
        });
    }

    @McpTool(
            name = "getJsonSchema",
            description = "JSON Schema of a component used in a service OpenAPI contract.\n"
                    + CONTEXT_PARAMS_DESC)
    public String getJsonSchema(
            @McpToolParam(description = "Canonical service name") String serviceName,
            @McpToolParam(description = "Schema / event name or $ref") String schemaName,
            @McpToolParam(description = "Documentation repository UUID", required = false) String repositoryId,
            @McpToolParam(description = "Project UUID to verify against the repository", required = false) String projectId,
            @McpToolParam(description = "Git branch name", required = false) String branch) {
        // Unlike the other graph-backed lookups, an absent graph yields null here instead of an
        // exception.
        return invoke("getJsonSchema", repositoryId, projectId, branch, (ctx, scope, snapshot) -> {
            if (snapshot.missingGraph()) {
                return null;
            }
            OpenAPI openApi = snapshot.openApiByService().get(serviceName);
            if (openApi == null) {
                throw new IllegalArgumentException("Не найден сервис %s".formatted(serviceName));
            }
            // A service OpenAPI without components or schemas reports the requested schema as not
            // found.
            if (openApi.getComponents() == null || openApi.getComponents().getSchemas() == null) {
                throw new IllegalArgumentException("Схема %s не найдена".formatted(schemaName));
            }
            // The argument is reduced to a bare component name first. Example:
            // "#/components/schemas/OrderCreated" and "OrderCreated" both look up OrderCreated.
            Schema schema = openApi.getComponents().getSchemas().get(toSchemaName(schemaName));
            try {
                return objectMapper.writeValueAsString(schema);
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Не удалось сериализовать JSON Schema", e);
            }
        });
    }

    @McpTool(
            name = "getDoc",
            description = "Markdown content of a documentation page by relative path.\n" + CONTEXT_PARAMS_DESC)
    public String getDoc(
            @McpToolParam(description = "Relative path to the documentation file") String path,
            @McpToolParam(description = "Documentation repository UUID", required = false) String repositoryId,
            @McpToolParam(description = "Project UUID to verify against the repository", required = false) String projectId,
            @McpToolParam(description = "Git branch name", required = false) String branch) {
        String normalized = normalizeDocPath(path);
        // Any ".." in the normalized path is rejected, even inside a file name such as "a..b.md".
        // This happens before access is resolved, so the exception is thrown without an audit
        // line.
        if (normalized.contains("..")) {
            throw new IllegalArgumentException("Недопустимый путь документации: '..' запрещён");
        }
        // No graph is loaded for page reads; the provider receives the request context built from
        // the arguments.
        return invokeWithoutGraph("getDoc", repositoryId, projectId, branch, (ctx) -> {
            byte[] content = documentationProvider.getFileContent(normalized, ctx);
            // Content is decoded as UTF-8 whatever encoding the file was written in.
            return new String(content, StandardCharsets.UTF_8);
        });
    }

    /**
     * Общая обвязка вызова инструмента: разрешает радиус доступа, читает
     * снимок графа репозитория и пишет запись аудита.
     *
     * @param <T>          тип результата
     * @param tool         имя MCP-инструмента (для аудита)
     * @param repositoryId id репозитория из аргумента
     * @param projectId    id проекта из аргумента
     * @param branch       ветка из аргумента
     * @param call         полезная нагрузка инструмента
     * @return результат {@code call}
     */
    private <T> T invoke(String tool, String repositoryId, String projectId, String branch, GraphToolCall<T> call) {
        // Caller identity is read before the try block, so a failure here escapes without an audit
        // line.
        Jwt jwt = JwtUtil.getCurrentJwt();
        UUID userId = JwtUtil.getCurrentUserId();
        String login = JwtUtil.getCurrentUserLogin();
        String clientId = extractClientId(jwt);
        // Blank ids mean "not given"; a malformed UUID throws IllegalArgumentException here, also
        // before the try block and without an audit line.
        UUID repoUuid = parseUuid(repositoryId);
        UUID projectUuid = parseUuid(projectId);
        // A blank branch becomes null, so an empty branch argument is treated like an omitted one.
        DocumentationRepositoryContext ctx = DocumentationRepositoryContext.of(repoUuid, projectUuid, blankToNull(branch));
        try {
            // Access is resolved before the graph is loaded, so a denied caller never causes a
            // read of the repository content.
            ResolvedDocumentationScope scope = accessService.resolve(ctx);
            GraphSnapshot snapshot = loadSnapshot(scope);
            T result = call.apply(ctx, scope, snapshot);
            // Success is audited with the repository id and branch taken from the resolved scope,
            // not from the arguments.
            audit(userId, login, clientId, tool, scope.repository().getId(), scope.branchName(), "SUCCESS", null);
            return result;
        } catch (DocumentationAccessDeniedException e) {
            // The denial message is replaced by one naming only the requested id, or "active" when
            // none was given, so nothing about the repository leaks into the response.
            String label = repoUuid != null ? repoUuid.toString() : "active";
            e.setCustomMessage("Access denied to repository " + label);
            // Denied calls are audited with the requested id and the raw branch string, since no
            // resolved scope is in reach here.
            audit(userId, login, clientId, tool, repoUuid, branch, "ACCESS_DENIED", e);
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure, including the tools' IllegalArgumentException for unknown
            // names, is logged as FAILED with the raw arguments and rethrown unchanged.
            audit(userId, login, clientId, tool, repoUuid, branch, "FAILED", e);
            throw e;
        }
    }

    /**
     * Общая обвязка для инструментов вне графа (например, {@code getDoc}):
     * разрешает радиус доступа и пишет аудит, но граф не загружает.
     *
     * @param <T>          тип результата
     * @param tool         имя MCP-инструмента (для аудита)
     * @param repositoryId id репозитория из аргумента
     * @param projectId    id проекта из аргумента
     * @param branch       ветка из аргумента
     * @param call         полезная нагрузка инструмента
     * @return результат {@code call}
     */
    private <T> T invokeWithoutGraph(String tool, String repositoryId, String projectId, String branch,
                                     DocToolCall<T> call) {
        // Same identity, parsing and audit steps as invoke, in the same order; keep the two in
        // step when changing either.
        Jwt jwt = JwtUtil.getCurrentJwt();
        UUID userId = JwtUtil.getCurrentUserId();
        String login = JwtUtil.getCurrentUserLogin();
        String clientId = extractClientId(jwt);
        UUID repoUuid = parseUuid(repositoryId);
        UUID projectUuid = parseUuid(projectId);
        DocumentationRepositoryContext ctx = DocumentationRepositoryContext.of(repoUuid, projectUuid, blankToNull(branch));
        try {
            // The resolved scope is used only for the success audit line; the tool body gets the
            // request context.
            ResolvedDocumentationScope scope = accessService.resolve(ctx);
            T result = call.apply(ctx);
            audit(userId, login, clientId, tool, scope.repository().getId(), scope.branchName(), "SUCCESS", null);
            return result;
        } catch (DocumentationAccessDeniedException e) {
            String label = repoUuid != null ? repoUuid.toString() : "active";
            // Same message replacement as in invoke, so graph and page tools report a denial
            // identically.
            e.setCustomMessage("Access denied to repository " + label);
            audit(userId, login, clientId, tool, repoUuid, branch, "ACCESS_DENIED", e);
            throw e;
        } catch (RuntimeException e) {
            audit(userId, login, clientId, tool, repoUuid, branch, "FAILED", e);
            throw e;
        }
    }

    /**
     * Читает {@code eventgraph.json} из разрешённого репозитория и строит граф
     * и индексы OpenAPI один раз на вызов.
     *
     * @param scope разрешённый радиус доступа
     * @return снимок графа
     */
    private GraphSnapshot loadSnapshot(ResolvedDocumentationScope scope) {
        String json;
        try {
            // The graph is read from the resolved repository id and branch, not from the raw
            // arguments.
            json = adminService.getFileContentRaw(scope.repository().getId(), GRAPH_PATH, scope.branchName());
        } catch (NotFoundException e) {
            // A missing graph file is an expected state: it is logged as a warning and yields the
            // absent snapshot, which requireGraph later turns into an error for the tools that
            // need a graph.
            log.warn("Файл графа {} не найден в репозитории {}, ветка {}", GRAPH_PATH, scope.repository().getId(), scope.branchName());
            return GraphSnapshot.absent();
        }
        try {
            EventGraphDTO graph = objectMapper.readValue(json, EventGraphDTO.class);
            // A graph that parses to null or has no nodes counts as absent, the same as a missing
            // file.
            if (graph == null || CollectionUtils.isEmpty(graph.getNodes())) {
                return GraphSnapshot.absent();
            }
            // Null link and event lists are replaced with empty ones, so later loops over links
            // and events need no null checks.
            if (graph.getLinks() == null) {
                graph.setLinks(new ArrayList<>());
            }
            if (graph.getEvents() == null) {
                graph.setEvents(new ArrayList<>());
            }
            EventGraphFacade facade = new EventGraphFacade(graph);
            // OpenAPI generation and the HTTP path index are both built from the same facade, once
            // per call.
            Map<String, OpenAPI> openApi = openApiGeneratorFacade.getOpenAPISpecifications(facade);
            return new GraphSnapshot(false, facade, openApi, httpPathsByService(facade));
        } catch (JsonProcessingException e) {
            // Malformed JSON, unlike a missing file, is an error and surfaces as
            // IllegalStateException audited as FAILED.
            throw new IllegalStateException("Не удалось разобрать eventgraph.json", e);
        }
    }

    /**
     * Строит индекс «сервис -> множество зарегистрированных HTTP-путей» по
     * связям, ведущим от HTTP-узлов к узлам сервисов.
     *
     * @param facade фасад графа
     * @return сервис -> HTTP-пути
     */
    private static Map<String, Set<String>> httpPathsByService(EventGraphFacade facade) {
        // Id indexes of SERVICE and HTTP nodes; nodes without ids are skipped, and the first node
        // wins on a duplicate id.
        Map<UUID, NodeDTO> servicesById = facade.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()) && n.getId() != null)
                .collect(Collectors.toMap(NodeDTO::getId, Function.identity(), (a, b) -> a));
        Map<UUID, NodeDTO> httpById = facade.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.HTTP.equals(n.getType()) && n.getId() != null)
                .collect(Collectors.toMap(NodeDTO::getId, Function.identity(), (a, b) -> a));
        Map<String, Set<String>> result = new HashMap<>();
        // Only links directed from an HTTP node to a SERVICE node register a path; a link in the
        // opposite direction adds nothing.
        for (LinkDTO link : facade.getLinks()) {
            NodeDTO service = servicesById.get(link.getToId());
            NodeDTO http = httpById.get(link.getFromId());
            // HTTP nodes without a URL are skipped. Example: link H(/orders) -> S(billing) adds
            // /orders under billing; two HTTP nodes with the same URL but different verbs collapse
            // to one entry.
            if (service != null && http != null && http.getNodeUrl() != null) {
                // Keyed by service name, so two service nodes sharing a name share one path set.
                result.computeIfAbsent(service.getName(), k -> new HashSet<>()).add(http.getNodeUrl());
            }
        }
        return result;
    }

    /**
     * Вычисляет сервисы, подписанные на топик или публикующие в него.
     *
     * @param facade    фасад графа
     * @param topicNode узел топика
     * @param nodes     все узлы графа
     * @return слушатели топика
     */
    private Collection<DocToolService.TopicListener> listenersForTopic(
            EventGraphFacade facade, NodeDTO topicNode, List<NodeDTO> nodes) {
        // Precondition: the topic node has a non-null id, because topicId.equals is called for
        // every link.
        UUID topicId = topicNode.getId();
        // Service id to name map; a link whose other end is not a service finds no name here and
        // is dropped below.
        Map<UUID, String> serviceNames = nodes.stream()
                .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()) && n.getId() != null)
                .collect(Collectors.toMap(NodeDTO::getId, NodeDTO::getName, (a, b) -> a));
        Map<UUID, NodeDTO> nodeById = nodes.stream()
                .filter(n -> n.getId() != null)
                .collect(Collectors.toMap(NodeDTO::getId, Function.identity(), (a, b) -> a));
        // Listeners are merged per service and event, so one service using the same event in both
        // directions becomes a single entry.
        Map<String, DocToolService.TopicListener> listenerByKey = new HashMap<>();
        for (LinkDTO link : facade.getLinks()) {
            UUID serviceId;
            DocToolService.TopicListener.ListenType detectedType;
            // Direction gives the role: a link from the topic to a node means consume, a link from
            // a node to the topic means produce.
            if (topicId.equals(link.getFromId())) {
                serviceId = link.getToId();
                detectedType = DocToolService.TopicListener.ListenType.consume;
            } else if (topicId.equals(link.getToId())) {
                serviceId = link.getFromId();
                detectedType = DocToolService.TopicListener.ListenType.produce;
            } else {
                continue;
            }

            String serviceName = serviceNames.get(serviceId);
            // Links to non-service nodes or without an event id are skipped.
            if (serviceName == null || link.getEventId() == null) {
                continue;
            }
            EventDTO event = facade.getEventById(link.getEventId());
            if (event == null || event.getName() == null) {
                continue;
            }
            String eventName = event.getName();
            // Merge key is the service UUID text directly followed by the event name.
            String key = serviceId + eventName;

            // Merge rule. Example: service S has links T->S and S->T, both with event E; the first
            // creates a consume entry, the second finds a different type and replaces it with all,
            // and any later link for S and E keeps all.
            listenerByKey.compute(key, (id, existing) -> {
                if (existing == null) {
                    // A new entry unions topic and service documentation paths, topic paths first.
                    return new DocToolService.TopicListener(
                            unionDocs(docs(topicNode), docs(nodeById.get(serviceId))),
                            topicNode.getName(),
                            serviceName,
                            detectedType,
                            topicNode.getBrokerType(),
                            eventName
                    );
                }
                if (existing.getListenType() == DocToolService.TopicListener.ListenType.all
                        || existing.getListenType() == detectedType) {
                    return existing;
                }
                // Upgrading to all keeps the existing documentation paths, topic and service.
                return new DocToolService.TopicListener(
                        existing.getDocumentationPaths(),
                        existing.getTopic(),
                        existing.getService(),
                        DocToolService.TopicListener.ListenType.all,
                        topicNode.getBrokerType(),
                        eventName
                );
            });
        }
        // Values of a HashMap, so listener order is unspecified.
        return listenerByKey.values();
    }

    /**
     * Вычисляет пути документации HTTP-метода или ресурса сервиса.
     *
     * @param snapshot    снимок графа
     * @param serviceName каноническое имя сервиса
     * @param pathFilter  опциональный путь метода
     * @param method      опциональный HTTP-метод
     * @return пути документации
     */
    private Collection<String> docsForHttp(GraphSnapshot snapshot, String serviceName, String pathFilter, String method) {
        // A missing service node gives an empty documentation list, not an error.
        EventGraphFacade facade = snapshot.facade();
        NodeDTO serviceNode = facade.getNode(serviceName, NodeDTO.TypeEnum.SERVICE);
        if (serviceNode == null) {
            return Collections.emptyList();
        }
        if (pathFilter != null) {
            UUID serviceId = serviceNode.getId();
            // With a filter, pick the first HTTP node whose URL equals the path, whose
            // belongsToGraph includes the service id, and whose method matches case-insensitively
            // when a method was given.
            NodeDTO httpNode = facade.getNodes().stream()
                    .filter(n -> NodeDTO.TypeEnum.HTTP.equals(n.getType()))
                    .filter(n -> Objects.equals(n.getNodeUrl(), pathFilter))
                    .filter(n -> n.getBelongsToGraph() != null && n.getBelongsToGraph().contains(serviceId))
                    .filter(n -> method == null
                            || (n.getMethodType() != null && n.getMethodType().name().equalsIgnoreCase(method)))
                    .findFirst()
                    .orElse(null);
            if (httpNode != null && !CollectionUtils.isEmpty(httpNode.getDocumentationFileLinks())) {
                // Only the first documentation link of that node is returned; with no match or no
                // links the service node's own paths are used instead.
                return List.of(httpNode.getDocumentationFileLinks().iterator().next());
            }
            return docs(serviceNode);
        }
        // Without a filter: service paths first, then the paths of every HTTP node belonging to
        // the service, deduplicated in that order.
        Set<String> acc = new LinkedHashSet<>(docs(serviceNode));
        UUID serviceId = serviceNode.getId();
        facade.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.HTTP.equals(n.getType()))
                .filter(n -> n.getBelongsToGraph() != null && n.getBelongsToGraph().contains(serviceId))
                .forEach(n -> acc.addAll(docs(n)));
        return acc;
    }

    /**
     * Used by the tools that cannot answer without a graph; the glossary tools do not call it and
     * return empty lists instead.
     */
    private static void requireGraph(GraphSnapshot snapshot) {
        if (snapshot.missingGraph()) {
            throw new IllegalStateException("Отсутствуют данные по графу.");
        }
    }

    /**
     * A null node or empty links give an immutable empty list; otherwise a fresh copy of the
     * node's links.
     */
    private static Collection<String> docs(NodeDTO node) {
        if (node == null || CollectionUtils.isEmpty(node.getDocumentationFileLinks())) {
            return Collections.emptyList();
        }
        return new ArrayList<>(node.getDocumentationFileLinks());
    }

    /**
     * Order-keeping union with duplicates removed; a null input is treated as empty.
     */
    private static Collection<String> unionDocs(Collection<String> a, Collection<String> b) {
        Set<String> res = new LinkedHashSet<>();
        if (a != null) {
            res.addAll(a);
        }
        if (b != null) {
            res.addAll(b);
        }
        return res;
    }

    /**
     * Adds to the caller's accumulator in place; a null node or null links add nothing.
     */
    private static void addDocs(NodeDTO node, Set<String> acc) {
        if (node != null && node.getDocumentationFileLinks() != null) {
            acc.addAll(node.getDocumentationFileLinks());
        }
    }

    /**
     * Reduces a schema reference to its component name. Example:
     * "spec.yaml#/components/schemas/Order" first drops everything before "#", then the prefix,
     * giving "Order"; "a\b\Order" becomes "a/b/Order" and keeps the last segment, "Order".
     */
    private static String toSchemaName(String input) {
        if (input == null) {
            return null;
        }
        String s = input.trim().replace('\\', '/');
        int hash = s.indexOf('#');
        if (hash >= 0) {
            s = s.substring(hash);
        }
        for (String prefix : List.of("#/components/schemas/", "/components/schemas/", "components/schemas/")) {
            if (s.startsWith(prefix)) {
                s = s.substring(prefix.length());
                break;
            }
        }
        // Keeping only the last segment also covers references that match none of the prefixes.
        int slash = s.lastIndexOf('/');
        if (slash >= 0) {
            s = s.substring(slash + 1);
        }
        return s;
    }

    private static String normalizeDocPath(String input) {
        if (input == null) {
            return "";
        }
        String s = input.trim();
        if (s.startsWith("docs://")) {
            s = s.substring("docs://".length());
        }
        s = s.replace('\\', '/');
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        return s;
    }

    /**
     * Expects the upper-case verb produced by the filter parser; any other string gives null,
     * which getServiceHttpMethods reports as a method missing from the specification.
     */
    private static Operation operationOf(PathItem item, String method) {
        return switch (method) {
            case "GET" -> item.getGet();
            case "POST" -> item.getPost();
            case "PUT" -> item.getPut();
            case "DELETE" -> item.getDelete();
            case "PATCH" -> item.getPatch();
            case "HEAD" -> item.getHead();
            case "OPTIONS" -> item.getOptions();
            case "TRACE" -> item.getTrace();
            default -> null;
        };
    }

    /**
     * Mirror of operationOf; an unknown verb leaves the target PathItem without operations.
     */
    private static void applyOperation(PathItem target, String method, Operation op) {
        switch (method) {
            case "GET" -> target.setGet(op);
            case "POST" -> target.setPost(op);
            case "PUT" -> target.setPut(op);
            case "DELETE" -> target.setDelete(op);
            case "PATCH" -> target.setPatch(op);
            case "HEAD" -> target.setHead(op);
            case "OPTIONS" -> target.setOptions(op);
            case "TRACE" -> target.setTrace(op);
            default -> {
            }
        }
    }

    /**
     * Blank means "not given" and surrounding spaces are allowed; the rethrown message echoes the
     * raw input and does not carry the original cause.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Некорректный UUID: " + raw);
        }
    }

    /**
     * A kept value is returned trimmed.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Prefers the azp claim, then client_id, treating a blank claim as absent; the fallback label
     * keeps the audit line filled.
     */
    private static String extractClientId(Jwt jwt) {
        String azp = jwt.getClaimAsString("azp");
        if (azp != null && !azp.isBlank()) {
            return azp;
        }
        String clientId = jwt.getClaimAsString("client_id");
        if (clientId != null && !clientId.isBlank()) {
            return clientId;
        }
        return "unknown-client";
    }

    /**
     * Audit is plain log output: success at info level, denial and failure at error level with
     * only the exception message and no stack trace.
     */
    private void audit(UUID userId, String login, String clientId, String tool, UUID repositoryId,
                       String branch, String outcome, Exception error) {
        if (error == null) {
            log.info("MCP-вызов: userId={}, login={}, clientId={}, tool={}, repositoryId={}, branch={}, outcome={}",
                    userId, login, clientId, tool, repositoryId, branch, outcome);
        } else {
            log.error("MCP-вызов: userId={}, login={}, clientId={}, tool={}, repositoryId={}, branch={}, outcome={}, error={}",
                    userId, login, clientId, tool, repositoryId, branch, outcome, error.getMessage());
        }
    }

    /**
     * Полезная нагрузка MCP-инструмента, которой уже передан загруженный граф.
     *
     * @param <T> тип результата
     */
    @FunctionalInterface
    private interface GraphToolCall<T> {
        /**
         * Receives the request context, the resolved scope and the snapshot loaded for this call.
         */
        T apply(DocumentationRepositoryContext ctx, ResolvedDocumentationScope scope, GraphSnapshot snapshot);
    }

    /**
     * Полезная нагрузка MCP-инструмента вне графа без контекста скоупа.
     *
     * @param <T> тип результата
     */
    @FunctionalInterface
    private interface DocToolCall<T> {
        /**
         * Receives only the request context built from the tool arguments.
         */
        T apply(DocumentationRepositoryContext ctx);
    }

    /**
     * На вызов вычисленный граф репозитория и его проиндексированные OpenAPI.
     *
     * @param missingGraph       true, если файла графа нет или граф пуст
     * @param facade             фасад графа
     * @param openApiByService   сервис -> OpenAPI-спецификация
     * @param httpPathsByService сервис -> HTTP-пути
     */
    private record GraphSnapshot(boolean missingGraph,
                                 EventGraphFacade facade,
                                 Map<String, OpenAPI> openApiByService,
                                 Map<String, Set<String>> httpPathsByService) {
        /**
         * Empty graph with empty lists and empty indexes, so tools that skip requireGraph see
         * empty nodes and maps instead of nulls.
         */
        static GraphSnapshot absent() {
            return new GraphSnapshot(true, new EventGraphFacade(
                    new EventGraphDTO()
                            .nodes(new ArrayList<>())
                            .links(new ArrayList<>())
                            .events(new ArrayList<>())),
                    Map.of(), Map.of());
        }
    }
}
