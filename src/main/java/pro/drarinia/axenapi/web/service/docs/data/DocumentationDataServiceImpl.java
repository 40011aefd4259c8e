/*
 * Builds PreparedDocData in two modes. prepare optionally narrows an event graph to given
 * services, generates OpenAPI specs from it, and collects the documentation links of each service
 * node and of its events, endpoints and topics, expanding every linked page into its subtree
 * through DocumentationProvider. prepareBySections skips the graph, walks all documentation from
 * the root level and keeps only pages under the requested sections. Both key pages by UUID and by
 * a normalized slash path, then fold the path map into a PageTreeNode tree.
 */
package pro.drarinia.axenapi.web.service.docs.data;

import static org.apache.commons.collections4.CollectionUtils.emptyIfNull;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.oas.models.OpenAPI;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.DocumentationProvider;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.util.openapi.generator.OpenApiGeneratorFacade;

@Service
@Slf4j
@RequiredArgsConstructor
class DocumentationDataServiceImpl implements DocumentationDataService {

    /**
     * Suffix of page content files; the path helpers drop segments ending with it.
     */
    private static final String MD_EXTENSION = ".md";

    private final DocumentationProvider documentationProvider;
    private final MessageHelper messageHelper;
    private final OpenApiGeneratorFacade openApiGeneratorFacade;

    @Override
    public PreparedDocData prepare(EventGraphFacade eventGraph, Collection<UUID> serviceIds) {
        // A null or empty id collection keeps the whole graph for the projection, specs and
        // services below.
        if (!CollectionUtils.isEmpty(serviceIds))
            eventGraph = eventGraph.filterByServices(serviceIds);

        var graphProj = new PreparedDocData.EventGraphProjection(eventGraph);
        var spec = specPrepare(eventGraph);

        List<PreparedDocData.ServiceNode> services = eventGraph.getNodes().stream()
                                                               .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()))
                                                               .map(n -> new PreparedDocData.ServiceNode(n.getId(), graphProj))
                                                               .toList();


        // Links come from the service node and its events, endpoints and topics; each path is
        // expanded to its page subtree and all subtrees are merged by page id, the later entry
        // winning when two services link the same page.
        var docsById = services.stream().flatMap(
                s -> Stream.concat(
                        Stream.concat(
                            emptyIfNull(s.getServiceNode().getDocumentationFileLinks()).stream(),
                            graphProj.getEvents(s.getServiceNode().getId()).stream().flatMap(e -> e.getDocumentationFileLinks().stream())
                        ),
                        Stream.concat(
                                s.getEndpoints().stream().flatMap(n -> emptyIfNull(n.getDocumentationFileLinks()).stream()),
                                s.getTopics().stream().flatMap(n ->  emptyIfNull(n.getDocumentationFileLinks()).stream())
                          )
                        )
        )
        .map(path -> {
            // Wrapped because a stream lambda cannot throw the checked IOException.
            try {
                return buildDocsPathTree(path);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        })
        .flatMap(map -> map.entrySet().stream())
        .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, Map.Entry::getValue, (o, n) -> n));

        // Keys are normalized paths with a leading slash, e.g. guides/setup/index.md becomes
        // /guides/setup; pages colliding on a key keep the first one met.
        var pageMapping = docsById.values().stream()
                .collect(Collectors.toMap(p -> "/" + normalizePagePathForTree(p.getPagePath()), Function.identity(), (o, n) -> o));

        var pathTree = buildPageTree(pageMapping);
        return new PreparedDocData(graphProj, spec, services, docsById, pageMapping, pathTree);
    }

    @Override
    public PreparedDocData prepareBySections(Collection<String> sections) {
        // Section mode uses no graph, so an empty one with empty collections backs the projection,
        // leaving no services and no specs.
        var emptyDto = new EventGraphDTO();
        emptyDto.setNodes(List.of());
        emptyDto.setLinks(List.of());
        emptyDto.setEvents(List.of());
        emptyDto.setTags(new HashSet<>());
        var emptyGraph = new EventGraphFacade(emptyDto);
        var graphProj = new PreparedDocData.EventGraphProjection(emptyGraph);

        var fullMapping = buildFullPageMapping();
        // Null and empty both select the whole documentation.
        List<String> selectedSections = sections == null ? List.of() : List.copyOf(sections);
        Map<String, DocumentationPageInfo> slicedMapping;
        if (selectedSections.isEmpty()) {
            slicedMapping = fullMapping;
        } else {
            // Keeps a page when its tree path lies in any requested section.
            slicedMapping = fullMapping.entrySet().stream()
                    .filter(e -> selectedSections.stream().anyMatch(sec -> isInSection(e.getKey(), sec)))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (o, n) -> n, LinkedHashMap::new));
        }

        // Ids are rebuilt from the sliced pages so both maps cover the same set.
        var docsById = slicedMapping.values().stream()
                .collect(Collectors.toMap(DocumentationPageInfo::getId, Function.identity(), (o, n) -> n));
        var pathTree = buildPageTree(slicedMapping);
        return new PreparedDocData(graphProj, Map.of(), List.of(), Map.copyOf(docsById), Map.copyOf(slicedMapping), pathTree);
    }

    /**
     * Expands every top-level page listed at the root level, the empty path, then keys pages by
     * tree path as prepare does.
     */
    private Map<String, DocumentationPageInfo> buildFullPageMapping() {
        Map<UUID, DocumentationPageInfo> allDocs = new HashMap<>();
        try {
            var rootLevel = documentationProvider.getLevel("");
            for (var rootChild : rootLevel.getPages()) {
                allDocs.putAll(buildDocsPathTree(rootChild.getPagePath()));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return allDocs.values().stream()
                .collect(Collectors.toMap(p -> "/" + normalizePagePathForTree(p.getPagePath()), Function.identity(), (o, n) -> o));
    }

    /**
     * Matches on whole segments: section guides matches /guides and /guides/setup but not
     * /guidelines. A section that normalizes to empty, such as intro.md, matches every page.
     */
    private boolean isInSection(String treePath, String section) {
        if (section == null || treePath == null) return false;
        String s = normalizePagePathForTree(section);
        if (s.isEmpty()) return true;
        return treePath.equals("/" + s) || treePath.startsWith("/" + s + "/");
    }

    private Map<String, OpenAPI> specPrepare(EventGraphFacade eventGraph) {
        try {
            return openApiGeneratorFacade.getOpenAPISpecifications(eventGraph);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the page at path and, when it has children, lists the level at toPath(path) and expands
     * each child the same way. A PageNotFoundException is only logged, so the result keeps what
     * was gathered before the miss.
     */
    private Map<UUID, DocumentationPageInfo> buildDocsPathTree(String path) throws IOException {
        Map<UUID, DocumentationPageInfo> result = new HashMap<>();
        try {
            var page = documentationProvider.getPageInfoByContentPath(path);
            result.put(page.getId(), page);
            if (page.getHasChildren()) {
                var level = documentationProvider.getLevel(toPath(path));
                for (DocumentationPageInfo p : level.getPages()) {
                    result.putAll(buildDocsPathTree(p.getPagePath()));
                }
            }
        } catch (PageNotFoundException pnf) {
            log.warn("Не найдена страница документации: {}", messageHelper.getMessage(pnf));
        }
        return result;
    }
    /**
     * For key /a/b/c it descends through prefixes /a, /a/b and /a/b/c, attaching the page stored
     * at each prefix, or null where none exists.
     */
    private PreparedDocData.PageTreeNode buildPageTree(Map<String, DocumentationPageInfo> pageMapping) {
        if (CollectionUtils.isEmpty(pageMapping)) {
            // With no pages the root is a bare node titled by the base directory name.
            return new PreparedDocData.PageTreeNode(getRootPathName(), null);
        }
        var rootData = pageMapping.get("/");
        var root = rootData == null
                ? new PreparedDocData.PageTreeNode(getRootPathName(), null)
                : new PreparedDocData.PageTreeNode(rootData.getTitle(), rootData);

        pageMapping.entrySet().stream()
                          .filter(e -> !Objects.equals("/", e.getKey()))
                          .forEach(e -> {
                                var segments = e.getKey().split("/");
                                var curr = root;
                                StringBuilder builder = new StringBuilder();
                                for ( String segment : segments ) {
                                    // Skips the empty segment produced by the leading slash.
                                    if (segment.isBlank()) continue;
                                    builder.append("/").append(segment);
                                    var data = pageMapping.get(builder.toString());
                                    curr = curr.getOrCreateChild(segment, data);
                                }
                          });
        
        return root;
    }


    /**
     * Backslashes become slashes, leading slashes go, a last segment ending .md is dropped and
     * blank segments are removed: \guides\setup\index.md gives guides/setup, and a lone readme.md
     * gives the empty string, later keyed as /.
     */
    private String normalizePagePathForTree(String pagePath) {
        if (pagePath == null) return null;
        String p = pagePath.replace("\\", "/").replaceAll("^/+", "");
        if (p.endsWith(MD_EXTENSION)) {
            int lastSlash = p.lastIndexOf('/');
            p = lastSlash >= 0 ? p.substring(0, lastSlash) : "";
        }
        return Arrays.stream(p.split("/"))
                .map(String::trim)
                .filter(seg -> !seg.isBlank())
                .collect(Collectors.joining("/"));
    }

    /**
     * Drops blank segments and any segment ending .md, so guides/setup/index.md becomes
     * guides/setup, the level holding that page's children.
     */
    private String toPath(String path) {
        if (path == null) return null;
        return Arrays.stream(path.split("/")).filter(s -> !StringUtils.isBlank(s))
                .filter(s -> !s.endsWith(MD_EXTENSION))
                .collect(Collectors.joining("/"));
    }

    /**
     * Root title is the last name in the documentation base directory path.
     */
    private String getRootPathName() {
        return documentationProvider.getBaseDir().getFileName().toString();
    }

}
