/*
 * Wraps one event graph DTO, answers lookups on it and cuts out the subgraph around chosen
 * services. The constructor fills null lists first, so every later stream over nodes, links,
 * events or tags runs without null checks. The static body helpers walk an HTTP node's request and
 * response contents and yield the event ids they point to, which filterByServices uses to pick up
 * events that no link carries. The wrapped DTO is shared, not copied, so changes made through the
 * getters show in it.
 */
package pro.drarinia.axenapi.web.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.HttpContentBody;
import pro.drarinia.axenapi.web.model.HttpContentBodyEventReference;
import pro.drarinia.axenapi.web.model.HttpContentBodyMultipart;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.HttpResponseDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;

/**
 * Read access to an event graph: services, topics and HTTP endpoints (nodes), the events they
 * exchange and the links between them. Null lists of the wrapped graph are replaced with empty
 * ones in place, so readers can stream them.
 */
public record EventGraphFacade(EventGraphDTO eventGraph) {

    /**
     * Mutates the passed DTO rather than a copy; a null eventGraph fails here with
     * NullPointerException on the first getter.
     */
    public EventGraphFacade {
        if (eventGraph.getNodes() == null) {
            eventGraph.setNodes(new ArrayList<>());
        }
        if (eventGraph.getLinks() == null) {
            eventGraph.setLinks(new ArrayList<>());
        }
        if (eventGraph.getEvents() == null) {
            eventGraph.setEvents(new ArrayList<>());
        }
        if (eventGraph.getTags() == null) {
            eventGraph.setTags(new LinkedHashSet<>());
        }
    }

    public List<NodeDTO> getNodes() {
        return eventGraph.getNodes();
    }

    public List<LinkDTO> getLinks() {
        return eventGraph.getLinks();
    }

    /**
     * Name and type must both match; Objects.equals lets a null name match a node with a null
     * name, and the first match in list order wins.
     */
    public NodeDTO getNode(String name, NodeDTO.TypeEnum type) {
        return getNodes().stream()
                .filter(n -> Objects.equals(name, n.getName()) && type == n.getType())
                .findFirst().orElse(null);
    }

    /**
     * With duplicate names the first event in list order is returned; null when none matches.
     */
    public EventDTO getEvent(String name) {
        return eventGraph.getEvents().stream()
                .filter(e -> Objects.equals(name, e.getName()))
                .findFirst().orElse(null);
    }

    /**
     * A null id matches an event whose id is null; otherwise null when nothing matches.
     */
    public EventDTO getEventById(UUID id) {
        return eventGraph.getEvents().stream()
                .filter(e -> Objects.equals(id, e.getId()))
                .findFirst().orElse(null);
    }

    /**
     * The part of the graph that concerns the given services: those services, the links that
     * touch them (unless the other end is a service not asked for), the nodes at the other ends
     * and the nodes the services own, and the events those links and HTTP bodies carry. The source
     * graph is left as it is.
     */
    public EventGraphFacade filterByServices(Collection<UUID> serviceIds) {
        // Ids that belong to no node, or to a node that is not a service, are dropped, so a topic
        // id passed in serviceIds selects nothing.
        Set<UUID> services = getNodes().stream()
                .filter(n -> n.getType() == NodeDTO.TypeEnum.SERVICE && serviceIds.contains(n.getId()))
                .map(NodeDTO::getId)
                .collect(Collectors.toSet());
        // Every service that was not selected; links touching any of these are cut below.
        Set<UUID> otherServices = getNodes().stream()
                .filter(n -> n.getType() == NodeDTO.TypeEnum.SERVICE && !services.contains(n.getId()))
                .map(NodeDTO::getId)
                .collect(Collectors.toSet());
        // With selected A, unselected service B and topic T, links A to T and T to A stay, while A
        // to B and B to T are dropped.
        List<LinkDTO> links = getLinks().stream()
                .filter(l -> services.contains(l.getFromId()) || services.contains(l.getToId()))
                .filter(l -> !otherServices.contains(l.getFromId()) && !otherServices.contains(l.getToId()))
                .toList();
        // Seeded with the selected services so that a service with no kept link still stays in the
        // result.
        Set<UUID> nodeIds = new LinkedHashSet<>(services);
        links.forEach(l -> {
            nodeIds.add(l.getFromId());
            nodeIds.add(l.getToId());
        });
        // Nodes keep source order; a non-service node is also kept when its belongsToGraph lists a
        // selected service, even if no kept link reaches it.
        List<NodeDTO> nodes = getNodes().stream()
                .filter(n -> nodeIds.contains(n.getId()) || (n.getType() != NodeDTO.TypeEnum.SERVICE
                        && n.getBelongsToGraph() != null && n.getBelongsToGraph().stream().anyMatch(services::contains)))
                .toList();
        // Events come from the kept links and from the bodies of every kept node; null ids are
        // dropped and duplicates merge in the set.
        Set<UUID> eventIds = Stream.concat(
                links.stream().map(LinkDTO::getEventId),
                nodes.stream().flatMap(EventGraphFacade::bodyEventIds)
        ).filter(Objects::nonNull).collect(Collectors.toSet());
        // Events keep source order; an id with no matching event is left out without error.
        List<EventDTO> events = eventGraph.getEvents().stream()
                .filter(e -> eventIds.contains(e.getId()))
                .toList();
        // The lists are fresh and modifiable, so editing them leaves the source lists alone, but
        // the node, link and event objects inside are the same ones.
        return new EventGraphFacade(new EventGraphDTO()
                .name(eventGraph.getName())
                .tags(new LinkedHashSet<>(eventGraph.getTags()))
                .nodes(new ArrayList<>(nodes))
                .links(new ArrayList<>(links))
                .events(new ArrayList<>(events)));
    }

    /**
     * The ids of the events that the request and response bodies of an HTTP node refer to.
     */
    public static Stream<UUID> bodyEventIds(NodeDTO node) {
        // Yields one id per body that refers to an event, so the same id can appear more than
        // once.
        return bodies(node).map(c -> eventId(c.getBody())).filter(Objects::nonNull);
    }

    /**
     * The request and response contents of an HTTP node.
     */
    public static Stream<HttpContentDTO> bodies(NodeDTO node) {
        // A missing request body, or one without content, gives an empty stream instead of
        // failing.
        Stream<HttpContentDTO> request = node.getHttpRequestBody() == null || node.getHttpRequestBody().getContent() == null
                ? Stream.empty() : node.getHttpRequestBody().getContent().stream();
        // Responses without content are skipped; the contents of the rest are flattened in
        // response order.
        Stream<HttpContentDTO> responses = node.getHttpResponses() == null ? Stream.empty()
                : node.getHttpResponses().stream()
                        .map(HttpResponseDTO::getContent)
                        .filter(Objects::nonNull)
                        .flatMap(List::stream);
        // Request contents come before response contents; null entries inside the lists are
        // removed here.
        return Stream.concat(request, responses).filter(Objects::nonNull);
    }

    /**
     * The event that a JSON or multipart body refers to; null for any other body.
     */
    public static UUID eventId(HttpContentBody body) {
        // A null body or any other body type fails both instanceof tests and gives null; the id of
        // a matching body may itself be null.
        return body instanceof HttpContentBodyEventReference ref ? ref.getEventId()
                : body instanceof HttpContentBodyMultipart multipart ? multipart.getEventId() : null;
    }
}
