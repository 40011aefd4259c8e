package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.client.AdminApiClient;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.SearchResultWithTotal;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.DocumentationPageByUuidResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.DocumentationSearchResult;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.DocumentationTreeResponse;
import pro.drarinia.axenapi.web.model.LinkedObject;
import pro.drarinia.axenapi.web.service.admin.AdminService;
import pro.drarinia.axenapi.web.service.documentation.DocumentationAccessService;
import pro.drarinia.axenapi.web.service.documentation.DocumentationRepositoryContext;
import pro.drarinia.axenapi.web.service.documentation.ResolvedDocumentationScope;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;

/**
 * Облачный провайдер документации, работающий через удалённый AdminUI API.
 * <p>
 * Поддерживает кэширование корневого _index.json до вызова {@link #invalidateCache()}.
 * Все методы используют git-ref, возвращаемый {@link BranchService#getCurrentBranch()}.
 * </p>
 *
 */
@Component
@RequiredArgsConstructor
@Profile("cloud")
@Slf4j
public class CloudDocumentationProvider implements DocumentationProvider {

    private final AdminApiClient adminClient;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final BranchService branchService;
    /**
     * Pattern для извлечения первого заголовка первого уровня из markdown (например, "# Заголовок")
     */
    private static final Pattern MARKDOWN_HEADING_PATTERN = Pattern.compile(
            "^#\\s+(.+)$", Pattern.MULTILINE
    );
    private final GitRepositoryService gitRepositoryService;
    private final DocumentationAccessService documentationAccessService;
    private final AdminService adminService;

    /**
     * Holds the parsed root _index.json of each repository and ref (key "url@ref") once it has
     * loaded, so that each request reads the tree of its own user's repository, until
     * invalidateCache clears them.
     */
    private final Map<String, JsonNode> cachedRootIndex = new ConcurrentHashMap<>();

    /**
     * Сбрасывает кэш корневого индекса, чтобы следующий запрос
     * получил актуальные данные из удалённого репозитория.
     */
    public void invalidateCache() {
        cachedRootIndex.clear();
    }

    /**
     * Возвращает корневой _index.json из удалённого репозитория в текущей ветке.
     */
    private JsonNode getRootIndex() {
        // The tree loads lazily on first use of its repository and ref. If the load throws (no
        // repository, file missing, parse error), nothing is cached and the next call tries again.
        String ref = branchService.getCurrentBranch().getName();
        GitRepo repo = gitRepositoryService.getDocumentationGitRepository();
        if (repo == null || !Boolean.TRUE.equals(repo.getEnabled())) {
            throw new IllegalStateException("No active documentation repository configured");
        }
        String key = repo.getUrl() + "@" + ref;
        JsonNode rootIndex = cachedRootIndex.get(key);
        if (rootIndex == null) {
            String content = adminClient.getFileContentRaw(
                    repo.getUrl(),
                    repo.getToken(),
                    "_index.json",
                    ref
            );
            if (content == null) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", "_index.json"));
            }
            try {
                // The entry is stored only after parsing succeeds, so a partly read index is
                // never cached.
                rootIndex = objectMapper.readTree(content);
            } catch (Exception e) {
                throw new RuntimeException("Ошибка парсинга _index.json", e);
            }
            cachedRootIndex.put(key, rootIndex);
        }
        return rootIndex;
    }

    @Override
    public DocumentationPageInfo getPageInfoByContentPath(String relativeContentPath) {
        if (relativeContentPath == null || relativeContentPath.isBlank()) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", String.valueOf(relativeContentPath)));
        }
        String normalized = stripLeadingSlashes(relativeContentPath);
        // This check runs on the path after leading slashes are stripped, so "/../x" is rejected
        // as well.
        if (normalized.contains("..")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", relativeContentPath));
        }

        // Разрешаем относительный путь в полный путь до файла
        // Если путь уже заканчивается на .md, используем его как есть (это логический путь: "api/rest/spec.md")
        // Если нет - это slug, ищем файл в директории: "api/rest/spec" -> "api/rest/spec/spec.md" или "/api/rest/spec.md"
        String actualFilePath;

        // Paths ending in ".md" are used as they are. Slugs are resolved by the dir/dir.md rule.
        // For example, "api/rest/spec" becomes "api/rest/spec/spec.md", while "api/rest/spec/spec"
        // becomes "api/rest/spec/spec.md" without a third "spec".
        if (normalized.endsWith(".md")) {
            // Логический путь с указанием файла: "api/rest/spec.md" -> напрямую используем
            actualFilePath = normalized;
        } else if (normalized.contains("/")) {
            // Slug-путь: "api/rest/spec" -> нужно определить, это директория или файл
            String[] parts = normalized.split("/");
            // split drops trailing empty strings, so "a/b/" gives ["a","b"] and lastPart is "b".
            String lastPart = parts[parts.length - 1];

            // Если последняя часть совпадает с предпоследней - это директория
            // "api/rest/spec/spec" -> файл spec.md в директории spec
            // Иначе ищем одноимённый файл внутри директории: "api/rest/spec" -> "api/rest/spec/spec.md"
            if (parts.length >= 2 && parts[parts.length - 2].equals(lastPart)) {
                // Это директория, ищем файл внутри
                actualFilePath = normalized + ".md";
            } else {
                // Добавляем файл с именем последней части внутри директории
                actualFilePath = normalized + "/" + lastPart + ".md";
            }
        } else {
            // Просто имя файла без пути: "spec" -> spec/spec.md
            actualFilePath = normalized + "/" + normalized + ".md";
        }

        // Получаем содержимое markdown файла через Git API
        String ref = branchService.getCurrentBranch().getName();
        GitRepo repo = gitRepositoryService.getDocumentationGitRepository();
        if (repo == null || !Boolean.TRUE.equals(repo.getEnabled())) {
            throw new IllegalStateException("No active documentation repository configured");
        }

        String mdContent = adminClient.getFileContentRaw(
                repo.getUrl(),
                repo.getToken(),
                actualFilePath,
                ref
        );

        // This is the second attempt. For "api/rest/spec" the first try is "api/rest/spec/spec.md"
        // and this one is "api/rest/spec.md". For ".md" inputs and "x/x" slugs, both tries hit the
        // same file.
        if (mdContent == null) {
            // Пробуем альтернативный путь, если первый не сработал
            String altFilePath = normalized + ".md";
            mdContent = adminClient.getFileContentRaw(
                    repo.getUrl(),
                    repo.getToken(),
                    altFilePath,
                    ref
            );

            if (mdContent == null) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", normalized));
            }
            // actualFilePath must name the file that was really found, because the index lookup
            // and absolutePath below are derived from it.
            actualFilePath = altFilePath;
        }

        // Ищем узел в _index.json по пути к файлу
        JsonNode node = findNodeByAbsolutePath(actualFilePath);
        String title = extractTitleFromMarkdown(mdContent);
        String dirName = getDirNameFromPath(actualFilePath);

        DocumentationPageInfo info = new DocumentationPageInfo();
        if (node != null && node.has("id")) {
            // UUID.fromString throws IllegalArgumentException on a malformed id. Nothing catches
            // it here, so the whole request fails.
            info.setId(UUID.fromString(node.get("id").asText()));
        }
        // With no "# " heading, the title falls back to the file's base name, for example "spec"
        // for "api/rest/spec.md".
        info.setTitle(title != null ? title : dirName);
        // pagePath keeps the caller's form with one leading slash. It is not the resolved file
        // path.
        info.setPagePath("/" + normalized);
        info.setAbsolutePath(actualFilePath);
        info.setOrder(node != null && node.has("order") ? node.get("order").asInt() : 0);
        info.setHasChildren(node != null && node.has("has_children") && node.get("has_children").asBoolean());
        info.setTags(extractTags(node));
        info.setLinkedObjects(extractLinkedObjects(node));
        return info;
    }

    /**
     * Ищет узел в дереве _index.json по абсолютному пути файла (например, "api/rest/spec.md" или "api/rest/spec/spec.md").
     *
     * @param absolutePath относительный путь к файлу относительно корня документации
     * @return JsonNode узла, если найден, иначе null
     */
    private JsonNode findNodeByAbsolutePath(String absolutePath) {
        if (absolutePath == null || absolutePath.isBlank()) {
            return null;
        }

        // Убираем расширение .md, если есть
        String pathToSearch;
        if (absolutePath.endsWith(".md")) {
            String withoutExt = absolutePath.substring(0, absolutePath.length() - 3);
            // Если путь вида "a/dir/dir.md", то путь для поиска - родитель директории ("a")
            // Если путь вида "path/file.md", то путь для поиска - родительская директория ("path")
            String[] segments = withoutExt.split("/");
            // split drops trailing empty strings, so a path made only of slashes yields zero
            // segments.
            if (segments.length == 0) {
                return null;
            }
            // Проверяем, является ли последний сегмент именем файла внутри одноимённой директории
            if (segments.length >= 2 && segments[segments.length - 1].equals(segments[segments.length - 2])) {
                // Это файл внутри своей директории, его узел - сама директория:
                // "api/rest/spec/spec.md" -> "api/rest", "spec/spec.md" -> корень
                String dirPath = withoutExt.substring(0, withoutExt.lastIndexOf('/'));
                pathToSearch = dirPath.contains("/") ? dirPath.substring(0, dirPath.lastIndexOf('/')) : "";
            } else {
                // Путь к файлу: ищем в родительской директории
                if (segments.length == 1) {
                    // Файл в корне: "spec.md" -> пустой логический путь
                    pathToSearch = "";
                } else {
                    // "api/rest/spec.md" -> "api/rest"
                    pathToSearch = withoutExt.substring(0, withoutExt.lastIndexOf('/'));
                }
            }
        } else {
            // Without ".md" the whole path is walked as directories, and its last segment is then
            // looked up once more as a child.
            pathToSearch = absolutePath;
        }

        // Разбираем путь и ищем узел по сегментам
        JsonNode current = getRootIndex();
        // A root-level file such as "spec.md" (empty pathToSearch) searches the root's children
        // directly.
        // Worked example: for "api/rest/spec.md" and for "api/rest/spec/spec.md" this walks "api",
        // then "rest", and then looks up child "spec".
        String[] segments = pathToSearch.split("/");
        for (String segment : segments) {
            // Empty segments from doubled slashes are skipped rather than failing the lookup.
            if (!segment.isEmpty()) {
                current = findChildByDirNameInNode(current, segment);
                if (current == null) {
                    return null;
                }
            }
        }

        // Теперь ищем узел с именем файла (последний сегмент пути без расширения)
        // Если исходный путь был "api/rest/spec/spec.md", то ищем "spec" как имя файла
        // Если исходный путь был "api/rest/spec.md", то ищем "spec" в директории "api/rest"
        String fileName;
        if (absolutePath.endsWith(".md")) {
            String withoutExt = absolutePath.substring(0, absolutePath.length() - 3);
            String[] parts = withoutExt.split("/");
            fileName = parts[parts.length - 1];
        } else {
            fileName = absolutePath.substring(absolutePath.lastIndexOf('/') + 1);
        }

        // Ищем дочерний узел с именем файла
        return findChildByDirNameInNode(current, fileName);
    }

    @Override
    public DocumentationTreeResponse getTreeByPath(String pagePath) {
        if (pagePath == null || pagePath.isBlank()) {
            // Если путь пустой, возвращаем только корень
            DocumentationTreeLevel root = buildLevelFromNode(getRootIndex(), "");
            return new DocumentationTreeResponse(List.of(root));
        }

        String normalized = stripLeadingSlashes(pagePath);
        if (normalized.contains("..")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", "Path must end with .md"));
        }

        if (!normalized.endsWith(".md")) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", "Path must end with .md"));
        }

        // Убираем имя файла, оставляем путь до директории
        // Например, "sdk/java/spring/spring.md" -> "sdk/java/spring"
        // Или "sdk/java/spring/decorators.md" -> "sdk/java/spring"
        int lastSlash = normalized.lastIndexOf('/');
        // The file name is dropped, and lastSlash > 0 treats "spring.md" and "/x.md" as the root.
        // So "sdk/java/spring/decorators.md" gives levels for root, "sdk", "sdk/java" and
        // "sdk/java/spring".
        String logicalPath = lastSlash > 0 ? normalized.substring(0, lastSlash) : "";

        // Начинаем со корневого _index.json
        List<DocumentationTreeLevel> levels = new ArrayList<>();
        JsonNode current = getRootIndex();

        // Всегда добавляем корневой уровень
        levels.add(buildLevelFromNode(current, ""));

        // Если путь не пустой, продолжаем погружение
        if (!logicalPath.isEmpty()) {
            String[] segments = logicalPath.split("/");
            String currentPath = "";

            for (String segment : segments) {
                // Every directory on the path must exist in the index. One missing segment turns
                // the whole request into 404, with no partial tree.
                current = findChildByDirNameInNode(current, segment);
                if (current == null) {
                    // Если один из сегментов пути не найден, выбрасываем ошибку 404
                    throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", pagePath));
                }
                // currentPath accumulates without a leading slash, as "sdk", then "sdk/java", and
                // so on.
                currentPath = currentPath.isEmpty() ? segment : currentPath + "/" + segment;
                levels.add(buildLevelFromNode(current, currentPath));
            }
        }

        return new DocumentationTreeResponse(levels);
    }

    @Override
    public DocumentationPageByUuidResponse getPageByUuid(UUID uuid) {
        if (uuid == null) {
            throw new InvalidRequestException(AppCodeMessageKey.RESP_BAD_REQUEST, Map.of("0", "null"));
        }

        // Файл всегда в корне с фиксированным именем
        String uuidIndexPath = "_pages_by_uuid.json";

        String ref = branchService.getCurrentBranch().getName();
        GitRepo repo = gitRepositoryService.getDocumentationGitRepository();
        if (repo == null || !Boolean.TRUE.equals(repo.getEnabled())) {
            throw new IllegalStateException("No active documentation repository configured");
        }

        // Пытаемся получить файл из Git API
        String uuidIndexContent = adminClient.getFileContentRaw(
                repo.getUrl(),
                repo.getToken(),
                uuidIndexPath,
                ref
        );

        // A blank file is treated the same as a missing one: the UUID is reported as not found.
        if (uuidIndexContent == null || uuidIndexContent.isBlank()) {
            // Индекс UUID отсутствует или пуст
            log.warn("Файл {} не найден. Поиск по UUID невозможен.", uuidIndexPath);
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", uuid.toString()));
        }

        // Парсим _pages_by_uuid.json
        String mdPath;
        try {
            // The file must be a flat JSON object of UUID string to path. Non-string values make
            // readValue throw, which ends up as the format error below.
            Map<String, String> uuidToPath = objectMapper.readValue(
                    uuidIndexContent,
                    new TypeReference<>() {}
            );

            mdPath = uuidToPath.get(uuid.toString());
            // Only mappings to ".md" files are served. Any other target counts as not found.
            if (mdPath == null || !mdPath.endsWith(".md")) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", uuid.toString()));
            }
        } catch (PageNotFoundException e) {
            throw e;
        } catch (Exception e) {
            log.error("Ошибка парсинга {}: {}", uuidIndexPath, e.getMessage(), e);
            // The cause is logged above but not attached to this exception.
            throw new RuntimeException("Неверный формат _pages_by_uuid.json");
        }

        // Загружаем содержимое markdown файла через Git API
        String pageContent = adminClient.getFileContentRaw(
                repo.getUrl(),
                repo.getToken(),
                mdPath,
                ref
        );

        if (pageContent == null) {
            log.warn("Файл {} не найден в репозитории по ссылке '{}'", mdPath, ref);
            throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", uuid.toString()));
        }

        // Получаем метаданные страницы (id, title, tags, linkedObjects)
        DocumentationPageInfo pageInfo = getPageInfoByContentPath(mdPath);

        // Формируем ответ
        DocumentationPageByUuidResponse response = new DocumentationPageByUuidResponse();
        // The UUID comes from the _index.json node, not the requested one. It is null when the
        // node has no id.
        response.setUuid(pageInfo.getId());
        // The mapped path may start with "/". The response always carries it without the leading
        // slash.
        response.setFilePath(mdPath.startsWith("/") ? mdPath.substring(1) : mdPath);
        response.setTitle(pageInfo.getTitle());
        response.setTags(pageInfo.getTags());
        response.setLinkedObjects(pageInfo.getLinkedObjects());
        response.setContent(pageContent);

        return response;
    }

    @Override
    public DocumentationTreeLevel getLevel(String levelPath) {
        final JsonNode targetNode;
        final String effectiveLevelPath;

        if (levelPath == null || levelPath.isBlank()) {
            // Нет параметра — возвращаем корень
            targetNode = getRootIndex();
            // "." marks the root. buildLevelFromNode then builds child paths without a leading
            // level segment, and the root never gets a parentPageUUID.
            effectiveLevelPath = ".";
        } else {
            String normalized = stripLeadingSlashes(levelPath);
            // Валидация формата
            if (normalized.contains("..") ||
                    normalized.contains("//") ||
                    normalized.startsWith("/") ||
                    normalized.endsWith("/") ||
                    normalized.endsWith(".md")) {
                throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH, Map.of("0", levelPath));
            }
            effectiveLevelPath = normalized;
            targetNode = findNodeByPath(normalized);
            if (targetNode == null) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", levelPath));
            }
        }

        // Строим уровень из найденного узла
        DocumentationTreeLevel level = buildLevelFromNode(targetNode, effectiveLevelPath);

        // Устанавливаем parentPageUUID из самого узла
        if (!".".equals(effectiveLevelPath) && targetNode.has("id")) {
            try {
                // Unlike the page lookups, a malformed id here is only logged. The level is still
                // returned without parentPageUUID.
                level.setParentPageUUID(UUID.fromString(targetNode.get("id").asText()));
            } catch (Exception e) {
                log.warn("Неверный UUID в узле: {}", targetNode.get("id").asText());
            }
        }

        return level;
    }

    /**
     * Ищет страницы документации по названию в дереве корневого _index.json.
     * @param query поисковый запрос
     * @param page номер страницы (0-based)
     * @param size размер страницы
     * @return результаты поиска с пагинацией и общим количеством
     */
    @Override
    public SearchResultWithTotal searchPagesWithTotal(String query, int page, int size) {
        // A blank query returns an empty result with total 0 and skips loading the index.
        if (query == null || query.isBlank()) {
            return new SearchResultWithTotal(new ArrayList<>(), 0L);
        }

        // Size is clamped to 1..100 and page to at least 0. For example, size 0 becomes 1, size
        // 500 becomes 100, and page -3 becomes 0.
        int pageSize = Math.min(Math.max(size, 1), 100);
        int pageNum = Math.max(0, page);
        // Lowercasing uses the default locale, and the comparator below relies on the same
        // lowercasing for exact matches.
        String normalizedQuery = query.toLowerCase().trim();

        List<DocumentationSearchResult> allResults = new ArrayList<>();
        searchInNodeByTitle(getRootIndex(), "", normalizedQuery, allResults);

        // Сортировка: точные совпадения по названию — первыми, затем остальные
        allResults.sort((a, b) -> {
            String titleA = a.getTitle().toLowerCase();
            String titleB = b.getTitle().toLowerCase();

            boolean aExact = titleA.equals(normalizedQuery);
            boolean bExact = titleB.equals(normalizedQuery);

            if (aExact && !bExact) return -1;
            if (!aExact && bExact) return 1;
            // Если оба точные или оба не точные — сортируем по алфавиту
            return a.getTitle().compareTo(b.getTitle());
        });

        // Пагинация
        int startIndex = pageNum * pageSize;
        List<DocumentationSearchResult> paginatedResults = new ArrayList<>();
        if (startIndex < allResults.size()) {
            int endIndex = Math.min(startIndex + pageSize, allResults.size());
            // The sublist is copied, so the result does not share the backing list.
            paginatedResults = new ArrayList<>(allResults.subList(startIndex, endIndex));
        }

        // The total counts all matches before pagination, so callers can compute the page count.
        return new SearchResultWithTotal(paginatedResults, allResults.size());
    }

    /**
     * Рекурсивно ищет в узле совпадения по названию.
     * @param node текущий узел _index.json
     * @param currentPath текущий путь (например, "/sdk/java/spring")
     * @param query нормализованный поисковый запрос (lowercase, trim)
     * @param results список для накопления результатов поиска
     */
    private void searchInNodeByTitle(JsonNode node, String currentPath, String query, List<DocumentationSearchResult> results) {
        var childPagesNode = node != null ? node.get("child_pages") : null;
        if (childPagesNode == null || !childPagesNode.isArray()) {
            return;
        }

        for (var child : childPagesNode) {
            if (!child.isObject()) continue;

            // Title falls back to dir_name and then "Untitled". The title is what is matched, so a
            // page with no title is searched by its dir_name.
            String title = child.has("title") && child.get("title").isTextual()
                    ? child.get("title").asText().trim()
                    : (child.has("dir_name") ? child.get("dir_name").asText().trim() : "Untitled");

            // dir_name takes precedence over slug. Children with neither are skipped, and so are
            // their subtrees.
            String dirName = null;
            if (child.has("dir_name") && child.get("dir_name").isTextual()) {
                dirName = child.get("dir_name").asText().trim();
            } else if (child.has("slug") && child.get("slug").isTextual()) {
                dirName = child.get("slug").asText().trim();
            }
            if (dirName == null || dirName.isEmpty()) continue;

            // Проверка совпадения по названию
            if (title.toLowerCase().contains(query.toLowerCase())) {
                String fullPath = currentPath.isEmpty()
                        ? "/" + dirName
                        : currentPath + "/" + dirName;
                String pathWithExtension = fullPath;
                if (!fullPath.toLowerCase().endsWith(".md")) {
                    pathWithExtension = fullPath + ".md";
                }

                DocumentationSearchResult result = new DocumentationSearchResult();
                // Without an id, a random UUID is made on every search, so it is not stable
                // between calls.
                result.setId(child.has("id") ? UUID.fromString(child.get("id").asText()) : UUID.randomUUID());
                result.setTitle(title);
                result.setPagePath(pathWithExtension);

                boolean isDirectory = child.has("has_children") && child.get("has_children").asBoolean();
                result.setIsDirectory(isDirectory);
                result.setParentPath(currentPath.isEmpty() ? "/" : currentPath);

                // Directories are never returned as hits, but the recursion below still searches
                // inside them.
                if(!isDirectory){
                    results.add(result);
                }
            }

            // Рекурсивный поиск в подстраницах
            if (child.has("child_pages") && child.get("child_pages").isArray()) {
                // Paths here carry a leading slash, as in "/sdk/java". The hit's pagePath is that
                // path plus ".md", not the dir/dir.md form used by the tree.
                String nextPath = currentPath.isEmpty() ? "/" + dirName : currentPath + "/" + dirName;
                searchInNodeByTitle(child, nextPath, query, results);
            }
        }
    }

    /**
     * Преобразует JSON-узел _index.json в DocumentationTreeLevel.
     *
     * @param node      узел _index.json
     * @param levelPath логический путь уровня ("." для корня, иначе "a/b/c")
     */
    private DocumentationTreeLevel buildLevelFromNode(JsonNode node, String levelPath) {
        DocumentationTreeLevel level = new DocumentationTreeLevel();

        // Both branches store levelPath unchanged, so "." stays "." and "" stays "".
        if (".".equals(levelPath)) {
            level.setLevelPath(".");
        } else {
            level.setLevelPath(levelPath);
        }

        List<DocumentationPageInfo> pages = new ArrayList<>();
        // The node must be non-null here. Callers pass the root or a node already found.
        JsonNode childPagesNode = node.get("child_pages");

        if (childPagesNode != null && childPagesNode.isArray()) {
            for (JsonNode child : childPagesNode) {
                if (!child.isObject()) continue;

                String dirName = null;
                if (child.has("dir_name") && child.get("dir_name").isTextual()) {
                    dirName = child.get("dir_name").asText().trim();
                } else if (child.has("slug") && child.get("slug").isTextual()) {
                    // fallback на slug, если dir_name отсутствует
                    dirName = child.get("slug").asText().trim();
                }
                if (dirName == null || dirName.isEmpty()) continue;

                String title = child.has("title") && child.get("title").isTextual()
                        ? child.get("title").asText().trim()
                        : dirName;

                // has_children — из JSON или по факту наличия child_pages
                boolean hasChildren = false;
                // An explicit has_children wins even when it contradicts child_pages. Only when it
                // is absent does a non-empty child_pages count.
                if (child.has("has_children")) {
                    hasChildren = child.get("has_children").asBoolean();
                } else {
                    JsonNode childChildPages = child.get("child_pages");
                    hasChildren = childChildPages != null && childChildPages.isArray() && childChildPages.size() > 0;
                }

                // Формируем pagePath и absolutePath по соглашению:
                // <levelPath>/<dirName>/<dirName>.md
                String pagePath;
                String absolutePath;
                // Every child is assumed to follow the dir/dir.md layout. Under root "." or ""
                // (from getTreeByPath) no level prefix is added.
                if (".".equals(levelPath) || levelPath.isEmpty()) {
                    pagePath = "/" + dirName + "/" + dirName + ".md";
                    absolutePath = dirName + "/" + dirName + ".md";
                } else {
                    pagePath = "/" + levelPath + "/" + dirName + "/" + dirName + ".md";
                    absolutePath = levelPath + "/" + dirName + "/" + dirName + ".md";
                }

                DocumentationPageInfo info = new DocumentationPageInfo();
                // A child with no id gets a fresh random UUID on every call. A malformed id throws
                // and fails the whole level.
                info.setId(child.has("id") ? UUID.fromString(child.get("id").asText()) : UUID.randomUUID());
                info.setTitle(title);
                info.setOrder(child.has("order") ? child.get("order").asInt() : 0);
                info.setHasChildren(hasChildren);
                info.setPagePath(pagePath);
                info.setAbsolutePath(absolutePath);
                info.setTags(extractTags(child));
                info.setLinkedObjects(extractLinkedObjects(child));

                pages.add(info);
            }
        }

        // Сортировка: по order, затем по title
        pages.sort((a, b) -> {
            int c = Integer.compare(a.getOrder(), b.getOrder());
            if (c != 0) return c;
            return a.getTitle().compareTo(b.getTitle());
        });


        level.setPages(pages);

        // ⚠️ parentPageUUID будет установлен в getLevel() — после вызова buildLevelFromNode

        return level;
    }

    /**
     * Удаляет начальные слэши из пути (/ или //), возвращая чистый путь.
     */
    private String stripLeadingSlashes(String s) {
        if (s == null) return "";
        // All leading slashes are removed, so "//a" becomes "a". Null becomes "", which callers
        // then treat as empty.
        return s.replaceAll("^/+", "");
    }

    /**
     * Возвращает путь к родительской директории.
     * Пример: "foo/bar/baz.md" → "foo/bar"
     */
    private String getParentPath(String filePath) {
        int lastSlash = filePath.lastIndexOf('/');
        if (lastSlash <= 0) {
            return ""; // корень или ошибка
        }
        return filePath.substring(0, lastSlash);
    }

    /**
     * Извлекает имя элемента (dir_name) из пути: "spring/axenapi-spring.md" → "axenapi-spring"
     */
    private String getDirNameFromPath(String filePath) {
        int lastSlash = filePath.lastIndexOf('/');
        // Without a slash the whole string is the base name. Only a lowercase ".md" suffix is
        // removed.
        String baseName = lastSlash >= 0 ? filePath.substring(lastSlash + 1) : filePath;
        return baseName.endsWith(".md") ? baseName.substring(0, baseName.length() - 3) : baseName;
    }

    /**
     * Извлекает заголовок из содержимого markdown по шаблону ^#\s+(.+)$.
     */
    private String extractTitleFromMarkdown(String content) {
        // MULTILINE lets ^ match at any line start, so the first "# " line anywhere wins. "##"
        // headings do not match because a whitespace character must follow the single "#".
        Matcher matcher = MARKDOWN_HEADING_PATTERN.matcher(content);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }

    /**
     * Ищет дочерний узел по dir_name в массиве child_pages.
     */
    private JsonNode findChildByDirName(ArrayNode children, String dirName) {
        // This matches dir_name only, with no slug fallback, and uses asText, so a non-text
        // dir_name is compared by its text form.
        for (JsonNode child : children) {
            if (child.isObject()) {
                JsonNode dirNameNode = child.get("dir_name");
                if (dirNameNode != null && dirName.equals(dirNameNode.asText())) {
                    return child;
                }
            }
        }
        return null;
    }

    @Override
    public boolean hasChildren(String relativeDirPath) {
        String normalized = stripLeadingSlashes(relativeDirPath);
        // Empty or null input means the documentation root.
        if (normalized.isEmpty()) normalized = ".";

        // Путь к _index.json
        String indexPath;
        if (normalized.equals(".")) {
            indexPath = "_index.json";
        } else {
            // This reads a per-directory _index.json straight from the repository. It does not use
            // the cached root tree, so the two can disagree.
            indexPath = normalized + "/_index.json";
        }

        // Получаем содержимое _index.json через Git API
        String ref = branchService.getCurrentBranch().getName();
        GitRepo repo = gitRepositoryService.getDocumentationGitRepository();
        if (repo == null || !Boolean.TRUE.equals(repo.getEnabled())) {
            // Unlike the other methods, a missing or disabled repository gives false here instead
            // of throwing.
            return false; // фолбэк
        }

        String indexContent = adminClient.getFileContentRaw(
                repo.getUrl(),
                repo.getToken(),
                indexPath,
                ref
        );

        if (indexContent == null) {
            return false; // файл не найден — дочерних нет
        }

        try {
            // A top-level JSON value that is not an object fails this cast. That is caught below
            // and reported as false.
            ObjectNode node = (ObjectNode) objectMapper.readTree(indexContent);
            var childPages = node.get("child_pages");
            return childPages != null && childPages.isArray() && childPages.size() > 0;
        } catch (Exception e) {
            log.warn("Ошибка при проверке hasChildren для {}: {}", relativeDirPath, e.getMessage());
            return false;
        }
    }

    /**
     * Извлекает теги из child_pages[].tags (массив строк).
     */

    private List<String> extractTags(JsonNode childNode) {
        if (childNode == null || !childNode.has("tags") || !childNode.get("tags").isArray()) {
            // Returns a new mutable list. linked_objects below returns an immutable empty list
            // instead.
            return new ArrayList<>();
        }
        List<String> tags = new ArrayList<>();
        ArrayNode tagsArray = (ArrayNode) childNode.get("tags");
        for (JsonNode tag : tagsArray) {
            if (tag.isTextual()) {
                tags.add(tag.asText());
            }
        }
        return tags;
    }

    /**
     * Извлекает linked_objects из child_pages[].linked_objects.
     *
     */
    private List<LinkedObject> extractLinkedObjects(JsonNode node) {
        if (node == null || !node.has("linked_objects") || !node.get("linked_objects").isArray()) {
            return Collections.emptyList();
        }
        List<LinkedObject> linked = new ArrayList<>();
        // Entries lacking either type or id are dropped silently, without a warning.
        node.get("linked_objects").forEach(n -> {
            if (n.has("type") && n.has("id")) {
                try {
                    String typeStr = n.get("type").asText();
                    String idStr = n.get("id").asText();
                    // Locale.ROOT keeps the uppercasing independent of the server locale. An
                    // unknown type makes fromValue fail, and only that entry is logged and
                    // skipped.
                    LinkedObject.TypeEnum typeEnum = LinkedObject.TypeEnum.fromValue(typeStr.toUpperCase(Locale.ROOT));
                    UUID uuid = UUID.fromString(idStr);
                    linked.add(new LinkedObject(typeEnum, uuid));
                } catch (Exception e) {
                    log.warn("Неверная ссылка в linked_objects: {}", n, e);
                }
            }
        });
        return linked;
    }

    /**
     * Ищет узел в дереве _index.json по логическому пути.
     * <p>
     * Пример: если logicalPath = "sdk/java/spring", ищет в корневом child_pages -> child_pages('sdk') ->
     * child_pages('java') -> child_pages('spring').
     * </p>
     *
     * @param logicalPath логический путь файла относительно корня документации
     * @return JsonNode найденной страницы, или null если не найдено
     */
    private JsonNode findNodeByPath(String logicalPath) {
        // Empty means the root. The caller in getLevel never passes empty, because blank input is
        // handled there.
        if (logicalPath == null || logicalPath.isEmpty()) {
            return getRootIndex();
        }

        String[] segments = logicalPath.split("/");
        JsonNode current = getRootIndex();

        for (String segment : segments) {
            if (segment.isEmpty()) {
                continue;
            }
            current = findChildByDirNameInNode(current, segment);
            if (current == null) {
                return null;
            }
        }

        return current;
    }

    /**
     * Ищет дочерний узел по dir_name в массиве child_pages.
     *
     * @param parent  родительский узел
     * @param dirName имя директории/файла для поиска
     * @return JsonNode найденного узла, или null если не найдено
     */
    private JsonNode findChildByDirNameInNode(JsonNode parent, String dirName) {
        // When several children share a name, one with a non-empty child_pages is preferred. A
        // plain file entry is used only if no such directory entry exists.
        var childPages = parent != null ? parent.get("child_pages") : null;
        if (childPages == null || !childPages.isArray()) {
            return null;
        }

        // Сначала ищем среди узлов с непустым child_pages
        for (var child : childPages) {
            if (!child.isObject()) continue;
            String candidateDirName = null;
            if (child.has("dir_name") && child.get("dir_name").isTextual()) {
                candidateDirName = child.get("dir_name").asText();
            } else if (child.has("slug") && child.get("slug").isTextual()) {
                candidateDirName = child.get("slug").asText();
            }

            // dir_name beats slug, and names are compared exactly, case-sensitive and untrimmed.
            if (dirName.equals(candidateDirName)) {
                // Если это узел с детьми, возвращаем сразу
                if (child.has("child_pages") && child.get("child_pages").isArray() && child.get("child_pages").size() > 0) {
                    return child;
                }
            }
        }

        // Если не найдено среди узлов с детьми, ищем любой узел с этим именем
        for (var child : childPages) {
            if (!child.isObject()) continue;
            String candidateDirName = null;
            if (child.has("dir_name") && child.get("dir_name").isTextual()) {
                candidateDirName = child.get("dir_name").asText();
            } else if (child.has("slug") && child.get("slug").isTextual()) {
                candidateDirName = child.get("slug").asText();
            }

            if (dirName.equals(candidateDirName)) {
                return child; // Возвращаем даже если нет детей (это файл)
            }
        }

        return null;
    }

    @Override
    public byte[] getFileContent(String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            throw new IllegalArgumentException("File path cannot be null or empty");
        }

        // Убираем начальный слеш, если есть
        String normalizedFilePath = filePath.startsWith("/") ? filePath.substring(1) : filePath;

        String ref = branchService.getCurrentBranch().getName();
        GitRepo repo = gitRepositoryService.getDocumentationGitRepository();
        if (repo == null || !Boolean.TRUE.equals(repo.getEnabled())) {
            throw new IllegalStateException("No active documentation repository configured");
        }

        String fileContent = adminClient.getFileContentRaw(
                repo.getUrl(),
                repo.getToken(),
                normalizedFilePath,
                ref
        );

        if (fileContent == null) {
            throw new IllegalArgumentException("File does not exist: " + normalizedFilePath);
        }

        // The file arrives as a String from the client and is re-encoded as UTF-8 bytes.
        return fileContent.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads the file from the repository and branch that the context resolves to for the caller,
     * through the admin service.
     */
    @Override
    public byte[] getFileContent(String filePath, DocumentationRepositoryContext ctx) {
        ResolvedDocumentationScope scope = documentationAccessService.resolve(ctx);
        return adminService.getFileContentBytes(scope.repository().getId(), filePath, scope.branchName());
    }

    @Override
    public String getContentType(String fileName) {
        if (fileName == null) {
            return "application/octet-stream";
        }

        // Matching is by extension only, ignoring case. Anything unlisted, including ".md", is
        // served as application/octet-stream.
        String lowerFileName = fileName.toLowerCase();

        // Изображения
        if (lowerFileName.endsWith(".png")) {
            return "image/png";
        } else if (lowerFileName.endsWith(".jpg") || lowerFileName.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lowerFileName.endsWith(".gif")) {
            return "image/gif";
        } else if (lowerFileName.endsWith(".svg")) {
            return "image/svg+xml";
        }

        // Документы
        else if (lowerFileName.endsWith(".pdf")) {
            return "application/pdf";
        } else if (lowerFileName.endsWith(".txt")) {
            return "text/plain";
        } else if (lowerFileName.endsWith(".json")) {
            return "application/json";
        } else if (lowerFileName.endsWith(".xml")) {
            return "application/xml";
        }

        // Веб
        else if (lowerFileName.endsWith(".html") || lowerFileName.endsWith(".htm")) {
            return "text/html";
        } else if (lowerFileName.endsWith(".css")) {
            return "text/css";
        } else if (lowerFileName.endsWith(".js")) {
            return "application/javascript";
        }

        // По умолчанию
        return "application/octet-stream";
    }

    @Override
    public Path getBaseDir() {
        // The cloud provider has no local base directory. Every call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
}
