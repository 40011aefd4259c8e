package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.openapitools.jackson.nullable.JsonNullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.PageProblemEntry;
import pro.drarinia.axenapi.web.entity.PageProblemSeverity;
import pro.drarinia.axenapi.web.entity.PageProblemType;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.DocumentationPageByUuidResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.LinkedObject;
import pro.drarinia.axenapi.web.model.PageCheckResponse;
import pro.drarinia.axenapi.web.model.PageProblem;
import pro.drarinia.axenapi.web.repository.DocumentationPageProblemRepository;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;

/**
 * Страницы документации в локальной файловой системе: поиск страниц и их узлов в index.json,
 * разбор содержимого и заголовков, ответы для проверки страницы и сведений о странице.
 */
@Slf4j
@Component
@NonCloudProfile
public class LocalDocumentationProvider implements DocumentationProvider {

    private Path baseDir;

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final LocalGitRepositoryService localGitRepositoryService;

    private final IndexJsonService indexJsonService;

    private final PageLinksService pageLinksService;

    @Autowired(required = false)
    private DocumentationPageProblemRepository pageProblemRepository;

    @Autowired(required = false)
    private MessageHelper messageHelper;

    /**
     * readFailed means the content could not be read; the other fields are then not used for
     * updates.
     */
    private record NodeContentResult(String title, boolean encodingProblem, String details, boolean readFailed) {}

    /**
     * Проверяет, является ли {@code mdFile} основным MD-файлом каталога {@code pageDir}:
     * файлом из {@code file_content} узла каталога, а при его отсутствии —
     * {@code <dirName>.md}, {@code index.md} или {@code readme.md}.
     */
    private boolean isMainContentFileOfDirectory(Path pageDir, Path mdFile) {
        if (pageDir == null || mdFile == null || !Files.isDirectory(pageDir) || !Files.isRegularFile(mdFile)) return false;
        try {
            // isSameFile compares the real files rather than path strings, so differently written
            // paths to the same directory still match; an I/O error counts as not matching.
            if (!Files.isSameFile(mdFile.getParent(), pageDir)) return false;
        } catch (IOException e) {
            return false;
        }
        String fileName = mdFile.getFileName().toString();
        try {
            ObjectNode rootIndex = indexJsonService.read(baseDir);
            ObjectNode dirNode = resolveIndexNodeForDirectory(pageDir, rootIndex);
            // A textual file_content in the directory's index node takes precedence; the
            // comparison ignores case and surrounding spaces, and the name-based fallback is not
            // used then.
            if (dirNode != null && dirNode.has("file_content") && dirNode.get("file_content").isTextual()) {
                return fileName.equalsIgnoreCase(dirNode.get("file_content").asText().trim());
            }
        } catch (IOException ignored) {
            // fallback ниже
        }
        // A path with no file name yields "", so only ".md", index.md and readme.md can match.
        String dirName = pageDir.getFileName() != null ? pageDir.getFileName().toString() : "";
        return fileName.equalsIgnoreCase(dirName + ".md")
                || fileName.equalsIgnoreCase("index.md")
                || fileName.equalsIgnoreCase("readme.md");
    }

    /**
     * Находит фактический путь с tolerant-to-case сравнением (не различает ФайЛ.md и файл.md).
     * Возвращает точный путь {@link Path} если найден, иначе {@code null}.
     *
     * @param path путь для проверки
     * @return normalized path if found, else null
     */
    private Path resolveExistingPathCaseInsensitive(Path path) {
        if (path == null) return null;
        // An existing path is returned without listing the directory; the listing is only the
        // case-insensitive fallback.
        if (Files.exists(path)) return path.normalize();
        Path parent = path.getParent();
        if (parent == null || path.getFileName() == null || !Files.isDirectory(parent)) return null;
        String want = path.getFileName().toString();
        // The stream from Files.list must be closed, hence try-with-resources. If several entries
        // differ only in case, whichever is listed first wins.
        try (Stream<Path> stream = Files.list(parent)) {
            return stream
                    .filter(p -> p.getFileName().toString().equalsIgnoreCase(want))
                    .findFirst()
                    .map(Path::normalize)
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Находит для пути директории MD-файл с тем же именем рядом с ней, в родительском каталоге.
     * Сначала проверяет точное совпадение <dirName>.md, затем case-insensitive поиск.
     *
     * @param intendedDir путь к директории
     * @return путь к MD-файлу, если существует, иначе null
     */
    private Path resolveSiblingMarkdownForDirectoryPath(Path intendedDir) {
        if (intendedDir == null || intendedDir.getParent() == null || intendedDir.getFileName() == null) return null;
        String expectedName = intendedDir.getFileName().toString() + ".md";
        Path exact = intendedDir.getParent().resolve(expectedName);
        // The exact name is checked first so the common case needs no directory listing.
        if (Files.isRegularFile(exact)) return exact;
        try (Stream<Path> stream = Files.list(intendedDir.getParent())) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().equalsIgnoreCase(expectedName))
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Преобразует страницу, представленную как файл (равноуровневый .md), в страницу-директорию.
     * Создаёт директорию страницы, перемещает основной MD внутрь и обновляет index.
     * Если в родительском индексе файлового узла не было, создаёт новый индекс-узел.
     *
     * @param parentDir директория страницы (будущая директория)
     * @param parentMdFile файл страницы
     * @throws IOException при ошибках файловых операций или чтении/записи JSON индекса
     */
    private void convertFileBasedParentToDirectory(Path parentDir, Path parentMdFile) throws IOException {
        String mdFileName = parentMdFile.getFileName().toString();
        Path mdInsideDir = parentDir.resolve(mdFileName);
        if (!Files.isDirectory(parentDir)) {
            Files.createDirectories(parentDir);
        }
        // The directory is created before the move so the target exists. The move is skipped when
        // the file is already inside the directory, and REPLACE_EXISTING overwrites a same-named
        // file already there.
        if (Files.isRegularFile(parentMdFile) && !parentMdFile.equals(mdInsideDir)) {
            Files.move(parentMdFile, mdInsideDir, StandardCopyOption.REPLACE_EXISTING);
        }
        // This check runs after the move, so when it throws, the file is already inside parentDir.
        Path grandparent = parentDir.getParent();
        if (grandparent == null) {
            throw new IllegalArgumentException("Нельзя конвертировать корневую страницу в каталог");
        }
        String dirName = parentDir.getFileName().toString();
        ObjectNode grandparentNode = indexJsonService.read(grandparent);
        if (!grandparentNode.has("child_pages") || !grandparentNode.get("child_pages").isArray()) {
            grandparentNode.set("child_pages", objectMapper.createArrayNode());
        }
        ArrayNode children = (ArrayNode) grandparentNode.get("child_pages");
        // An existing entry is matched first by its file name, then by file_content. Only when
        // both miss is a new node with a fresh UUID appended.
        ObjectNode fileNode = findChildByFileName(children, mdFileName);
        if (fileNode == null) {
            fileNode = findChildByFileContent(children, mdFileName);
        }
        if (fileNode != null) {
            fileNode.put("dir_name", dirName);
            fileNode.put("file_content", mdFileName);
            if (!fileNode.has("child_pages") || !fileNode.get("child_pages").isArray()) {
                fileNode.set("child_pages", objectMapper.createArrayNode());
            }
            // has_children is recomputed from the actual child_pages size instead of keeping the
            // old flag.
            fileNode.put("has_children", fileNode.get("child_pages").size() > 0);
        } else {
            // Title fallback strips only a trailing ".md", e.g. "guide.md" becomes "guide"; other
            // names are kept whole.
            String title = extractTitleFromMdFile(mdInsideDir)
                    .orElse(mdFileName.endsWith(".md")
                            ? mdFileName.substring(0, mdFileName.length() - 3)
                            : mdFileName);
            String newId = UUID.randomUUID().toString();
            ObjectNode newNode = indexJsonService.newIndex(newId, title);
            newNode.put("dir_name", dirName);
            newNode.put("file_content", mdFileName);
            newNode.put("has_children", false);
            children.add(newNode);
        }
        // After conversion the grandparent always has at least this child, so the flag is set
        // unconditionally.
        grandparentNode.put("has_children", true);
        indexJsonService.write(grandparent, grandparentNode);
        log.info("File-based страница {} преобразована в каталог {}", mdFileName, parentDir);
    }

    @Override
    public DocumentationPageByUuidResponse getPageByUuid(UUID uuid, DocumentationRepositoryContext ctx) throws IOException {
        ensureRepositoryReady();
        Path pageDir = findPageDirById(uuid);
        // A page whose path is not a directory is a file-based page; its node lives in the
        // parent's child_pages and is looked up by file name.
        ObjectNode pageNode = Files.isDirectory(pageDir) 
                ? indexJsonService.read(pageDir)
                : findChildByFileName((ArrayNode) indexJsonService.read(pageDir.getParent()).get("child_pages"), pageDir.getFileName().toString());
        if (!pageNode.has("title")) {
            throw new IllegalStateException("Запись в индексе не содержит 'title' для UUID: " + uuid);
        }
        String dirName = pageNode.has("dir_name") ? pageNode.get("dir_name").asText() : null;
        String title = pageNode.get("title").asText();
        // Without dir_name the page is a file node, so its content path is resolved against the
        // parent directory.
        Path subDir = dirName == null ? pageDir.getParent() : pageDir;
        String contentPath = resolveContentPath(subDir, pageNode);
        if (contentPath == null || contentPath.isBlank()) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", uuid.toString()));
        }
        List<String> tags = pageLinksService.getTags(uuid.toString());
        List<LinkedObject> linkedObjects = resolveLinkedObjects(pageNode, uuid);
        // Only one leading slash is removed, e.g. "/docs/a.md" becomes "docs/a.md".
        String normalizedFilePath = contentPath.startsWith("/") ? contentPath.substring(1) : contentPath;
        DocumentationPageByUuidResponse resp = new DocumentationPageByUuidResponse();
        resp.setUuid(uuid);
        resp.setFilePath(normalizedFilePath);
        resp.setTitle(title);
        resp.setTags(tags);
        resp.setLinkedObjects(linkedObjects);
        resp.setProblems(resolvePageProblemCodes(uuid));
        return resp;
    }

    /**
     * Возвращает коды проблем страницы из репозитория проблем или пустой список, если он недоступен.
     */
    private List<String> resolvePageProblemCodes(UUID pageId) {
        List<String> codes = new ArrayList<>();
        // The repository is optional; without it, or without an id, the list is empty.
        if (pageProblemRepository == null || pageId == null) {
            return codes;
        }
        String repositoryId = localGitRepositoryService.getDocumentationRepositoryId();
        // The map has no entry for a page without problems, so null means an empty list here.
        List<PageProblemType> types = pageProblemRepository.findTypesByPages(repositoryId, List.of(pageId)).get(pageId);
        if (types == null) {
            return codes;
        }
        for (PageProblemType type : types) {
            codes.add(type.name());
        }
        return codes;
    }

    /**
     * Перепроверяет проблемы страницы и возвращает их актуальный список.
     */
    public PageCheckResponse checkPage(UUID pageId, DocumentationRepositoryContext ctx, Locale locale) throws IOException {
        ensureRepositoryReady();
        String repositoryId = resolveRepositoryIdForContext(ctx);
        Path pageDir = findPageDirById(pageId);
        ObjectNode pageNode;
        String contentPath;
        Path contentFile;
        String fallbackTitle;
        if (Files.isDirectory(pageDir)) {
            pageNode = indexJsonService.read(pageDir);
            contentPath = resolveContentPath(pageDir, pageNode);
            // contentPath is relative to baseDir, so it is resolved against baseDir and not
            // against pageDir.
            contentFile = contentPath != null ? baseDir.resolve(contentPath).normalize() : null;
            String dirName = pageNode.has("dir_name") ? pageNode.get("dir_name").asText() : pageDir.getFileName().toString();
            fallbackTitle = contentFile != null
                    ? mdFileStem(contentFile.getFileName().toString(), dirName)
                    : dirName;
        } else {
            String fileName = pageDir.getFileName().toString();
            ObjectNode parentIndex = indexJsonService.read(pageDir.getParent());
            pageNode = findChildByFileName((ArrayNode) parentIndex.get("child_pages"), fileName);
            // Backslashes are replaced so the path uses "/" on every platform.
            contentPath = baseDir.relativize(pageDir).toString().replace("\\", "/");
            contentFile = pageDir;
            // lastIndexOf > 0 keeps a name that starts with its only dot unchanged, e.g. ".md"
            // stays ".md", while "notes.v2.md" becomes "notes.v2".
            fallbackTitle = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        }
        if (pageNode == null) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", pageId.toString()));
        }

        return checkResolved(pageId, repositoryId, contentFile, contentPath, fallbackTitle, locale);
    }

    private PageCheckResponse checkResolved(UUID pageId,
                                            String repositoryId,
                                            Path contentFile,
                                            String contentPath,
                                            String fallbackTitle,
                                            Locale locale) throws IOException {
        List<PageProblemEntry> problems = pageProblemRepository == null
                ? List.of()
                : pageProblemRepository.findByPage(repositoryId, pageId);
        // With no stored problems the content file is not read at all and the response carries an
        // empty list.
        if (problems.isEmpty()) {
            return buildPageCheckResponse(pageId, contentPath, List.of(), locale);
        }

        NodeContentResult content = resolveNodeContent(contentFile, fallbackTitle);
        // When the file could not be read, neither the index nor the stored problems are touched,
        // and the response repeats what the repository already holds.
        if (!content.readFailed()) {
            // The title is written to the index only when the content had no encoding problem, so
            // a mis-decoded heading never replaces the stored title.
            if (!content.encodingProblem()) {
                updatePageTitleInIndex(pageId, content.title());
            }
            reconcilePageProblem(repositoryId, pageId.toString(), true, content, contentFile);
        }
        // The problems are read again after reconciliation so the response reflects the state just
        // written, not the one loaded above.
        List<PageProblemEntry> after = pageProblemRepository == null
                ? List.of()
                : pageProblemRepository.findByPage(repositoryId, pageId);
        return buildPageCheckResponse(pageId, contentPath, after, locale);
    }

    /**
     * Актуализирует title страницы в индексе. Если заголовок пуст или узел не найден, индекс не изменяется.
     *
     * @param pageId UUID страницы
     * @param title новый заголовок (может быть null)
     * @throws IOException при ошибках чтения/записи индекса
     */
    private void updatePageTitleInIndex(UUID pageId, String title) throws IOException {
        // A null or blank title never overwrites the stored one.
        if (title == null || title.isBlank()) {
            return;
        }
        // The node is searched from the root index recursively, and the whole root is written
        // back.
        ObjectNode root = indexJsonService.read(baseDir);
        ObjectNode node = findNodeById(root, pageId.toString());
        if (node != null) {
            node.put("title", title);
            indexJsonService.write(baseDir, root);
        }
    }

    /**
     * Рекурсивно ищет узел в структуре child_pages, содержащий 'id' == targetId.
     *
     * @param node текущий узел
     * @param targetId целевой идентификатор
     * @return найденный ObjectNode или null
     */
    private ObjectNode findNodeById(ObjectNode node, String targetId) {
        if (node == null) {
            return null;
        }
        // Only a textual id can match; a numeric id with the same digits is skipped.
        if (node.has("id") && node.get("id").isTextual() && targetId.equals(node.get("id").asText())) {
            return node;
        }
        if (node.has("child_pages") && node.get("child_pages").isArray()) {
            for (JsonNode child : node.get("child_pages")) {
                if (child.isObject()) {
                    ObjectNode found = findNodeById((ObjectNode) child, targetId);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Сопоставляет проблемы страницы с DTO и подставляет локализованные тексты.
     *
     * @param pageId идентификатор страницы
     * @param path путь страницы для ответа
     * @param problems набор проблем страницы
     * @param locale локаль для локализации
     * @return DTO ответа для проверки страницы
     */
    private PageCheckResponse buildPageCheckResponse(UUID pageId,
                                                     String path,
                                                     List<PageProblemEntry> problems,
                                                     Locale locale) {
        List<PageProblem> items = new ArrayList<>();
        for (PageProblemEntry entry : problems) {
            items.add(toPageProblem(entry, locale));
        }
        PageCheckResponse resp = new PageCheckResponse();
        resp.setPageId(pageId);
        resp.setPath(path);
        // checkedAt is the time this response is built, in UTC.
        resp.setCheckedAt(OffsetDateTime.now(ZoneOffset.UTC));
        resp.setProblems(items);
        return resp;
    }

    private PageProblem toPageProblem(PageProblemEntry entry, Locale locale) {
        PageProblemType type = entry.type();
        PageProblem problem = new PageProblem();
        problem.setType(type.name());
        // Every severity other than ERROR is reported as WARNING.
        problem.setSeverity(type.getSeverity() == PageProblemSeverity.ERROR
                ? PageProblem.SeverityEnum.ERROR
                : PageProblem.SeverityEnum.WARNING);
        problem.setBlocking(type.isBlocking());
        problem.setCause(localizeProblemText(type.getCauseMessageKey(), locale));
        problem.setRemedy(localizeProblemText(type.getRemedyMessageKey(), locale));
        // Missing details become undefined rather than an explicit null value.
        problem.setDetails(entry.details() == null
                ? JsonNullable.undefined()
                : JsonNullable.of(entry.details()));
        return problem;
    }

    private String localizeProblemText(String key, Locale locale) {
        // Without a MessageHelper the message key itself is returned as the text.
        if (messageHelper == null) {
            return key;
        }
        return locale != null
                ? messageHelper.getMessage(key, locale)
                : messageHelper.getMessage(key);
    }

    @Override
    public DocumentationPageInfo getPageInfoByContentPath(String relativeContentPath, DocumentationRepositoryContext ctx) {
        ensureRepositoryReady();
        // Only paths ending in ".md" are accepted; other files are rejected as an invalid path.
        if (relativeContentPath == null || relativeContentPath.isBlank() || !relativeContentPath.endsWith(".md")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                    Map.of("0", String.valueOf(relativeContentPath)));
        }
        String normalized = stripLeadingSlashes(relativeContentPath);
        // Any ".." substring is rejected, including one inside a file name such as "a..b.md".
        if (normalized.contains("..")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", relativeContentPath));
        }
        Path content = baseDir.resolve(normalized).normalize();
        // After normalize, the path must still lie under baseDir and be a regular file.
        if (!content.startsWith(baseDir) || !Files.isRegularFile(content)) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", normalized));
        }
        Path pageDir = content.getParent();
        if (pageDir == null) {
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", relativeContentPath));
        }
        try {
            String fileName = content.getFileName().toString();
            ObjectNode pageIndex = indexJsonService.read(pageDir);
            ArrayNode pageChildren = (ArrayNode) pageIndex.get("child_pages");
            ArrayNode orderLookupChildren = pageChildren;
            ObjectNode childIndex = findChildByFileName(pageChildren, fileName);
            // Узел страницы-каталога хранится в индексе родителя: ищем по dir_name и сверяем
            // file_content (по умолчанию <dirName>.md) с именем файла.
            if (childIndex == null && !pageDir.equals(baseDir)) {
                Path parentDir = pageDir.getParent();
                String dirName = pageDir.getFileName().toString();
                ObjectNode parentIndex = indexJsonService.read(parentDir);
                ArrayNode parentChildren = (ArrayNode) parentIndex.get("child_pages");
                ObjectNode dirChild = findChildByDirName(parentChildren, dirName);
                if (dirChild != null) {
                    String dirFileContent = dirChild.has("file_content")
                            ? dirChild.get("file_content").asText()
                            : dirName + ".md";
                    // Unlike the directory check above, this comparison is exact and
                    // case-sensitive.
                    if (dirFileContent.equals(fileName)) {
                        childIndex = dirChild;
                        // For a directory page the order is taken from the parent's list, where
                        // its node is stored.
                        orderLookupChildren = parentChildren;
                    }
                }
            }

            if (childIndex == null) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                        Map.of("0", relativeContentPath));
            }

            // A missing or empty dir_name marks a file node.
            boolean isFileNode = !childIndex.has("dir_name")
                    || childIndex.get("dir_name") == null
                    || childIndex.get("dir_name").asText().isEmpty();

            String title = childIndex.has("title") ? childIndex.get("title").asText() : null;
            if (title == null || title.isBlank()) {
                if (isFileNode) {
                    // The title falls back to the file stem for file nodes and to the directory
                    // name for directory pages.
                    title = fileName.endsWith(".md") ? fileName.substring(0, fileName.length() - 3) : fileName;
                } else {
                    title = pageDir.getFileName().toString();
                }
            }
            String pagePath = resolveContentPath(pageDir, childIndex);
            if (pagePath == null || pagePath.isBlank()) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", content.toString()));
            }

            DocumentationPageInfo info = new DocumentationPageInfo();
            if (childIndex.has("id")) {
                // A malformed id throws IllegalArgumentException, which the IOException handler
                // below does not catch.
                info.setId(UUID.fromString(childIndex.get("id").asText()));
            }
            info.setTitle(title);
            UUID pageUuid = childIndex.has("id")
                    ? UUID.fromString(childIndex.get("id").asText())
                    : null;
            info.setTags(pageUuid != null ? pageLinksService.getTags(pageUuid.toString()) : new ArrayList<>());
            info.setLinkedObjects(resolveLinkedObjects(childIndex, pageUuid));
            boolean hasChildren = childIndex.has("child_pages")
                    && childIndex.get("child_pages").isArray()
                    && childIndex.get("child_pages").size() > 0;
            info.setHasChildren(hasChildren);

            // The order stays 0 when the id is absent, is not found in the list, or has no "order"
            // field.
            int order = 0;
            if (childIndex.has("id")) {
                String id = childIndex.get("id").asText();
                for (JsonNode childRef : orderLookupChildren) {
                    if (childRef.has("id") && id.equals(childRef.get("id").asText())) {
                        order = childRef.has("order") ? childRef.get("order").asInt() : 0;
                        break;
                    }
                }
            }
            info.setOrder(order);

            String uiPagePath = normalizeUiRelPath(pagePath);
            info.setPagePath(uiPagePath);

            Path absoluteContentPath = baseDir.resolve(pagePath).normalize();
            // The absolute path is reported with "/" separators on every platform.
            info.setAbsolutePath(absoluteContentPath.toString().replace("\\", "/"));

            return info;
        } catch (IOException e) {
            // The method does not declare IOException, so read errors are rethrown unchecked.
            throw new RuntimeException("Ошибка при чтении страницы документации", e);
        }
    }
}
