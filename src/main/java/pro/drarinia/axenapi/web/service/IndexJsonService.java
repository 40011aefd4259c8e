package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
            if (".".equals(rel) || rel.isEmpty()) {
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
        addOrUpdateChild(parentIndex, id, title, hasChildren, null, null);
    }

    /**
     * As above; a new child gets the given order (else the next free one) and a copy of the given
     * tags, and an existing child gets the given tags.
     */
    public void addOrUpdateChild(ObjectNode parentIndex, String id, String title, boolean hasChildren,
                                 Integer order, JsonNode tags) {
        ArrayNode children = parentIndex.has("child_pages") && parentIndex.get("child_pages").isArray()
                ? (ArrayNode) parentIndex.get("child_pages")
                : objectMapper.createArrayNode();

        boolean exists = false;
        for (JsonNode child : children) {
            if (child.has("id") && id.equals(child.get("id").asText())) {
                if (child instanceof ObjectNode childObj) {
                    childObj.put("title", title);
                    childObj.put("has_children", hasChildren);
                    if (tags != null) {
                        childObj.set("tags", tags.deepCopy());
                    }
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
            child.put("order", order != null ? order : nextOrder);
            // dir_name derives from the title with characters illegal in Windows file names
            // replaced, e.g. "A/B: x" becomes "A_B_ x"; a later title change does not rename it.
            child.put("dir_name", sanitizeName(title));
            child.put("has_children", hasChildren);
            child.set("tags", tags != null ? tags.deepCopy() : objectMapper.createArrayNode());
            child.set("child_pages", objectMapper.createArrayNode());
            children.add(child);
        }

        parentIndex.set("child_pages", children);
    }

    private String sanitizeName(String name) {
        return name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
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

    /**
     * Moves the child to the 1-based position {@code order} among its siblings (clamped to the
     * list) and renumbers the siblings 1..n in their current order. A null order changes nothing.
     */
    public void applyChildOrder(ObjectNode parentIndex, String pageId, Integer order) {
        if (order != null) {
            applyChildOrder(parentIndex, pageId, order, 0);
        }
    }

    /**
     * As above; a null order places the child at {@code defaultOrder}.
     */
    public void applyChildOrder(ObjectNode parentIndex, String pageId, Integer order, int defaultOrder) {
        List<ObjectNode> sorted = childrenByOrder(parentIndex);
        ObjectNode moved = sorted.stream()
                .filter(c -> pageId != null && pageId.equals(c.path("id").asText(null)))
                .findFirst().orElse(null);
        if (moved == null) {
            return;
        }
        sorted.remove(moved);
        int position = Math.max(0, Math.min(sorted.size(), (order != null ? order : defaultOrder) - 1));
        sorted.add(position, moved);
        for (int i = 0; i < sorted.size(); i++) {
            sorted.get(i).put("order", i + 1);
        }
    }

    /**
     * Renumbers the children 1..n in their current order, closing gaps (e.g. after a delete).
     */
    public void compactChildOrders(ObjectNode parentIndex) {
        List<ObjectNode> sorted = childrenByOrder(parentIndex);
        for (int i = 0; i < sorted.size(); i++) {
            sorted.get(i).put("order", i + 1);
        }
    }

    /**
     * Sorts the child_pages array by id, so the file's layout does not depend on edit history; the
     * display order stays in "order".
     */
    public void sortChildPagesById(ObjectNode parentIndex) {
        if (parentIndex.path("child_pages").isArray()) {
            List<ObjectNode> children = childObjects(parentIndex);
            children.sort(Comparator.comparing(c -> c.path("id").asText("")));
            parentIndex.set("child_pages", objectMapper.createArrayNode().addAll(children));
        }
    }

    /**
     * Gives every child without a numeric order the next number after the highest one.
     */
    public void ensureChildOrdersAssigned(ObjectNode parentIndex) {
        List<ObjectNode> children = childObjects(parentIndex);
        int max = children.stream().filter(c -> c.path("order").isNumber())
                .mapToInt(c -> c.get("order").asInt()).max().orElse(0);
        for (ObjectNode child : children) {
            if (!child.path("order").isNumber()) {
                child.put("order", ++max);
            }
        }
    }

    /**
     * Whether two siblings share an order anywhere in the subtree of this node.
     */
    public boolean hasDuplicateOrders(ObjectNode node) {
        Set<Integer> seen = new HashSet<>();
        for (ObjectNode child : childObjects(node)) {
            if (child.path("order").isNumber() && !seen.add(child.get("order").asInt())
                    || hasDuplicateOrders(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * In every sibling list of the subtree that has a duplicate order, moves each later duplicate
     * (by order, then by position) up to one past its predecessor, keeping the display order.
     */
    public void fixDuplicateOrders(ObjectNode node) {
        List<ObjectNode> sorted = childrenByOrder(node);
        int previous = Integer.MIN_VALUE;
        for (ObjectNode child : sorted) {
            if (child.path("order").isNumber()) {
                previous = Math.max(child.get("order").asInt(), previous + 1);
                child.put("order", previous);
            }
        }
        sorted.forEach(this::fixDuplicateOrders);
    }

    /**
     * Drops, in every sibling list of the subtree, a child that repeats the id, or the dir_name (or
     * for a file page the file_content), of an earlier sibling.
     */
    public void deduplicateChildPages(ObjectNode node) {
        Set<String> seen = new HashSet<>();
        ArrayNode kept = objectMapper.createArrayNode();
        for (ObjectNode child : childObjects(node)) {
            String id = child.path("id").asText(null);
            String location = child.has("dir_name") ? "dir:" + child.get("dir_name").asText()
                    : child.has("file_content") ? "file:" + child.get("file_content").asText() : null;
            boolean repeated = (id != null && !seen.add("id:" + id)) | (location != null && !seen.add(location));
            if (!repeated) {
                kept.add(child);
                deduplicateChildPages(child);
            }
        }
        if (node.has("child_pages")) {
            node.set("child_pages", kept);
        }
    }

    private List<ObjectNode> childObjects(ObjectNode node) {
        List<ObjectNode> result = new ArrayList<>();
        if (node != null && node.path("child_pages").isArray()) {
            node.get("child_pages").forEach(c -> {
                if (c instanceof ObjectNode obj) {
                    result.add(obj);
                }
            });
        }
        return result;
    }

    /**
     * Children sorted by order, then by position in the array; children without an order last.
     */
    private List<ObjectNode> childrenByOrder(ObjectNode node) {
        List<ObjectNode> children = childObjects(node);
        children.sort(Comparator.comparingInt(c -> c.path("order").isNumber() ? c.get("order").asInt() : Integer.MAX_VALUE));
        return children;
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
