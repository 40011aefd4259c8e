package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.NoArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Keeps the whole page tree in a single "_index.json" at baseDir; each page node is found by
 * walking child_pages by "dir_name", one entry per path segment.
 */
@Service
@NoArgsConstructor
public class IndexJsonService {

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Volatile so that a value set by setBaseDir is seen by all threads; the read/write lock then
     * serialises the read-modify-write cycles on the index file.
     */
    private volatile Path baseDir;
    private final ReadWriteLock baseDirLock = new ReentrantReadWriteLock();

    /**
     * Sets the base directory path.
     *
     * @param baseDir the base directory path (will be normalized to absolute path)
     * @throws IllegalArgumentException if baseDir is null
     */
    public void setBaseDir(Path baseDir) {
        if (baseDir == null) {
            throw new IllegalArgumentException("baseDir cannot be null");
        }
        this.baseDir = baseDir.toAbsolutePath().normalize();
    }

    /**
     * Gets the base directory path.
     *
     * @return the base directory path, or null if not set
     */
    public Path getBaseDir() {
        return baseDir;
    }

    /**
     * Builds a detached node only; nothing is persisted until write is called.
     */
    public ObjectNode newIndex(String id, String title) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("id", id);
        node.put("title", title);
        node.set("tags", objectMapper.createArrayNode());
        node.set("child_pages", objectMapper.createArrayNode());
        return node;
    }

    /**
     * Checks if an index exists for the given directory. Thread-safe.
     *
     * @param dir the directory to check
     * @return true if index exists, false otherwise
     */
    public boolean exists(Path dir) {
        baseDirLock.readLock().lock();
        try {
            ensureBaseDirSet();
            String rel = getRelativePath(baseDir, dir);
            ObjectNode root = readRootIndex(baseDir);
            return findNodeByPath(root, rel) != null;
        } catch (IOException e) {
            // An unreadable or malformed index is reported as absent rather than thrown.
            return false;
        } finally {
            baseDirLock.readLock().unlock();
        }
    }

    /**
     * Reads the index node for the given directory. Thread-safe.
     *
     * @param dir the directory to read index for
     * @return the index node
     * @throws IOException if node not found or the root index cannot be read
     */
    public ObjectNode read(Path dir) throws IOException {
        baseDirLock.readLock().lock();
        try {
            ensureBaseDirSet();
            String rel = getRelativePath(baseDir, dir);
            ObjectNode root = readRootIndex(baseDir);
            ObjectNode node = findNodeByPath(root, rel);
            if (node == null) {
                throw new IOException("Node not found for path: " + rel);
            }
            return node;
        } finally {
            baseDirLock.readLock().unlock();
        }
    }

    /**
     * Writes the index node for the given directory. Thread-safe.
     *
     * @param dir the directory to write index for
     * @param index the index node to write
     * @throws IOException if parent node not found or the root index cannot be read or written
     */
    public void write(Path dir, ObjectNode index) throws IOException {
        baseDirLock.writeLock().lock();
        try {
            ensureBaseDirSet();
            String rel = getRelativePath(baseDir, dir);
            ObjectNode root = readRootIndex(baseDir);

            // Writing the root merges the given fields into the existing root, so keys absent from
            // index are kept rather than removed.
            if (".".equals(rel)) {
                root.setAll(index);
            } else {
                // Replacing a node removes the old entry first and appends the new one, so a
                // rewritten page moves to the end of its parent's child_pages and loses any
                // children the new node lacks.
                removeNodeByPath(root, rel);

                String dirName = dir.getFileName().toString();
                ObjectNode newNode = objectMapper.createObjectNode();
                newNode.setAll(index);
                // dir_name is what lookups match on; if the caller gave none, the last path
                // segment is used so the node can be found again under the same path.
                if (!newNode.has("dir_name")) {
                    newNode.put("dir_name", dirName);
                }

                String parentRel = rel.contains("/")
                        ? rel.substring(0, rel.lastIndexOf('/'))
                        : ".";
                ObjectNode parent = ".".equals(parentRel)
                        ? root
                        : findNodeByPath(root, parentRel);

                // Only the last segment can be new; e.g. writing "a/b/c" needs the node "a/b" to
                // already exist.
                if (parent == null) {
                    throw new IOException("Parent not found for: " + rel);
                }

                getOrCreateChildren(parent).add(newNode);
            }

            writeRootIndex(root);
        } finally {
            baseDirLock.writeLock().unlock();
        }
    }

    /**
     * Changes only the in-memory parent node; the caller must still write it. An existing child
     * matched by id keeps its order and dir_name.
     */
    public void addOrUpdateChild(ObjectNode parentIndex, String id, String title, boolean hasChildren) {
        ArrayNode children = parentIndex.has("child_pages") && parentIndex.get("child_pages").isArray()
                ? (ArrayNode) parentIndex.get("child_pages")
                : objectMapper.createArrayNode();

        boolean exists = false;
        for (JsonNode child : children) {
            if (child.has("id") && id.equals(child.get("id").asText())) {
                if (child instanceof ObjectNode childObj) {
                    childObj.put("title", title);
                    childObj.put("has_children", hasChildren);
                }
                exists = true;
                break;
            }
        }

        if (!exists) {
            int maxOrder = 0;
            for (JsonNode ch : children) {
                if (ch.has("order")) {
                    try { maxOrder = Math.max(maxOrder, ch.get("order").asInt()); } catch (Exception ignored) {}
                }
            }
            // New children go after the highest existing order, e.g. orders 1, 4 give 5; an empty
            // list starts at 1.
            int nextOrder = Math.max(1, maxOrder + 1);

            ObjectNode child = objectMapper.createObjectNode();
            child.put("id", id);
            child.put("title", title);
            child.put("order", nextOrder);
            // dir_name derives from the title with characters illegal in Windows file names
            // replaced, e.g. "A/B: x" becomes "A_B_ x"; a later title change does not rename it.
            child.put("dir_name", sanitizeName(title));
            child.put("has_children", hasChildren);
            child.set("tags", objectMapper.createArrayNode());
            child.set("child_pages", objectMapper.createArrayNode());
            children.add(child);
        }

        parentIndex.set("child_pages", children);
    }

    private String sanitizeName(String name) {
        String s = name.trim();
        s = s.replaceAll("[\\\\/:*?\"<>|]", "_");
        return s;
    }

    /**
     * Updates every child with a matching id, not only the first, and returns false when the list
     * is missing.
     */
    public boolean updateChildTitle(ObjectNode parentIndex, String id, String newTitle) {
        if (parentIndex.has("child_pages") && parentIndex.get("child_pages").isArray()) {
            boolean updated = false;
            for (JsonNode child : parentIndex.get("child_pages")) {
                if (child.has("id") && id.equals(child.get("id").asText())) {
                    if (child instanceof ObjectNode childObj) {
                        childObj.put("title", newTitle);
                    }
                    updated = true;
                }
            }
            return updated;
        }
        return false;
    }

    public void removeChild(ObjectNode parentIndex, String id) {
        if (parentIndex.has("child_pages") && parentIndex.get("child_pages").isArray()) {
            ArrayNode children = (ArrayNode) parentIndex.get("child_pages");
            ArrayNode newChildren = objectMapper.createArrayNode();
            for (JsonNode child : children) {
                // Children without an id are dropped too, not only the one whose id matches.
                if (child.has("id") && !id.equals(child.get("id").asText())) {
                    newChildren.add(child);
                }
            }
            parentIndex.set("child_pages", newChildren);
        }
    }

    // === Корневой индекс и работа с деревом ===

    private static String getRelativePath(Path baseDir, Path dir) {
        // Compared before normalising dir, so an equivalent but unnormalised root path is handled
        // by relativize, which yields "" and is treated like "." by findNodeByPath.
        if (dir.equals(baseDir)) {
            return ".";
        }
        return baseDir.relativize(dir.toAbsolutePath().normalize())
                .toString()
                .replace("\\", "/");
    }

    private ObjectNode readRootIndex(Path baseDir) throws IOException {
        Path rootIndex = baseDir.resolve("_index.json");
        // A missing file counts as an empty tree, so the first write creates it.
        if (!Files.exists(rootIndex)) {
            return createEmptyRootIndex();
        }
        JsonNode node = objectMapper.readTree(rootIndex.toFile());
        if (!(node instanceof ObjectNode)) {
            throw new IOException("Invalid root index format");
        }
        return (ObjectNode) node;
    }

    private void writeRootIndex(ObjectNode root) throws IOException {
        Path rootIndex = this.baseDir.resolve("_index.json");
        Files.createDirectories(this.baseDir);
        objectMapper.writeValue(rootIndex.toFile(), root);
    }

    private ObjectNode createEmptyRootIndex() {
        ObjectNode root = objectMapper.createObjectNode();
        root.set("child_pages", objectMapper.createArrayNode());
        return root;
    }

    private ObjectNode findNodeByPath(ObjectNode root, String relativePath) {
        if (relativePath == null || relativePath.isEmpty() || ".".equals(relativePath)) {
            return root;
        }
        // Splits on runs of either slash kind, so "a//b" and "a\\b" both walk a then b.
        String[] parts = relativePath.split("[\\\\/]+");
        ObjectNode current = root;
        for (String dirName : parts) {
            current = findChildByDirName(current, dirName);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    private ObjectNode findChildByDirName(ObjectNode parent, String dirName) {
        if (!parent.has("child_pages") || !parent.get("child_pages").isArray()) {
            return null;
        }
        for (JsonNode child : parent.get("child_pages")) {
            if (child instanceof ObjectNode obj &&
                    child.has("dir_name") &&
                    dirName.equals(child.get("dir_name").asText())) {
                return obj;
            }
        }
        return null;
    }

    private boolean removeNodeByPath(ObjectNode root, String relativePath) {
        if (".".equals(relativePath)) {
            return false; // Нельзя удалить корень
        }
        String[] parts = relativePath.split("[\\\\/]+");
        String parentPath = parts.length > 1
                ? String.join("/", Arrays.copyOf(parts, parts.length - 1))
                : ".";
        // Only the first child with this dir_name is removed; duplicates further on stay in place.
        String targetDirName = parts[parts.length - 1];

        ObjectNode parent = ".".equals(parentPath)
                ? root
                : findNodeByPath(root, parentPath);

        if (parent == null) return false;
        return removeChildByDirName(parent, targetDirName);
    }

    private boolean removeChildByDirName(ObjectNode parent, String dirName) {
        ArrayNode children = getOrCreateChildren(parent);
        for (int i = 0; i < children.size(); i++) {
            JsonNode child = children.get(i);
            if (child.has("dir_name") && dirName.equals(child.get("dir_name").asText())) {
                children.remove(i);
                return true;
            }
        }
        return false;
    }

    private ArrayNode getOrCreateChildren(ObjectNode node) {
        if (node.has("child_pages") && node.get("child_pages").isArray()) {
            return (ArrayNode) node.get("child_pages");
        } else {
            ArrayNode arr = objectMapper.createArrayNode();
            node.set("child_pages", arr);
            return arr;
        }
    }

    private void ensureBaseDirSet() {
        if (baseDir == null) {
            throw new IllegalStateException("baseDir not set in IndexJsonService. Call setBaseDir() first.");
        }
    }
}
