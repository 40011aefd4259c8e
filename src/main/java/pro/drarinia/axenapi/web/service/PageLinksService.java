/*
 * Reads tags and page-to-object links from JSON files in the documentation repository and writes
 * link changes back. All reads go through read, which parses a file and caches the tree by path
 * until the file's modification time or size differs; write and the working-tree event drop cached
 * entries. Linked ids get their types from the graph file in the repository merged with the
 * in-memory graph from EventGraphStorage. addLink and reconcileWithExistingPageIds are
 * synchronized so their read-modify-write cycles do not interleave, while lookups run unlocked
 * against the concurrent cache.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.util.EventGraphStorage;

/**
 * Tags and event-graph links of documentation pages. Tags are the {@code tags} of the page's node
 * in {@code _index.json}; links are {@code _page_links.json} at the repository root, an object
 * {@code {"<pageId>": ["<objectId>", ...]}}. Parsed files are kept until they change on disk or
 * the working tree changes.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PageLinksService {

    private static final String INDEX_FILE = "_index.json";
    private static final String PAGE_LINKS_FILE = "_page_links.json";

    private final LocalGitRepositoryService localGitRepositoryService;
    private final EventGraphStorage eventGraphStorage;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * This is a concurrent map because reads run outside the synchronized methods; two reads that
     * miss at the same time just parse the same file twice.
     */
    private final Map<Path, CachedJson> cache = new ConcurrentHashMap<>();

    public List<String> getTags(String pageUuid) {
        List<String> tags = new ArrayList<>();
        // A missing or unreadable index reads as an empty object, so the page is not found and the
        // list stays empty.
        JsonNode node = findPageNode(read(INDEX_FILE), pageUuid);
        if (node != null && node.path("tags").isArray()) {
            node.get("tags").forEach(tag -> {
                if (tag.isTextual()) {
                    tags.add(tag.asText());
                }
            });
        }
        return tags;
    }

    /**
     * The page's linked objects with their type taken from the event graph; ids that the graph
     * does not hold are left out.
     */
    public List<LinkEntry> getLinkedObjects(String pageUuid) {
        // path yields a missing node for an unknown page, which fails isArray and returns an
        // empty, unmodifiable list.
        JsonNode ids = read(PAGE_LINKS_FILE).path(pageUuid);
        if (!ids.isArray() || ids.isEmpty()) {
            return List.of();
        }
        // The type map is built once per call, so every id is matched against the same merged
        // view.
        Map<String, String> types = objectTypes();
        List<LinkEntry> entries = new ArrayList<>();
        for (JsonNode id : ids) {
            String type = types.get(id.asText());
            if (type != null) {
                entries.add(new LinkEntry(id.asText(), type));
            } else {
                log.debug("Объект {} страницы {} не найден в графе", id.asText(), pageUuid);
            }
        }
        return entries;
    }

    /**
     * Adds an object to the page's links in {@code _page_links.json}, creating the file.
     */
    public synchronized void addLink(String pageUuid, String objectUuid) throws IOException {
        Path file = resolve(PAGE_LINKS_FILE);
        if (file == null) {
            return;
        }
        // Read past the cache so that a malformed file fails here instead of being overwritten.
        JsonNode stored = Files.isRegularFile(file) ? objectMapper.readTree(file.toFile()) : null;
        // A root that is not an object is replaced by a fresh object, and its content is dropped.
        ObjectNode links = stored instanceof ObjectNode node ? node : objectMapper.createObjectNode();
        // A page entry that is missing or is not an array is replaced with a new empty array.
        ArrayNode ids = links.path(pageUuid).isArray() ? (ArrayNode) links.get(pageUuid) : links.putArray(pageUuid);
        for (JsonNode id : ids) {
            // Ids are compared as text, so adding a link that already exists returns without
            // writing the file.
            if (id.asText().equals(objectUuid)) {
                return;
            }
        }
        ids.add(objectUuid);
        write(file, links);
    }

    /**
     * Drops the links of pages that no longer exist.
     */
    public synchronized void reconcileWithExistingPageIds(Set<String> existingPageIds) {
        Path file = resolve(PAGE_LINKS_FILE);
        // An unreadable file reads as an empty object, which has no pages to remove, so the file
        // is left as it is.
        if (file == null || !Files.isRegularFile(file) || !(read(PAGE_LINKS_FILE) instanceof ObjectNode node)) {
            return;
        }
        // The cached tree is shared with other readers, so it is copied before any fields are
        // removed.
        ObjectNode links = node.deepCopy();
        List<String> removed = new ArrayList<>();
        links.fieldNames().forEachRemaining(pageId -> {
            // A null set counts as no existing pages, so every entry is removed.
            if (existingPageIds == null || !existingPageIds.contains(pageId)) {
                removed.add(pageId);
            }
        });
        if (removed.isEmpty()) {
            return;
        }
        // Names are collected first and removed afterwards, so the field iterator is never changed
        // while it runs.
        links.remove(removed);
        try {
            write(file, links);
            log.info("Удалены связи {} несуществующих страниц из {}", removed.size(), PAGE_LINKS_FILE);
        } catch (IOException e) {
            log.warn("Не удалось обновить {}: {}", PAGE_LINKS_FILE, e.getMessage());
        }
    }

    /**
     * A checkout or pull replaces the files: nothing read before stays.
     */
    @EventListener
    public void onWorkingTreeChanged(DocumentationWorkingTreeChangedEvent event) {
        log.debug("Рабочее дерево документации изменено ({}), кэш связей сброшен", event.changeType());
        // Clearing everything, rather than relying on time and size, also catches a replaced file
        // whose time and size match the cached entry.
        cache.clear();
    }

    /** Id to type (SERVICE, TOPIC, HTTP, EVENT) of every object of the event graph. */
    private Map<String, String> objectTypes() {
        Map<String, String> types = new HashMap<>();
        JsonNode file = read(EventGraphService.GRAPH_FILE);
        file.path("nodes").forEach(n -> {
            if (n.path("type").isTextual()) {
                types.put(n.path("id").asText(), n.get("type").asText());
            }
        });
        file.path("events").forEach(e -> types.put(e.path("id").asText(), "EVENT"));
        // The in-memory graph is applied after the file, so its type wins for an id that appears
        // in both.
        if (!eventGraphStorage.isEmpty()) {
            EventGraphDTO graph = eventGraphStorage.getGraph();
            for (NodeDTO n : graph.getNodes() != null ? graph.getNodes() : List.<NodeDTO>of()) {
                if (n.getId() != null && n.getType() != null) {
                    types.put(n.getId().toString(), n.getType().getValue());
                }
            }
            for (EventDTO e : graph.getEvents() != null ? graph.getEvents() : List.<EventDTO>of()) {
                if (e.getId() != null) {
                    types.put(e.getId().toString(), "EVENT");
                }
            }
        }
        return types;
    }

    private static JsonNode findPageNode(JsonNode node, String pageUuid) {
        // Searches child_pages depth-first in document order and returns the first match. The node
        // passed in is never matched itself, only its descendants.
        for (JsonNode child : node.path("child_pages")) {
            // asText(null) gives null for a child without an id, and null never equals a page id.
            if (pageUuid.equals(child.path("id").asText(null))) {
                return child;
            }
            JsonNode found = findPageNode(child, pageUuid);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Path resolve(String name) {
        String root = localGitRepositoryService.getRepositoryLocalPath();
        // Null means no repository is configured, and callers treat that as nothing to read or
        // write.
        return root == null || root.isBlank() ? null : Path.of(root).toAbsolutePath().normalize().resolve(name);
    }

    /** The parsed file, or an empty object when it is missing or unreadable. */
    private JsonNode read(String name) {
        Path file = resolve(name);
        if (file == null || !Files.isRegularFile(file)) {
            return objectMapper.createObjectNode();
        }
        try {
            BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
            CachedJson cached = cache.get(file);
            // Both time and size must match, so a change in size catches an edit made within the
            // file system's time resolution.
            if (cached != null && cached.modified().equals(attrs.lastModifiedTime()) && cached.size() == attrs.size()) {
                return cached.json();
            }
            // Parse errors are IOExceptions too, so a malformed file also ends in the empty object
            // below. It is not cached, so the next call tries again.
            JsonNode json = objectMapper.readTree(file.toFile());
            cache.put(file, new CachedJson(attrs.lastModifiedTime(), attrs.size(), json));
            return json;
        } catch (IOException e) {
            log.warn("Не удалось прочитать {}: {}", file, e.getMessage());
            return objectMapper.createObjectNode();
        }
    }

    private void write(Path file, ObjectNode json) throws IOException {
        objectMapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), json);
        // Dropping the entry makes the next read parse the new content even if the file's time and
        // size equal the cached ones.
        cache.remove(file);
    }

    public record LinkEntry(String objectId, String objectType) {
    }

    /**
     * Published after a clone at start, a checkout or a pull changed the documentation working tree.
     */
    public record DocumentationWorkingTreeChangedEvent(String changeType) {
    }

    private record CachedJson(FileTime modified, long size, JsonNode json) {
    }
}
