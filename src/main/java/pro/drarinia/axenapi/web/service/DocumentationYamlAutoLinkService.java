/*
 * Ties SERVICE nodes in the stored graph to the documentation pages that hold their specs. For
 * each listed YAML file it reads info.title and finds the owning page by walking the _index.json
 * tree along the file's directories. It then adds that page to every SERVICE node of that name and
 * records the reverse link through DocPageIndexService. The graph is saved back once, and only
 * when a node gained something; every failure is logged, not thrown.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.util.EventGraphStorage;

/**
 * Links the OpenAPI specs found in the documentation to their pages: the SERVICE node named by a
 * spec's {@code info.title} gets the page that holds the spec (the nearest directory page above
 * it) in its {@code relatedPages} and {@code documentationFileLinks}, and the page gets the
 * service as a linked object.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentationYamlAutoLinkService {

    private final EventGraphStorage eventGraphStorage;
    private final DocPageIndexService docPageIndexService;
    private final ObjectMapper jsonMapper = new ObjectMapper();
    private final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    /**
     * Works on the graph in the storage, as the import of the same specs left it.
     *
     * @param yamlSpecs repository-relative paths of the discovered YAML files; a file that is no
     *                  spec, names no service of the graph or lies under no page is skipped
     */
    public void autoLinkDiscoveredYamlSpecs(Path repositoryBaseDir, List<String> yamlSpecs) {
        // With no stored graph there is nothing to link, so the index is not even read.
        if (eventGraphStorage.isEmpty()) {
            return;
        }
        Path base = repositoryBaseDir.toAbsolutePath().normalize();
        EventGraphDTO graph = eventGraphStorage.getGraph();
        JsonNode rootIndex;
        try {
            // The index sits at the repository root; if it cannot be read, no spec is linked.
            rootIndex = jsonMapper.readTree(base.resolve("_index.json").toFile());
        } catch (IOException e) {
            log.warn("Автосвязывание YAML пропущено: {}", e.getMessage());
            return;
        }
        boolean changed = false;
        for (String spec : yamlSpecs) {
            try {
                // A missing title reads as an empty string, so a YAML file without info.title is
                // skipped just like one without a page.
                String title = yamlMapper.readTree(base.resolve(spec).toFile()).path("info").path("title").asText("");
                String[] page = owningPage(rootIndex, spec);
                if (title.isBlank() || page == null) {
                    continue;
                }
                // A page id that is not a UUID throws here and skips only this spec, through the
                // catch below.
                UUID pageUuid = UUID.fromString(page[0]);
                for (NodeDTO node : graph.getNodes()) {
                    // Every SERVICE node with exactly this name is linked, not just the first.
                    if (node.getType() != NodeDTO.TypeEnum.SERVICE || !title.equals(node.getName())) {
                        continue;
                    }
                    // These checks keep repeat runs from adding the same page or path twice; only
                    // real additions set changed.
                    if (node.getRelatedPages() == null || !node.getRelatedPages().contains(pageUuid)) {
                        node.addRelatedPagesItem(pageUuid);
                        changed = true;
                    }
                    if (node.getDocumentationFileLinks() == null || !node.getDocumentationFileLinks().contains(page[1])) {
                        node.addDocumentationFileLinksItem(page[1]);
                        changed = true;
                    }
                    // Called for every matching node, even when the graph itself gained nothing.
                    docPageIndexService.upsertGraphLink(pageUuid, node.getId(), "SERVICE");
                    log.info("Спецификация {} связана со страницей {} (сервис {})", spec, page[1], title);
                }
            } catch (Exception e) {
                log.warn("Не удалось связать спецификацию {}: {}", spec, e.getMessage());
            }
        }
        if (changed) {
            try {
                eventGraphStorage.save(graph);
            } catch (RuntimeException e) {
                log.warn("Не удалось сохранить граф после автосвязывания: {}", e.getMessage());
            }
        }
    }

    /**
     * The id and Markdown path of the deepest directory page on the spec's path, found through the
     * dir_name nodes of the index; null when there is none.
     */
    private static String[] owningPage(JsonNode rootIndex, String spec) {
        String[] segments = spec.replace('\\', '/').split("/");
        JsonNode node = rootIndex;
        String dir = "";
        String[] page = null;
        // The last segment is the file name, so only directories are walked.
        for (int i = 0; i < segments.length - 1; i++) {
            JsonNode next = null;
            for (JsonNode child : node.path("child_pages")) {
                // A child without dir_name reads as null and never matches.
                if (segments[i].equals(child.path("dir_name").asText(null))) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                // The walk stops at the first directory with no matching child page.
                break;
            }
            node = next;
            dir = dir.isEmpty() ? segments[i] : dir + "/" + segments[i];
            // Only index nodes with an id are pages, and a deeper one replaces a shallower one.
            // For api/orders/openapi.yaml, where api has id A and no file_content and orders has
            // no id, the result is [A, api/api.md].
            if (node.hasNonNull("id")) {
                page = new String[] {node.get("id").asText(),
                        dir + "/" + node.path("file_content").asText(segments[i] + ".md")};
            }
        }
        return page;
    }
}
