/*
 * Builds a flat map from page id to IndexPageSnapshot by walking the page tree in a directory's
 * _index.json, and compares two such maps to count added, removed and changed pages. readSnapshot
 * parses the file and hands the root to collectSnapshot, which recurses through child_pages
 * arrays; diff works on any two maps. A null directory, a missing file or an unreadable file all
 * give an empty map.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class IndexPageSnapshotService {

    private final ObjectMapper objectMapper = new ObjectMapper();

    public Map<String, IndexPageSnapshot> readSnapshot(Path baseDir) {
        if (baseDir == null) {
            return Collections.emptyMap();
        }
        Path indexFile = baseDir.resolve("_index.json");
        // Diffing an earlier snapshot against this empty map counts every earlier page as removed.
        if (!Files.exists(indexFile)) {
            return Collections.emptyMap();
        }
        try (InputStream is = Files.newInputStream(indexFile)) {
            JsonNode root = objectMapper.readTree(is);
            Map<String, IndexPageSnapshot> snapshot = new HashMap<>();
            collectSnapshot(root, snapshot);
            return snapshot;
        } catch (IOException e) {
            log.warn("Не удалось прочитать {} для построения снапшота: {}", "_index.json", e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Null maps count as empty. Example: before {a, b}, after {b with a new title, c} gives added
     * 1 (c), removed 1 (a), updated 1 (b), since snapshots compare all four fields.
     */
    public IndexSnapshotDelta diff(Map<String, IndexPageSnapshot> before, Map<String, IndexPageSnapshot> after) {
        Map<String, IndexPageSnapshot> previous = before != null ? before : Map.of();
        Map<String, IndexPageSnapshot> next = after != null ? after : Map.of();
        int added = 0;
        int removed = 0;
        int updated = 0;
        for (Map.Entry<String, IndexPageSnapshot> entry : next.entrySet()) {
            IndexPageSnapshot prev = previous.get(entry.getKey());
            if (prev == null) {
                added++;
            } else if (!prev.equals(entry.getValue())) {
                updated++;
            }
        }
        for (String id : previous.keySet()) {
            if (!next.containsKey(id)) {
                removed++;
            }
        }
        return new IndexSnapshotDelta(added, removed, updated);
    }

    /**
     * Only object nodes count; a node without a textual id is not recorded but its child_pages are
     * still walked, and a repeated id keeps the last node visited.
     */
    private void collectSnapshot(JsonNode node, Map<String, IndexPageSnapshot> snapshot) {
        if (node == null || !node.isObject()) {
            return;
        }
        if (node.has("id") && node.get("id").isTextual()) {
            String id = node.get("id").asText();
            String dirName = node.has("dir_name") && node.get("dir_name").isTextual()
                    ? node.get("dir_name").asText()
                    : null;
            String fileContent = node.has("file_content") && node.get("file_content").isTextual()
                    ? node.get("file_content").asText()
                    : null;
            String title = node.has("title") && node.get("title").isTextual() ? node.get("title").asText() : null;
            // Only a JSON boolean true counts; a string "true" or a missing field gives false.
            boolean hasChildren = node.has("has_children") && node.get("has_children").isBoolean()
                    && node.get("has_children").asBoolean();
            snapshot.put(id, new IndexPageSnapshot(dirName, fileContent, title, hasChildren));
        }
        if (node.has("child_pages") && node.get("child_pages").isArray()) {
            for (JsonNode child : node.get("child_pages")) {
                collectSnapshot(child, snapshot);
            }
        }
    }
}
