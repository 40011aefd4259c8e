/*
 * Bundles everything the documentation export needs into one immutable record: an indexed view of
 * the event graph, OpenAPI specs by name, the service nodes, documentation pages looked up by id
 * and by path, and a page tree. EventGraphProjection reads the graph once in its constructor and
 * builds lookup maps from node id to neighbours, links and events. ServiceNode is built later on
 * top of a projection and uses those maps to split a service's neighbours into HTTP endpoints and
 * other nodes. PageTreeNode builds a name-keyed tree whose children are kept ordered by page order
 * and then by name.
 */
package pro.drarinia.axenapi.web.service.docs.data;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;

import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.HttpContentBody;
import pro.drarinia.axenapi.web.model.HttpContentBodyEventReference;
import pro.drarinia.axenapi.web.model.HttpContentBodyMultipart;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;

public record PreparedDocData(
        PreparedDocData.EventGraphProjection graphProjection,
        Map<String, OpenAPI> openAPISpecs,
        Collection<PreparedDocData.ServiceNode> services,
        Map<UUID, DocumentationPageInfo> docPagesById,
        Map<String, DocumentationPageInfo> docPagesByPath,
        PreparedDocData.PageTreeNode pageTreeNode
) {

    /**
     * Precomputed index over an EventGraphFacade. All maps are filled in the constructor and are
     * not changed afterwards through this class.
     */
    public static class EventGraphProjection {
        private final EventGraphFacade graphFacade;

        private final Map<UUID, NodeDTO> nodesById;
        private final Map<UUID, Set<NodeDTO>> nodesByNodeId;
        private final Map<UUID, Set<LinkDTO>> linksByNodeId;
        private final Map<UUID, EventDTO> eventsById;
        private final Map<UUID, Set<EventDTO>> eventsByNodeId;

        public EventGraphProjection(EventGraphFacade graphFacade) {
            this.graphFacade = graphFacade;

            // toUnmodifiableMap with no merge function throws IllegalStateException on a repeated
            // node id, whereas repeated event ids below keep the later event.
            nodesById = graphFacade.getNodes().stream()
                    .collect(Collectors.toUnmodifiableMap(
                            NodeDTO::getId,
                            Function.identity()
                    ));

            eventsById = graphFacade.eventGraph().getEvents().stream()
                    .collect(Collectors.toUnmodifiableMap(
                            EventDTO::getId,
                            Function.identity(),
                            (o, n) -> n
                    ));

            // These three maps start empty and are filled link by link. The two fill methods
            // depend on nodesById and eventsById, which is why those are built first.
            nodesByNodeId = new HashMap<>();
            linksByNodeId = new HashMap<>();
            eventsByNodeId = new HashMap<>();

            this.graphFacade.eventGraph().getLinks()
                    .forEach(link -> {
                        fillNodesByNodeId(link, nodesById, nodesByNodeId);
                        fillAdditionParams(link, nodesById, eventsById, linksByNodeId, eventsByNodeId);
                    });
        }

        /**
         * For each non-null end of the link, adds the link to that end's link set and adds events
         * to that end's event set. Both ends receive the same events.
         */
        private void fillAdditionParams(LinkDTO link,
                                        Map<UUID, NodeDTO> nodesById,
                                        Map<UUID, EventDTO> eventsById,
                                        Map<UUID, Set<LinkDTO>> linksByNodeId,
                                        Map<UUID, Set<EventDTO>> eventsByNodeId) {
            Stream.of(link.getFromId(), link.getToId())
                    .filter(Objects::nonNull)
                    .forEach(id -> {
                        linksByNodeId.compute(id, (k, v) -> {
                            if (v == null)
                                v = new HashSet<>();
                            v.add(link);
                            return v;
                        });

                        // When the link starts at an HTTP node, events come from the event ids in
                        // that node's request and response bodies, and the link's own eventId is
                        // ignored. Otherwise the link's eventId must resolve to a known event. For
                        // example, a link from HTTP node A to service S gives both A and S the
                        // events referenced by A's bodies.
                        eventsByNodeId.compute(id, (k, v) -> {
                            if (v == null)
                                v = new HashSet<>();
                            var node = link.getFromId() == null ? null : nodesById.get(link.getFromId());
                            if (node != null && NodeDTO.TypeEnum.HTTP.equals(node.getType())) {
                                var reqContentList = node.getHttpRequestBody() == null ? Collections.<HttpContentDTO>emptyList() :
                                        CollectionUtils.emptyIfNull(node.getHttpRequestBody().getContent());
                                var respContentList = org.springframework.util.CollectionUtils.isEmpty(node.getHttpResponses()) ? Collections.<HttpContentDTO>emptyList() :
                                        CollectionUtils.emptyIfNull(node.getHttpResponses().stream()
                                                .flatMap(r -> r.getContent().stream()).toList());
                                Stream.concat(reqContentList.stream(), respContentList.stream())
                                        .filter(c -> c.getBody() != null)
                                        .map(c -> {
                                            HttpContentBody refBody = c.getBody();
                                            // Both event-reference bodies and multipart bodies can
                                            // carry an eventId. Unknown ids resolve to null and
                                            // are dropped by the filter that follows.
                                            if (refBody instanceof HttpContentBodyEventReference ref && ref.getEventId() != null)
                                                return eventsById.get(ref.getEventId());
                                            HttpContentBody multipartBody = c.getBody();
                                            if (multipartBody instanceof HttpContentBodyMultipart multipart && multipart.getEventId() != null)
                                                return eventsById.get(multipart.getEventId());
                                            return null;
                                        })
                                        .filter(Objects::nonNull)
                                        .forEach(v::add);
                            } else {
                                var env = eventsById.get(link.getEventId());
                                // A non-HTTP link whose event id is not in the graph stops
                                // construction.
                                if (env == null)
                                    throw new IllegalStateException();
                                v.add(env);
                            }
                            return v;
                        });
                    });
        }

        /**
         * Records neighbours in both directions: a link A→B adds B to A's set and A to B's set. An
         * end whose id is present always gets an entry, even an empty set when the other end is
         * null or unknown.
         */
        private void fillNodesByNodeId(LinkDTO link, Map<UUID, NodeDTO> nodesById, Map<UUID, Set<NodeDTO>> nodesByNodeId) {
            if (link.getFromId() != null) {
                nodesByNodeId.compute(link.getFromId(), (k, v) -> {
                    if (v == null)
                        v = new HashSet<>();
                    if (link.getToId() != null) {
                        var node = nodesById.get(link.getToId());
                        if (node != null)
                            v.add(node);
                    }
                    return v;
                });
            }
            if (link.getToId() != null) {
                nodesByNodeId.compute(link.getToId(), (k, v) -> {
                    if (v == null)
                        v = new HashSet<>();
                    if (link.getFromId() != null) {
                        var node = nodesById.get(link.getFromId());
                        if (node != null)
                            v.add(node);
                    }
                    return v;
                });
            }
        }

        public NodeDTO getNode(UUID nodeId) {
            return nodesById.get(nodeId);
        }

        /**
         * Unknown node ids give an empty collection instead of null. getEvents below behaves the
         * same way.
         */
        public Collection<LinkDTO> getLinks(UUID nodeId) {
            return CollectionUtils.emptyIfNull(linksByNodeId.get(nodeId));
        }

        public EventDTO getEvent(UUID eventId) {
            return eventsById.get(eventId);
        }

        public Collection<EventDTO> getEvents(UUID nodeId) {
            return CollectionUtils.emptyIfNull(eventsByNodeId.get(nodeId));
        }

        public EventGraphFacade getGraphFacade() {
            return graphFacade;
        }
    }

    /**
     * One service node together with its directly linked nodes, split by node type.
     */
    public static class ServiceNode {
        @Getter
        private final NodeDTO serviceNode;
        private final EventGraphProjection graphProjection;

        @Getter
        private final Collection<NodeDTO> endpoints;
        @Getter
        private final Collection<NodeDTO> topics;

        /**
         * Throws IllegalStateException if the id is not in the projection, and
         * IllegalArgumentException if the node is not of type SERVICE.
         */
        public ServiceNode(UUID serviceId, EventGraphProjection graphProjection) {
            this.serviceNode = graphProjection.getNode(serviceId);
            if (this.serviceNode == null)
                throw new IllegalStateException();
            if (!NodeDTO.TypeEnum.SERVICE.equals(serviceNode.getType()))
                throw new IllegalArgumentException();
            this.graphProjection = graphProjection;

            Set<NodeDTO> endpoints = new HashSet<>();
            Set<NodeDTO> topics = new HashSet<>();

            graphProjection.getLinks(this.serviceNode.getId())
                    .forEach(l -> {
                        // Takes the opposite end of each link: the source when the service is the
                        // target, otherwise the target.
                        UUID nodeId = Objects.equals(serviceNode.getId(), l.getToId()) ? l.getFromId() : l.getToId();
                        var node = graphProjection.getNode(nodeId);
                        if (node == null)
                            throw new IllegalStateException();
                        // Only HTTP nodes count as endpoints; every other type, whatever it is,
                        // goes to topics.
                        if (NodeDTO.TypeEnum.HTTP.equals(node.getType()))
                            endpoints.add(node);
                        else
                            topics.add(node);
                    });

            // Produces unmodifiable lists whose order follows HashSet iteration, so that order is
            // not defined.
            this.endpoints = List.copyOf(endpoints);
            this.topics = List.copyOf(topics);
        }

    }

    /**
     * Node of the documentation page tree; data can be null for intermediate path segments.
     */
    public static class PageTreeNode {
        @Getter
        private final String name;
        @Getter
        private final PageTreeNode parent;
        @Getter
        private final DocumentationPageInfo data;
        /**
         * The TreeMap uses its comparator rather than equals for lookup, so children are kept
         * sorted by page order, with data-less nodes last at Integer.MAX_VALUE, and then by name.
         */
        private final Map<PageTreeNode, PageTreeNode> children = new TreeMap<>(
                Comparator.comparingInt(PageTreeNode::orderValue)
                        .thenComparing(n -> n.name)
        );

        public PageTreeNode(String name, DocumentationPageInfo data, PageTreeNode parent) {
            this.name = name;
            this.data = data;
            this.parent = parent;
        }

        public PageTreeNode(String name, DocumentationPageInfo data) {
            this(name, data, null);
        }

        /**
         * Builds a candidate node and returns the existing child when the comparator matches it,
         * which requires both the same order value and the same name. In that case the new data is
         * discarded. Otherwise the candidate is stored and returned.
         */
        public PageTreeNode getOrCreateChild(String childName, DocumentationPageInfo data) {
            PageTreeNode created = new PageTreeNode(childName, data, this);
            PageTreeNode child = getChild(created);
            if (child != null)
                return child;
            children.put(created, created);
            return created;
        }

        public PageTreeNode getChild(PageTreeNode treeNode) {
            return children.get(treeNode);
        }

        /**
         * Returns the live key view in sorted order, not a copy.
         */
        public Collection<PageTreeNode> getChildren() {
            return children.keySet();
        }

        private int orderValue() {
            return data != null ? data.getOrder() : Integer.MAX_VALUE;
        }

        /**
         * Equality and hashCode use only the name; parent and data are ignored.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PageTreeNode that = (PageTreeNode) o;
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }
    }

}
