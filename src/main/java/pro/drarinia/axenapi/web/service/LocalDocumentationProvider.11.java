package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.PageProblemType;
import pro.drarinia.axenapi.web.model.ChangedFilesInfo;
import pro.drarinia.axenapi.web.model.DocumentPageReindexedEvent;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.LinkedObject;
import pro.drarinia.axenapi.web.model.ValidateLinksResponse;
import pro.drarinia.axenapi.web.model.ValidateLinksResponseIssuesInner;
import pro.drarinia.axenapi.web.repository.DocPageGraphLinkRepository;
import pro.drarinia.axenapi.web.repository.DocumentationPageProblemRepository;
import pro.drarinia.axenapi.web.service.documentation.DocumentationAccessService;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphChange;
import pro.drarinia.axenapi.web.websocket.DocumentationIndexWebSocketSender;

@Slf4j
@Component
@NonCloudProfile
public class LocalDocumentationProvider implements DocumentationProvider {

    private Path baseDir;
    private final ObjectMapper objectMapper = new ObjectMapper();

    private final LocalGitRepositoryService localGitRepositoryService;

    private final GitCommandService gitCommandService;
    private final IndexJsonService indexJsonService;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final DocPageGraphLinkRepository linkRepository;
    private final PageLinksService pageLinksService;

    @Autowired(required = false)
    private DocumentationIndexWebSocketSender documentationIndexWebSocketSender;

    @Autowired(required = false)
    private DocumentationPageProblemRepository pageProblemRepository;

    @Autowired(required = false)
    private DocumentationAccessService documentationAccessService;

    private record NodeContentResult(String title, boolean encodingProblem, String details,
                                      boolean readFailed) {}

    /**
     * Reconciles the ENCODING_NOT_UTF8 problem for a page.
     *
     * <p>Semantics:
     * <ul>
     *   <li>{@code encodingProblem} The file is not readable as UTF-8 → mark the page with a problem.</li>
     *   <li>{@code readFailed} I/O error while reading the file → <strong>do not touch</strong>
     *       the repo state at all and publish no event.</li>
     *   <li>The file is fine and there is no problem → nothing to clear either</li>
     *   <li>The file is fine but there was a problem ({@code hadProblem=true}) → clear the flag
     *       and publish {@link DocumentPageReindexedEvent}.</li>
     * </ul>
     */
    private void reconcilePageProblem(String repositoryId, String pageId, boolean hadProblem,
                                      NodeContentResult content, Path mdPath) {
        if (content.readFailed()) {
            // read error → do not touch repo and do not publish an event: the state is unknown
            return;
        }
        if (pageProblemRepository == null || repositoryId == null
                || repositoryId.isBlank() || pageId == null) {
            return;
        }
        // A page id that is not a UUID cannot be stored in the problem repository, so
        // reconciliation is skipped for it without any error.
        UUID id;
        try {
            id = UUID.fromString(pageId);
        } catch (IllegalArgumentException e) {
            return;
        }
        // The problem is recorded on every read that fails to decode, including when it is already
        // recorded. No event is published in this case.
        if (content.encodingProblem()) {
            pageProblemRepository.record(repositoryId, id,
                    PageProblemType.ENCODING_NOT_UTF8, content.details());
            return;
        }
        if (hadProblem) {
            // The file now reads cleanly: clear the flag and publish a reindex event.
            pageProblemRepository.clear(repositoryId, id,
                    PageProblemType.ENCODING_NOT_UTF8);
            // With a null mdPath the event carries a null contentPath, and onDocumentPageReindexed
            // then drops it, so no link graph change follows from that reindex.
            String contentPath = mdPath != null
                    ? baseDir.relativize(mdPath).toString().replace("\\", "/") : null;
            applicationEventPublisher.publishEvent(
                    new DocumentPageReindexedEvent(repositoryId, pageId, contentPath));
        }
    }

    /** Read-only: is this page currently in the repository problem store. Does not send an event, does not change the state. */
    private boolean nodeHasEncodingProblem(String repositoryId, String pageId) {
        if (pageProblemRepository == null || repositoryId == null
                || repositoryId.isBlank() || pageId == null) {
            return false;
        }
        try {
            return pageProblemRepository.exists(repositoryId, UUID.fromString(pageId),
                    PageProblemType.ENCODING_NOT_UTF8);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Listens for the page-reindexed event and propagates a link graph change.
     */
    @org.springframework.context.event.EventListener
    public void onDocumentPageReindexed(DocumentPageReindexedEvent event) {
        if (event == null || event.pageId() == null || event.contentPath() == null) {
            return;
        }
        notifyLinkGraph(LinkGraphChange.edit(event.pageId(), event.contentPath()));
    }

    /**
     * Reconciliation after reading {@code index.json}: collects the UUIDs of the pages present
     * in the index and replaces the ENCODING_NOT_UTF8 page set in the repository with them.
     */
    private void reconcilePageProblemsAfterSync(String repositoryId, ObjectNode root) {
        if (pageProblemRepository == null || repositoryId == null || repositoryId.isBlank()) {
            return;
        }
        Set<UUID> current = new HashSet<>();
        // Every page id in the index that parses as a UUID goes into the set; ids that do not
        // parse are left out. An index without pages passes an empty set.
        for (String id : collectPageIdsFromIndex(root)) {
            try {
                current.add(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
                // the index has a non-UUID id - skip it
            }
        }
        pageProblemRepository.replace(repositoryId,
                PageProblemType.ENCODING_NOT_UTF8, current);
    }

    /** Broadcasts the current ENCODING_NOT_UTF8 counter via WebSocket when it is non-zero. */
    private void notifyPageProblems(String repositoryId) {
        if (documentationIndexWebSocketSender == null || pageProblemRepository == null
                || repositoryId == null || repositoryId.isBlank()) {
            return;
        }
        int count = pageProblemRepository.findPageIdsByType(repositoryId,
                PageProblemType.ENCODING_NOT_UTF8).size();
        // A zero count sends nothing, so no message is broadcast when the counter drops to zero.
        if (count > 0) {
            documentationIndexWebSocketSender.sendPageProblems(repositoryId, count);
        }
    }

    private String resolveRepositoryIdForContext(
            pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext ctx) {
        // With the access service present, the id comes from the resolved scope. Otherwise ctx is
        // ignored and the single local documentation repository id is used.
        if (documentationAccessService != null) {
            pro.drarinia.axenapi.web.service.documentation.ResolvedDocumentationScope scope =
                    documentationAccessService.resolve(ctx);
            return scope.repository().getId().toString();
        }
        return localGitRepositoryService.getDocumentationRepositoryId();
    }

    /**
     * Only an existing child with a matching dir_name and an id returns a stable id. Any other
     * case yields a new random UUID that is not written back into the node.
     */
    private String findOrCreatePageId(ObjectNode parentNode, String dirName, String title) {
        if (parentNode.has("child_pages") && parentNode.get("child_pages").isArray()) {
            for (JsonNode child : parentNode.get("child_pages")) {
                if (child.isObject() && child.has("dir_name") && dirName.equals(child.get("dir_name").asText()) && child.has("id")) {
                    return child.get("id").asText();
                }
            }
        }
        return UUID.randomUUID().toString();
    }

    private DocumentationTreeLevel buildLevel(Path dir) {
        try {
            // The root index is read again on every call, and any read failure surfaces as an
            // unchecked exception.
            ObjectNode rootIndex = indexJsonService.read(baseDir);
            return buildLevel(dir, rootIndex);
        } catch (IOException e) {
            throw new RuntimeException("Ошибка при чтении уровня документации", e);
        }
    }

    private DocumentationTreeLevel buildLevel(Path dir, ObjectNode rootIndex) throws IOException {
        ObjectNode parentIndex = resolveIndexNodeForDirectory(dir, rootIndex);
        if (parentIndex == null) {
            throw new IOException("Node not found for path: " + baseDir.relativize(dir));
        }
        Map<String, ObjectNode> indexedByDirName = new HashMap<>();
        Map<String, ObjectNode> indexedByTitle = new HashMap<>();
        if (parentIndex.has("child_pages") && parentIndex.get("child_pages").isArray()) {
            ArrayNode children = (ArrayNode) parentIndex.get("child_pages");
            for (JsonNode child : children) {
                if (child.isObject()) {
                    ObjectNode obj = (ObjectNode) child;
                    if (obj.has("dir_name")) indexedByDirName.put(obj.get("dir_name").asText(), obj);
                    if (obj.has("title")) indexedByTitle.put(obj.get("title").asText(), obj);
                }
            }
        }
        // ObjectNode equality compares content, so two identical child entries collapse into one
        // page here. HashSet iteration order is undefined, which is why the list is sorted below.
        Set<ObjectNode> allIndexNodes = new HashSet<>();
        if (parentIndex.has("child_pages") && parentIndex.get("child_pages").isArray()) {
            ArrayNode children = (ArrayNode) parentIndex.get("child_pages");
            for (JsonNode child : children) {
                if (child.isObject()) {
                    allIndexNodes.add((ObjectNode) child);
                }
            }
        }
        List<DocumentationPageInfo> items = new ArrayList<>();
        for (ObjectNode node : allIndexNodes) {
            String dirName = node.has("dir_name") ? node.get("dir_name").asText() : null;
            String title = node.has("title") ? node.get("title").asText() : dirName;
            // Если dirName отсутствует или пустая строка
            Path subDir;
            if (dirName == null || dirName.isBlank()) {
                subDir = dir;
            } else {
                Path dirPath = resolveChildDirectory(dir, dirName);
                // A child directory that cannot be resolved falls back to the current directory,
                // the same as a blank dir_name.
                subDir = dirPath != null ? dirPath : dir;
            }
            // A page without an id gets a fresh random UUID on every build, so its id, tags and
            // links are not stable between calls.
            String id = node.has("id") ? node.get("id").asText() : UUID.randomUUID().toString();
            int order = node.has("order") ? node.get("order").asInt() : 0;
            String contentPath = resolveContentPath(subDir, node);
            if (contentPath == null || contentPath.isBlank()) {
                continue;
            }
            DocumentationPageInfo item = buildPageInfo(id, title, order, subDir, contentPath, node);
            items.add(item);
        }
        // Pages sort by order, then title, then id. Pages without an "order" field sort as 0.
        items.sort(java.util.Comparator.comparingInt(DocumentationPageInfo::getOrder)
                .thenComparing(DocumentationPageInfo::getTitle)
                .thenComparing(DocumentationPageInfo::getId));
        DocumentationTreeLevel level = new DocumentationTreeLevel();
        level.setPages(items);
        String levelPath = baseDir.relativize(dir).toString().replace("\\", "/");
        // Relativizing baseDir against itself yields an empty string, which is reported as ".".
        level.setLevelPath(levelPath.isEmpty() ? "." : levelPath);
        // The root level never has a parent UUID. A non-UUID parent id throws
        // IllegalArgumentException, which the IOException wrapper in buildLevel(Path) does not
        // catch.
        if (!dir.equals(baseDir) && parentIndex.has("id")) {
            level.setParentPageUUID(UUID.fromString(parentIndex.get("id").asText()));
        }
        enrichLevelWithGitStatus(level);
        enrichLevelWithPageProblems(level);
        return level;
    }

    private DocumentationTreeLevel buildLevelWithRootSelf(Path dir, ObjectNode selfNode) {
        DocumentationTreeLevel level = buildLevel(dir);
        if (selfNode.has("file_content") && !selfNode.get("file_content").isNull()) {
            String fileContent = selfNode.get("file_content").asText();
            String idStr = selfNode.has("id") ? selfNode.get("id").asText() : UUID.randomUUID().toString();
            String title = selfNode.has("title") ? selfNode.get("title").asText() : fileContent;
            // The relativize/resolve round trip turns file_content into a baseDir-relative path
            // with forward slashes. The root page is placed first regardless of its order.
            String contentPath = baseDir.relativize(baseDir.resolve(fileContent)).toString().replace("\\", "/");
            DocumentationPageInfo rootSelfPage = buildPageInfo(idStr, title, 0, baseDir, contentPath, selfNode);
            List<DocumentationPageInfo> newPages = new ArrayList<>();
            newPages.add(rootSelfPage);
            newPages.addAll(level.getPages());
            level.setPages(newPages);
        }
        // buildLevel has already enriched its own pages; this second pass is what gives the
        // prepended root page its git status and problem codes.
        enrichLevelWithGitStatus(level);
        enrichLevelWithPageProblems(level);
        return level;
    }

    /**
     * Включает статус «проблемных» страниц (сейчас — ENCODING_NOT_UTF8) в каждую страницу
     * уровня. Репозиторий читается одним пакетным запросом на уровень, сгруппировано по page_id,
     * чтобы не ходить в базу на каждую страницу отдельно.
     */
    private void enrichLevelWithPageProblems(DocumentationTreeLevel level) {
        if (level == null || level.getPages() == null) {
            return;
        }
        // Without a problem repository every page still gets an empty problem list, never null.
        Map<UUID, List<PageProblemType>> grouped = Map.of();
        if (pageProblemRepository != null) {
            // Problems are looked up under the local documentation repository id, not under a
            // context-resolved one.
            String repositoryId = localGitRepositoryService.getDocumentationRepositoryId();
            // ID дочерних уровней не собираем — берём только страницы текущего уровня.
            grouped = pageProblemRepository.findTypesByPages(repositoryId, collectLevelPageIds(level));
        }
        for (DocumentationPageInfo page : level.getPages()) {
            List<String> codes = new ArrayList<>();
            List<PageProblemType> types = page.getId() != null ? grouped.get(page.getId()) : null;
            if (types != null) {
                for (PageProblemType t : types) {
                    codes.add(t.name());
                }
            }
            page.setProblems(codes);
        }
    }

    private List<UUID> collectLevelPageIds(DocumentationTreeLevel level) {
        List<UUID> ids = new ArrayList<>();
        for (DocumentationPageInfo page : level.getPages()) {
            if (page.getId() != null) {
                ids.add(page.getId());
            }
        }
        return ids;
    }

    /**
     * Any failure while reading git status is logged and swallowed. Pages processed before the
     * failure keep their status, and the rest get none.
     */
    private void enrichLevelWithGitStatus(DocumentationTreeLevel level) {
        try {
            ChangedFilesInfo changedFiles = gitCommandService.getChangedFiles();
            for (DocumentationPageInfo page : level.getPages()) {
                enrichPageWithGitStatus(page, changedFiles);
            }
        } catch (Exception e) {
            log.warn("Не удалось получить git-статусы для страниц уровня", e);
        }
    }

    private void enrichPageWithGitStatus(DocumentationPageInfo page, ChangedFilesInfo changedFiles) {
        // The page path carries exactly one leading slash (see normalizeUiRelPath), while the
        // changed-file lists are repo-relative. For example, "/guide/a.md" is compared as
        // "guide/a.md". A file in several lists is reported as MODIFIED first, then ADDED, then
        // REMOVED.
        String relPath = page.getPagePath().replaceAll("^/+", "");
        if (isInList(relPath, changedFiles.getModified())) {
            page.gitStatus(DocumentationPageInfo.GitStatusEnum.MODIFIED);
        } else if (isInList(relPath, changedFiles.getAdded())) {
            page.gitStatus(DocumentationPageInfo.GitStatusEnum.ADDED);
        } else if (isInList(relPath, changedFiles.getRemoved())) {
            page.gitStatus(DocumentationPageInfo.GitStatusEnum.REMOVED);
        }
    }

    private boolean isInList(String path, List<String> paths) {
        return paths != null && paths.contains(path);
    }

    private DocumentationPageInfo buildPageInfo(String idStr, String title, int order, Path pageDir, String contentPath, ObjectNode childNode) {
        DocumentationPageInfo item = new DocumentationPageInfo();
        // idStr must be a UUID string; otherwise IllegalArgumentException propagates out of the
        // level build.
        item.setId(UUID.fromString(idStr));
        item.setTitle(title);
        item.setOrder(order);
        boolean hasChildren = false;
        // An empty child_pages array still counts as present and gives hasChildren=false. The file
        // system is checked only when the field is missing or not an array. There, any
        // subdirectory counts, and an I/O error yields false.
        if (childNode != null && childNode.has("child_pages") && childNode.get("child_pages").isArray()) {
            hasChildren = childNode.get("child_pages").size() > 0;
        } else {
            // fallback: смотрим на файловую систему, если нет child_pages
            try (java.util.stream.Stream<Path> stream = Files.list(pageDir)) {
                hasChildren = stream.anyMatch(Files::isDirectory);
            } catch (IOException ignored) {
            }
        }
        item.setHasChildren(hasChildren);
        // --- tags ---
        UUID pageUuid = UUID.fromString(idStr);
        item.setTags(pageLinksService.getTags(pageUuid.toString()));
        item.setLinkedObjects(new ArrayList<>(resolveLinkedObjects(childNode, pageUuid)));
        String uiPagePath = normalizeUiRelPath(contentPath);
        item.setPagePath(uiPagePath);
        java.nio.file.Path absoluteContentPath = baseDir.resolve(contentPath).normalize();
        item.setAbsolutePath(absoluteContentPath.toString().replace("\\", "/"));
        return item;
    }

    /**
     * Объединяет связи из _page_links.json и БД по ключу «тип:id».
     * Записи из _page_links.json идут первыми, связи из БД добавляются, если такого ключа ещё нет.
     */
    private List<LinkedObject> resolveLinkedObjects(ObjectNode indexNode, UUID pageUuid) {
        // Entries from _page_links.json win. A repository link is added only when no entry has the
        // same lowercased type and id, so type values that differ only in case share one key.
        Map<String, LinkedObject> merged = new LinkedHashMap<>();

        // With a null page UUID both sources are skipped and the result is empty.
        if (pageUuid != null) {
            for (LinkedObject linked : parseLinkedObjectsFromPageLinks(pageUuid)) {
                merged.put(linkedObjectKey(linked), linked);
            }
        }

        if (pageUuid != null) {
            for (LinkedObject linked : parseLinkedObjectsFromRepository(pageUuid)) {
                merged.putIfAbsent(linkedObjectKey(linked), linked);
            }
        }

        return new ArrayList<>(merged.values());
    }

    private static String linkedObjectKey(LinkedObject linked) {
        return linked.getType().getValue().toLowerCase(java.util.Locale.ROOT)
                + ":" + linked.getId();
    }

    private List<LinkedObject> parseLinkedObjectsFromRepository(UUID pageUuid) {
        return linkRepository.findByPage(pageUuid)
                .stream()
                .map(link -> {
                    try {
                        // The stored type is uppercased before matching. Unknown types are logged
                        // and dropped, so one bad row does not fail the page.
                        LinkedObject.TypeEnum type =
                                LinkedObject.TypeEnum.fromValue(link.getObjectType().toUpperCase(java.util.Locale.ROOT));
                        return new LinkedObject(type, link.getObjectUuid());
                    } catch (IllegalArgumentException e) {
                        log.warn("Неверный тип связи для страницы {}: тип={}, объект={}",
                                pageUuid, link.getObjectType(), link.getObjectUuid(), e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
    }

    private List<LinkedObject> parseLinkedObjectsFromPageLinks(UUID pageUuid) {
        return pageLinksService.getLinkedObjects(pageUuid.toString())
                .stream()
                .map(entry -> {
                    try {
                        LinkedObject.TypeEnum type = LinkedObject.TypeEnum.fromValue(
                                entry.objectType().toUpperCase(java.util.Locale.ROOT));
                        // An objectId that is not a UUID drops the entry with a warning, the same
                        // as an unknown type.
                        UUID objectUuid = UUID.fromString(entry.objectId());
                        return new LinkedObject(type, objectUuid);
                    } catch (IllegalArgumentException e) {
                        log.warn("Некорректная запись в _page_links.json для страницы {}: objectId={}, objectType={}",
                                pageUuid, entry.objectId(), entry.objectType(), e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toList();
    }

    public String resolveContentPath(Path pageDir, ObjectNode node) {
        if (node == null) return null;
        // Without file_content the file defaults to the directory name plus ".md". For example,
        // directory "guide" gives "guide/guide.md" relative to baseDir.
        String fileName = node.has("file_content") ? node.get("file_content").asText() : pageDir.getFileName().toString() + ".md";
        Path path = pageDir.resolve(fileName);
        // Backslashes are replaced so that Windows paths match the forward-slash form used in the
        // index and git lists.
        return baseDir.relativize(path).toString().replace("\\", "/");
    }

    private String normalizeUiRelPath(String rel) {
        if (rel == null) return null;
        String f = rel.replace("\\", "/");
        // убираем возможные ведущие слеши, затем гарантируем один ведущий
        f = f.replaceAll("^/+", "");
        // Any number of leading slashes collapses to one. For example, "\\a\\b.md" becomes
        // "/a/b.md" and "//x.md" becomes "/x.md".
        return "/" + f;
    }

    private String stripLeadingSlashes(String s) {
        if (s == null) return null;
        String f = s.replace("\\", "/");
        return f.replaceAll("^/+", "");
    }


    /**
     * Валидация линков. Возвращает количество проверенных ссылок, количество проблемных и список проблем.
     */
    public ValidateLinksResponse validateLinks() {
        ensureRepositoryReady();
        java.util.concurrent.atomic.AtomicInteger total = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger broken = new java.util.concurrent.atomic.AtomicInteger();
        List<ValidateLinksResponseIssuesInner> issues = new ArrayList<>();

        Path linksFile = baseDir.resolve("_page_links.json");
        // A missing links file is not an error: it reports zero links and no issues.
        if (!Files.exists(linksFile)) {
            return new ValidateLinksResponse().totalLinks(0).brokenLinks(0).issues(java.util.Collections.emptyList());
        }

        try {
            // The file must hold a JSON object keyed by page id. Any other top-level value fails
            // this cast with ClassCastException, which the IOException handler does not catch.
            ObjectNode linksRoot = (ObjectNode) objectMapper.readTree(linksFile.toFile());

            java.util.Iterator<Map.Entry<String, JsonNode>> fields = linksRoot.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                String pageIdStr = entry.getKey();
                JsonNode linksArray = entry.getValue();

                // Проверка структуры: pageId -> массив строк
                if (!linksArray.isArray()) {
                    // A page whose value is not an array adds to broken but not to total. For
                    // example, {"p":"x"} yields total 0 and broken 1, so broken can exceed total.
                    broken.incrementAndGet();
                    issues.add(new ValidateLinksResponseIssuesInner()
                            .pageId(pageIdStr)
                            .objectId(null)
                            .type("INVALID_FORMAT"));
                    continue;
                }

                for (JsonNode linkNode : linksArray) {
                    total.incrementAndGet();

                    // Non-text entries count toward both total and broken. An object or array
                    // entry reports its asText() value as objectId.
                    if (!linkNode.isTextual()) {
                        broken.incrementAndGet();
                        issues.add(new ValidateLinksResponseIssuesInner()
                                .pageId(pageIdStr)
                                .objectId(linkNode.asText())
                                .type("NOT_STRING"));
                        continue;
                    }

                    String objectId = linkNode.asText();

                    // Проверка формата UUID
                    if (objectId == null || objectId.isBlank()) {
                        broken.incrementAndGet();
                        issues.add(new ValidateLinksResponseIssuesInner()
                                .pageId(pageIdStr)
                                .objectId(objectId)
                                .type("EMPTY"));
                        continue;
                    }

                    try {
                        // Only the UUID format is checked here; whether the linked object exists
                        // is not looked up.
                        UUID.fromString(objectId);
                    } catch (IllegalArgumentException e) {
                        broken.incrementAndGet();
                        issues.add(new ValidateLinksResponseIssuesInner()
                                .pageId(pageIdStr)
                                .objectId(objectId)
                                .type("INVALID_UUID"));
                        continue;
                    }

                    // Ссылка с корректным форматом UUID считается валидной
                }
            }
        } catch (IOException e) {
            // Both unreadable files and invalid JSON surface as an unchecked exception to the
            // caller.
            throw new RuntimeException("Не удалось прочитать _page_links.json", e);
        }

        return new ValidateLinksResponse()
                .totalLinks(total.get())
                .brokenLinks(broken.get())
                .issues(issues);
    }
}
