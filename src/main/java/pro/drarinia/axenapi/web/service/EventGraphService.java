/*
 * Builds and stores the event graph of the documentation repository. importDocumentationYamlSpecs
 * reads the current graph file, turns each OpenAPI spec into a one-service graph with
 * SolidOpenAPITranslator and merges it in with mergeService. It then writes the file through
 * writeGraph and saves the graph to the storage; saveEventGraphToRepository does the same for a
 * graph it is given. mergeService reuses existing ids, so ids and page links survive a re-import.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.swagger.v3.core.util.Yaml;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.HttpContentBodyEventReference;
import pro.drarinia.axenapi.web.model.HttpContentBodyMultipart;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.util.EventGraphStorage;
import pro.drarinia.axenapi.web.util.SolidOpenAPITranslator;

/**
 * Keeps the event graph of the documentation repository: the file {@value #GRAPH_FILE}, built
 * from the OpenAPI specs found in the repository, and the copy in {@link EventGraphStorage} that
 * the graph tools read.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class EventGraphService {

    public static final String GRAPH_FILE = "_eventgraph/eventgraph.json";
    /**
     * Null fields are left out and output is indented. writeGraph compares this exact text with
     * the file, so changing these settings makes every existing file differ once and be rewritten.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private final LocalGitRepositoryService localGitRepositoryService;
    private final EventGraphStorage eventGraphStorage;
    private final MessageHelper messageHelper;

    /**
     * Runs the action; the graph file that it writes is left in the working tree for the caller to
     * commit.
     */
    public void runWithoutGitCommit(Runnable action) {
        // Runs the action on the calling thread and lets its exceptions pass through.
        action.run();
    }

    /**
     * Merges the services of the OpenAPI specs among the given YAML files into the repository's
     * graph, writes the graph file when it changed and hands the graph to the storage. A YAML file
     * that is not an OpenAPI spec is skipped, and so, with a warning, is a spec that fails to parse.
     */
    public void importDocumentationYamlSpecs(Path repositoryBaseDir, List<String> yamlSpecs) {
        Path file = repositoryBaseDir.resolve(GRAPH_FILE);
        // With no graph file, or one that fails to read, merging starts from an empty graph. The
        // old ids and page links are then lost, and the file is rewritten from the specs alone.
        EventGraphDTO graph = new EventGraphDTO();
        try {
            if (Files.isRegularFile(file)) {
                graph = new EventGraphFacade(MAPPER.readValue(file.toFile(), EventGraphDTO.class)).eventGraph();
            }
        } catch (IOException e) {
            log.warn("Граф {} не прочитан, он будет построен заново: {}", GRAPH_FILE, e.getMessage());
        }
        for (String spec : yamlSpecs) {
            try {
                String text = Files.readString(repositoryBaseDir.resolve(spec), StandardCharsets.UTF_8);
                JsonNode root = Yaml.mapper().readTree(text);
                // An empty file reads as null; a root without an openapi key, such as a Swagger 2
                // file, is skipped.
                if (root == null || !root.has("openapi")) {
                    continue;
                }
                // Specs merge in list order. If two specs describe the same service name, the
                // later one replaces the endpoints of the earlier.
                mergeService(graph, SolidOpenAPITranslator.parseOPenAPI(text, messageHelper).eventGraph());
            } catch (Exception e) {
                log.warn("Спецификация {} не импортирована в граф: {}", spec, e.getMessage());
            }
        }
        try {
            // Both steps share this try, so if writing fails the storage keeps its old graph; the
            // error is logged, not thrown.
            writeGraph(repositoryBaseDir, graph);
            eventGraphStorage.save(graph);
        } catch (IOException | RuntimeException e) {
            log.error("Граф событий не сохранён: {}", e.getMessage(), e);
        }
    }

    /**
     * Writes the graph to {@value #GRAPH_FILE} of the local repository and hands it to the
     * storage; returns that path for the caller to stage.
     */
    public String saveEventGraphToRepository(EventGraphDTO graph) {
        try {
            writeGraph(Path.of(localGitRepositoryService.getRepositoryLocalPath()), graph);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + GRAPH_FILE + ": " + e.getMessage(), e);
        }
        eventGraphStorage.save(graph);
        return GRAPH_FILE;
    }

    /**
     * Writes the graph, without its errors, unless the file already holds the same text.
     */
    private static void writeGraph(Path repositoryBaseDir, EventGraphDTO graph) throws IOException {
        // Clears the errors on the caller's object itself, so the graph saved to the storage
        // afterwards has none either.
        graph.setErrors(new ArrayList<>());
        Path file = repositoryBaseDir.resolve(GRAPH_FILE);
        String json = MAPPER.writeValueAsString(graph);
        // Without a file, the text is compared with an empty graph's JSON, so an empty graph
        // writes no file into a fresh repository.
        String old = Files.isRegularFile(file)
                ? Files.readString(file, StandardCharsets.UTF_8) : MAPPER.writeValueAsString(new EventGraphDTO());
        if (!json.equals(old)) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, json, StandardCharsets.UTF_8);
        }
    }

    /**
     * Puts the graph of one service, as built from its spec, in place of what the graph held for
     * the service of that name: its HTTP endpoints and its links to them and to topics. The
     * service, endpoints (by method and URL), events (by name), topics (by name and broker) and
     * links keep the ids and page links they had; a topic that no service owns or links any more
     * goes.
     */
    private static void mergeService(EventGraphDTO graph, EventGraphDTO fragment) {
        NodeDTO service = fragment.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()))
                .findFirst().orElseThrow();
        NodeDTO known = graph.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()) && Objects.equals(n.getName(), service.getName()))
                .findFirst().orElse(null);
        // ids maps each fragment id to the id kept in the graph. It starts with the service, grows
        // as events, topics and endpoints are matched, and later rewrites link ends and body event
        // references.
        UUID serviceId = known == null ? service.getId() : known.getId();
        Map<UUID, UUID> ids = new HashMap<>();
        ids.put(service.getId(), serviceId);
        if (known == null) {
            graph.getNodes().add(service);
        } else {
            // An existing service keeps its id and every other field; only the description comes
            // from the spec.
            known.setNodeDescription(service.getNodeDescription());
        }

        // Old endpoints of this service are keyed by method and URL, for example GET /orders.
        // Whatever remains in this map after the loop no longer exists in the spec.
        Map<String, NodeDTO> oldEndpoints = new HashMap<>();
        graph.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.HTTP.equals(n.getType()) && owns(n, serviceId))
                .forEach(n -> oldEndpoints.put(n.getMethodType() + " " + n.getNodeUrl(), n));
        Set<UUID> oldEndpointIds = oldEndpoints.values().stream().map(NodeDTO::getId).collect(Collectors.toSet());
        // All topics count, whichever service owns them, because a link from this service may
        // point at any topic.
        Set<UUID> topicIds = graph.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.TOPIC.equals(n.getType()))
                .map(NodeDTO::getId)
                .collect(Collectors.toSet());
        // Collects links between the service and its old endpoints or any topic, in either
        // direction, keyed by from, to and event. Those the spec does not produce again are
        // removed.
        Map<List<UUID>, LinkDTO> oldLinks = new HashMap<>();
        graph.getLinks().stream()
                .filter(l -> serviceId.equals(l.getFromId()) && oldEndpointIds.contains(l.getToId())
                        || serviceId.equals(l.getToId()) && oldEndpointIds.contains(l.getFromId())
                        || serviceId.equals(l.getFromId()) && topicIds.contains(l.getToId())
                        || serviceId.equals(l.getToId()) && topicIds.contains(l.getFromId()))
                .forEach(l -> oldLinks.put(key(l), l));

        // Events match by name across the whole graph, so a same-named event already in the graph
        // takes this spec's schema and keeps its id.
        for (EventDTO event : fragment.getEvents()) {
            EventDTO same = graph.getEvents().stream()
                    .filter(e -> Objects.equals(e.getName(), event.getName()))
                    .findFirst().orElse(null);
            if (same == null) {
                graph.getEvents().add(event);
            } else {
                same.setSchema(event.getSchema());
                ids.put(event.getId(), same.getId());
            }
        }
        for (NodeDTO node : fragment.getNodes()) {
            if (node == service) {
                continue;
            }
            // Every fragment node is marked as owned by this service alone. A topic that already
            // exists keeps its own list instead, with the service added.
            node.setBelongsToGraph(new ArrayList<>(List.of(serviceId)));
            if (NodeDTO.TypeEnum.TOPIC.equals(node.getType())) {
                NodeDTO same = graph.getNodes().stream()
                        .filter(n -> NodeDTO.TypeEnum.TOPIC.equals(n.getType()) && Objects.equals(n.getName(), node.getName())
                                && Objects.equals(n.getBrokerType(), node.getBrokerType()))
                        .findFirst().orElse(null);
                if (same == null) {
                    graph.getNodes().add(node);
                } else {
                    ids.put(node.getId(), same.getId());
                    if (same.getBelongsToGraph() == null) {
                        same.setBelongsToGraph(new ArrayList<>());
                    }
                    if (!same.getBelongsToGraph().contains(serviceId)) {
                        same.getBelongsToGraph().add(serviceId);
                    }
                }
                continue;
            }
            // Runs after the event loop, so body references can be redirected to the ids of events
            // already in the graph.
            EventGraphFacade.bodies(node).forEach(c -> {
                if (c.getBody() instanceof HttpContentBodyEventReference reference) {
                    reference.setEventId(ids.getOrDefault(reference.getEventId(), reference.getEventId()));
                } else if (c.getBody() instanceof HttpContentBodyMultipart multipart) {
                    multipart.setEventId(ids.getOrDefault(multipart.getEventId(), multipart.getEventId()));
                }
            });
            NodeDTO old = oldEndpoints.remove(node.getMethodType() + " " + node.getNodeUrl());
            if (old == null) {
                graph.getNodes().add(node);
            } else {
                ids.put(node.getId(), old.getId());
                // The new node takes the old one's place and keeps its id, related pages and
                // documentation file links; its other fields come from the spec.
                graph.getNodes().set(graph.getNodes().indexOf(old), node.id(old.getId())
                        .documentationFileLinks(old.getDocumentationFileLinks())
                        .relatedPages(old.getRelatedPages()));
            }
        }
        graph.getNodes().removeAll(oldEndpoints.values());

        // Link ends and event are first moved into graph ids, so the key can be compared with
        // existing links.
        for (LinkDTO link : fragment.getLinks()) {
            link.fromId(ids.getOrDefault(link.getFromId(), link.getFromId()))
                    .toId(ids.getOrDefault(link.getToId(), link.getToId()))
                    .eventId(ids.getOrDefault(link.getEventId(), link.getEventId()));
            // A link that existed keeps its old id. A new one is added only if no link with the
            // same ends and event is present, which avoids duplicates.
            LinkDTO old = oldLinks.remove(key(link));
            if (old != null) {
                graph.getLinks().set(graph.getLinks().indexOf(old), link.id(old.getId()));
            } else if (graph.getLinks().stream().noneMatch(l -> key(l).equals(key(link)))) {
                graph.getLinks().add(link);
            }
        }
        graph.getLinks().removeAll(oldLinks.values());
        // Any link touching a removed endpoint goes too, including one from another node that
        // oldLinks did not cover.
        graph.getLinks().removeIf(l -> oldEndpoints.values().stream()
                .anyMatch(n -> n.getId().equals(l.getFromId()) || n.getId().equals(l.getToId())));

        // These are the fragment's node ids in graph terms. A topic outside this set is no longer
        // used by this service and loses it as an owner.
        Set<UUID> fragmentIds = fragment.getNodes().stream()
                .map(n -> ids.getOrDefault(n.getId(), n.getId()))
                .collect(Collectors.toSet());
        graph.getNodes().stream()
                .filter(n -> NodeDTO.TypeEnum.TOPIC.equals(n.getType()) && !fragmentIds.contains(n.getId()) && n.getBelongsToGraph() != null)
                .forEach(n -> n.getBelongsToGraph().remove(serviceId));
        // A topic goes only when it has no owner left and no link at all; one still linked by any
        // node stays.
        graph.getNodes().removeIf(n -> NodeDTO.TypeEnum.TOPIC.equals(n.getType())
                && (n.getBelongsToGraph() == null || n.getBelongsToGraph().isEmpty())
                && graph.getLinks().stream().noneMatch(l -> n.getId().equals(l.getFromId()) || n.getId().equals(l.getToId())));
    }

    /**
     * Arrays.asList gives a list with value equality that accepts nulls, so a link without an
     * event still forms a usable map key.
     */
    private static List<UUID> key(LinkDTO link) {
        return Arrays.asList(link.getFromId(), link.getToId(), link.getEventId());
    }

    private static boolean owns(NodeDTO node, UUID serviceId) {
        return node.getBelongsToGraph() != null && node.getBelongsToGraph().contains(serviceId);
    }
}
