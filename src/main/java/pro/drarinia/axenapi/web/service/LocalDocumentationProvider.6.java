package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageConflictException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.DocumentPageRef;
import pro.drarinia.axenapi.web.model.MoveDocumentPageRequest;
import pro.drarinia.axenapi.web.model.PageMoveLinkImpact;
import pro.drarinia.axenapi.web.model.PageMovePreviewResponse;
import pro.drarinia.axenapi.web.model.PageMovePreviewResponsePage;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationEditLock;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationLinkGraphNotReadyException;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationReadOnlyException;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphBuildService;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphChange;
import pro.drarinia.axenapi.web.service.linkgraph.PageMoveLinkService;

/**
 * Documentation provider over a local directory tree for non-cloud profiles. The link graph, edit
 * lock and move-link beans are optional, and every use is guarded by a null check, so without them
 * the related step is simply skipped.
 */
@Slf4j
@Component
@NonCloudProfile
public class LocalDocumentationProvider implements DocumentationProvider {

    private Path baseDir;
    private final LocalGitRepositoryService localGitRepositoryService;
    private final IndexJsonService indexJsonService;

    @Autowired(required = false)
    private LinkGraphBuildService linkGraphBuildService;
    @Autowired(required = false)
    private DocumentationEditLock documentationEditLock;
    @Autowired(required = false)
    private PageMoveLinkService pageMoveLinkService;

    /**
     * Предпросмотр перемещения страницы документации в другой каталог и(или) на другую позицию:
     * вычисляет целевой путь, затрагиваемые ссылки и файлы без изменения репозитория.
     */
    public PageMovePreviewResponse previewPageMove(MoveDocumentPageRequest request) {
        // The repository is prepared and writability checked before any path is read. Any
        // IOException ends as a BadRequestException with the move error key.
        try {
            ensureRepositoryReady();
            assertDocumentationWritable();

            if (request.getPage() == null || request.getPage().getRelativePath() == null
                    || request.getPage().getRelativePath().isBlank()) {
                throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", "Отсутствует page.relativePath"));
            }

            String destinationDirectory = request.getDestinationDirectory();
            boolean hasDestination = destinationDirectory != null && !destinationDirectory.isBlank();
            Integer requestedOrder = request.getOrder();
            // At least one of destination and order is required; a request with neither changes
            // nothing.
            if (!hasDestination && requestedOrder == null) {
                throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", "Укажите destinationDirectory и/или order"));
            }

            String sourceRelativePath = stripLeadingSlashes(request.getPage().getRelativePath());
            validatePath(sourceRelativePath);

            final ObjectNode rootIndex = indexJsonService.read(baseDir);
            final Path sourcePath = resolveDocumentationPath(sourceRelativePath, rootIndex);

            // The startsWith check rejects any resolved path outside the documentation root, for
            // example one reached through "..", and reports it as not found.
            if (sourcePath == null || !sourcePath.startsWith(baseDir)) {
                throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", sourceRelativePath));
            }

            String id = resolvePageId(request.getPage(), sourcePath);
            final PageParentContext sourceParent = findPageParentContext(rootIndex, baseDir, id);
            final Path sourcePage;
            final ObjectNode sourceNode;
            final boolean fileBased;
            final boolean dirBased;

            // When the index lists the page under a parent, the index entry decides whether it is
            // a single .md file or a directory. Otherwise the filesystem decides, and a path that
            // is neither fails as not found.
            if (sourceParent != null) {
                RenameSource resolvedSource = resolveRenameSource(sourcePath, sourceParent.parentDir(), sourceParent.childNode());
                sourcePage = resolvedSource.sourcePath();
                fileBased = resolvedSource.fileBased();
                dirBased = !fileBased;
                validateExistingRenameSource(resolvedSource);
                sourceNode = sourceParent.childNode();
            } else {
                sourcePage = sourcePath;
                fileBased = Files.isRegularFile(sourcePage);
                dirBased = Files.isDirectory(sourcePage);
                if (!fileBased && !dirBased) {
                    throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", sourceRelativePath));
                }
                sourceNode = findSourceChildNode(rootIndex, id, sourcePage.getParent());
            }
            // A page with no parent directory cannot be moved.
            final Path oldParent = sourcePage.getParent();
            if (oldParent == null) {
                throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", "Нельзя переместить корневую страницу"));
            }

            Path targetParent;
            // Without a destination the page stays in its current parent, so only the order can
            // change.
            if (hasDestination) {
                String targetParentRelativePath = stripLeadingSlashes(destinationDirectory);
                validatePath(targetParentRelativePath);
                Path rawTargetPath = resolveDocumentationPath(targetParentRelativePath, rootIndex);
                if (rawTargetPath == null || !rawTargetPath.startsWith(baseDir)) {
                    throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", targetParentRelativePath));
                }
                // An existing directory is used as the new parent as it is. A .md file target
                // would become a directory page named by its index dir_name, or by the sanitized
                // file name without ".md" when dir_name is missing or blank.
                if (Files.isDirectory(rawTargetPath)) {
                    targetParent = rawTargetPath;
                } else if (Files.isRegularFile(rawTargetPath) && rawTargetPath.getFileName().toString().endsWith(".md")) {
                    // Target is a file-based page: it would become a directory page holding the moved page
                    String targetFileName = rawTargetPath.getFileName().toString();
                    Path targetParentOfTarget = rawTargetPath.getParent();
                    if (targetParentOfTarget == null) {
                        throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                                Map.of("0", "Нельзя конвертировать корневую страницу"));
                    }
                    String targetPageId = extractPageId(rawTargetPath);
                    String targetTitle = targetFileName.endsWith(".md")
                            ? targetFileName.substring(0, targetFileName.length() - 3) : targetFileName;
                    // Backslashes become "/" so the relative path splits into the same segments
                    // the index lookup uses. An empty path means the target sits at the root, and
                    // the root node is searched.
                    String targetParentRel = baseDir.relativize(targetParentOfTarget).toString().replace("\\", "/");
                    String[] targetParts = targetParentRel.isEmpty() ? new String[0] : targetParentRel.split("/");
                    ObjectNode targetParentNode = findNodeByPath(rootIndex, targetParts);
                    ObjectNode targetChild = null;
                    if (targetParentNode != null && targetParentNode.has("child_pages")) {
                        targetChild = findChildById((ArrayNode) targetParentNode.get("child_pages"), targetPageId);
                        // The title defaults to the file name without ".md" and is replaced by the
                        // index title when the parent lists this page.
                        if (targetChild != null && targetChild.has("title")) {
                            targetTitle = targetChild.get("title").asText();
                        }
                    }
                    String newTargetDirName;
                    if (targetChild != null && targetChild.has("dir_name") && !targetChild.get("dir_name").asText().trim().isEmpty()) {
                        newTargetDirName = targetChild.get("dir_name").asText().trim();
                    } else {
                        newTargetDirName = sanitizeName(targetFileName.endsWith(".md")
                                ? targetFileName.substring(0, targetFileName.length() - 3) : targetFileName);
                    }
                    Path newTargetDir = targetParentOfTarget.resolve(newTargetDirName);
                    String originalTargetFileName = rawTargetPath.getFileName().toString();
                    Path dstFile = newTargetDir.resolve(originalTargetFileName);
                    // An existing directory with the chosen name is a conflict unless it can be
                    // reused for the conversion.
                    if (Files.exists(newTargetDir)
                            && !canReuseTargetDirectoryForFileConversion(newTargetDir, rawTargetPath, originalTargetFileName)) {
                        throw new PageConflictException(AppCodeMessageKey.RESP_PAGE_CONFLICT, Map.of("0", newTargetDirName));
                    }
                    targetParent = newTargetDir;
                } else {
                    throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", targetParentRelativePath));
                }
            } else {
                targetParent = oldParent;
            }

            String pageFileName = sourcePage.getFileName().toString();
            String pageDirName = resolvePageDirName(fileBased, pageFileName, sourceNode);
            // The target is normalized and checked against baseDir again, so that a directory name
            // taken from the index cannot place the page outside the root.
            Path targetPage = targetParent.resolve(pageDirName).normalize();
            if (!targetPage.startsWith(baseDir)) {
                throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", targetPage.toString()));
            }

            // A move is physical only when the path changes on disk. A file page kept in the same
            // parent is never physical, because only its order would change, even though
            // targetPage names a directory.
            boolean physicalMove = !sourcePage.equals(targetPage)
                    && (!fileBased || !oldParent.equals(targetParent));
            // An existing target is a conflict unless the reuse check for this page kind accepts
            // it.
            if (physicalMove && Files.exists(targetPage)) {
                boolean reusableSourceDir = fileBased
                        && canReuseSourcePageDirectory(targetPage, sourcePage, pageFileName, sourceNode);
                boolean reusableDirectorySource = dirBased
                        && canReuseDirectoryPageForMove(targetPage, sourcePage, sourceNode);
                if (!reusableSourceDir && !reusableDirectorySource) {
                    throw new PageConflictException(AppCodeMessageKey.RESP_PAGE_CONFLICT, Map.of("0", pageDirName));
                }
                if (reusableDirectorySource) {
                    deleteDirectoryRecursively(targetPage);
                } else if (reusableSourceDir) {
                    deleteDirectoryRecursively(targetPage);
                }
            }

            PageMoveLinkService.PageMoveRelationships moveRelationships = null;
            Map<String, String> layoutPathRemap = new LinkedHashMap<>();
            Path oldMdForLinks = null;
            Path newMdForLinks = null;
            Path oldPageDirForLinks = null;
            // Links are analysed only for a physical move with both link services present.
            // Otherwise the preview reports empty inbound and outbound lists.
            if (physicalMove && pageMoveLinkService != null && linkGraphBuildService != null) {
                try {
                    // For a directory page the markdown name comes from the index "file_content"
                    // and falls back to the directory name plus ".md". For example, directory
                    // "api" without file_content gives "api/api.md".
                    String mdFileNameForLinks = fileBased
                            ? pageFileName
                            : (sourceNode != null && sourceNode.has("file_content")
                                    ? sourceNode.get("file_content").asText() : pageDirName + ".md");
                    oldMdForLinks = fileBased ? sourcePage : sourcePage.resolve(mdFileNameForLinks);
                    newMdForLinks = targetPage.resolve(mdFileNameForLinks);
                    // For a file page the page directory used for link resolution is its parent;
                    // for a directory page it is the page itself.
                    oldPageDirForLinks = fileBased ? oldParent : sourcePage;
                    moveRelationships = pageMoveLinkService.preparePageMove(
                            baseDir, id, oldPageDirForLinks, targetPage, oldMdForLinks, newMdForLinks, layoutPathRemap);
                } catch (DocumentationLinkGraphNotReadyException graphEx) {
                    log.error("Перенос запрещён: граф ссылок не готов: {}", graphEx.getMessage());
                    // A null message is replaced by the class name because Map.of rejects null
                    // values.
                    throw new BadRequestException(AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_GRAPH_NOT_READY,
                            Map.of("0", graphEx.getMessage() != null ? graphEx.getMessage() : graphEx.getClass().getSimpleName()));
                } catch (BadRequestException staleEx) {
                    throw staleEx;
                } catch (Exception discoveryEx) {
                    log.error("Не удалось проверить связи до переноса: {}", discoveryEx.getMessage(), discoveryEx);
                    throw new BadRequestException(AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_REWRITE_FAILED,
                            Map.of("0", discoveryEx.getMessage() != null ? discoveryEx.getMessage() : discoveryEx.getClass().getSimpleName()));
                }
            }

            PageMovePreviewResponsePage page = new PageMovePreviewResponsePage();
            page.setRelativePath(toRepositoryRelativePath(sourcePage));
            page.setTargetRelativePath(toRepositoryRelativePath(targetPage));
            PageMovePreviewResponse response = new PageMovePreviewResponse();
            if (moveRelationships == null) {
                response.setInbound(List.of());
                response.setOutbound(List.of());
            } else {
                response.setInbound(moveRelationships.incoming().stream()
                        .map(row -> toPageMoveLinkImpact(row, PageMoveLinkImpact.DirectionEnum.INCOMING)).toList());
                response.setOutbound(moveRelationships.outgoing().stream()
                        .map(row -> toPageMoveLinkImpact(row, PageMoveLinkImpact.DirectionEnum.OUTGOING)).toList());
            }
            response.setFiles(collectRepositoryRelativeFiles(sourcePage));
            response.setWarnings(List.of());
            response.setPage(page);
            return response;
        } catch (IOException e) {
            log.error("Ошибка при перемещении страницы: {}", e.getMessage(), e);
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_SERVER_MOVE_PAGE,
                    Map.of("0", e.getMessage()));
        }
    }

    private record PageParentContext(Path parentDir, ObjectNode parentNode, ObjectNode childNode) {
    }

    private record RenameSource(Path sourcePath, boolean fileBased) {
    }

    private PageMoveLinkImpact toPageMoveLinkImpact(LinkGraphBuildService.RelationshipRow row, PageMoveLinkImpact.DirectionEnum direction) {
        PageMoveLinkImpact impact = new PageMoveLinkImpact();
        // pageUuid may be null. A non-null value must be a valid UUID string, or UUID.fromString
        // throws IllegalArgumentException.
        impact.setPageUuid(row.pageUuid() != null ? UUID.fromString(row.pageUuid()) : null);
        impact.setSourceFilePath(row.sourceFilePath());
        impact.setLineNumber(row.lineNumber());
        impact.setOriginalText(row.originalText());
        impact.setOldResolvedPath(row.oldResolvedPath());
        impact.setLinkTarget(row.linkTarget());
        impact.setDirection(direction);
        return impact;
    }

    private String resolvePageId(DocumentPageRef pageRef, Path sourcePageDir) throws IOException {
        // An explicit id in the request takes precedence over one read from disk.
        if (pageRef.getId() != null) {
            return pageRef.getId().toString();
        }
        return extractPageId(sourcePageDir);
    }

    /**
     * The new parent is handled first. The old parent is handled only when it is a different node
     * instance, so a reorder within one parent is fixed once.
     */
    private void finalizeOrdersAfterMove(ObjectNode oldParentNode, ObjectNode newParentNode) {
        if (newParentNode != null) {
            indexJsonService.ensureChildOrdersAssigned(newParentNode);
            if (indexJsonService.hasDuplicateOrders(newParentNode)) {
                indexJsonService.fixDuplicateOrders(newParentNode);
            }
        }
        if (oldParentNode != null && oldParentNode != newParentNode) {
            indexJsonService.ensureChildOrdersAssigned(oldParentNode);
            if (indexJsonService.hasDuplicateOrders(oldParentNode)) {
                indexJsonService.fixDuplicateOrders(oldParentNode);
            }
        }
    }

    /**
     * Находит узел по пути директорий от корня индекса.
     * Для пути [a, b, c] находит: index.json → child "a" → child_pages → child "b" → child_pages → child "c"
     */
    private ObjectNode findNodeByPath(ObjectNode root, String[] pathSegments) {
        // dir_name is matched case-insensitively and the first match wins. A missing segment
        // yields null, and an empty segment array returns the root itself.
        ObjectNode current = root;
        for (String segment : pathSegments) {
            if (current == null || !current.has("child_pages") || !current.get("child_pages").isArray()) {
                return null;
            }
            ArrayNode children = (ArrayNode) current.get("child_pages");
            ObjectNode next = null;
            for (JsonNode child : children) {
                if (child.isObject() && child.has("dir_name") && segment.equalsIgnoreCase(child.get("dir_name").asText())) {
                    next = (ObjectNode) child;
                    break;
                }
            }
            current = next;
        }
        return current;
    }

    /**
     * Runs before operations that use baseDir, since baseDir is refreshed here after the
     * repository is ensured.
     */
    private void ensureRepositoryReady() {
        localGitRepositoryService.ensureRepositoryExists();
        refreshBaseDir();
    }

    /**
     * Проверяет, что документация сейчас доступна для записи.
     */
    private void assertDocumentationWritable() {
        // Without an edit lock every write is allowed. A read-only state is reported as a
        // BadRequestException.
        if (documentationEditLock != null) {
            try {
                documentationEditLock.assertWritable(baseDir);
            } catch (DocumentationReadOnlyException ex) {
                throw new BadRequestException(AppCodeMessageKey.ERROR_DOCUMENTATION_READ_ONLY, Map.of("0", ex.getMessage()));
            }
        }
    }

    @Override
    public void assertWritableForEdits() {
        ensureRepositoryReady();
        assertDocumentationWritable();
    }

    @Override
    public void ensureLinkGraphSynchronized() {
        // Does nothing while the graph service is absent or baseDir has not yet been set by a
        // repository preparation.
        if (linkGraphBuildService != null && baseDir != null) {
            linkGraphBuildService.ensureLinkGraphSynchronized(baseDir);
        }
    }

    @Override
    public void ensureRepositoryReadyForLinkGraph() {
        ensureRepositoryReady();
    }

    /**
     * После записи {@code .md} на диск: уведомляет граф ссылок о правке страницы.
     */
    @Override
    public void notifyPageMarkdownEdited(String relativeMdPath) {
        // Notification is best effort: bad input returns silently and any exception is logged and
        // swallowed, so a saved edit never fails here.
        if (linkGraphBuildService == null || baseDir == null) {
            return;
        }
        if (relativeMdPath == null || relativeMdPath.isBlank()) {
            return;
        }
        try {
            String normalized = stripLeadingSlashes(relativeMdPath).replace("\\", "/");
            // Only markdown files are reported. The check ignores case, so ".MD" also counts.
            if (!normalized.toLowerCase(Locale.ROOT).endsWith(".md")) {
                return;
            }
            ObjectNode rootIndex = indexJsonService.read(baseDir);
            Path resolved = resolveDocumentationPath(normalized, rootIndex);
            // When the index cannot resolve the path, the literal path under baseDir is tried.
            if (resolved == null) {
                resolved = baseDir.resolve(normalized).normalize();
            }
            if (!resolved.startsWith(baseDir) || !Files.isRegularFile(resolved)) {
                return;
            }
            String pageId = extractPageId(Files.isDirectory(resolved) ? resolved : resolved.getParent());
            // If the page directory gives no id, the id is looked up through the index by content
            // file.
            if (pageId == null) {
                pageId = findPageIdByContentFile(rootIndex, normalized);
            }
            if (pageId == null) {
                return;
            }
            notifyLinkGraph(LinkGraphChange.edit(pageId, normalized));
        } catch (Exception e) {
            log.warn("Не удалось уведомить link-graph об edit {}: {}", relativeMdPath, e.getMessage());
        }
    }

    /**
     * После сохранения в каталоге {@code files/}.
     */
    @Override
    public void notifyPageAttachment(String relativeFilePath) {
        if (linkGraphBuildService == null || baseDir == null) {
            return;
        }
        if (relativeFilePath == null || relativeFilePath.isBlank()) {
            return;
        }
        try {
            String normalized = stripLeadingSlashes(relativeFilePath).replace("\\", "/");
            // The path must contain "/files/" after a page directory. For example,
            // "guide/files/a.png" gives page directory "guide"; a path without that segment is
            // ignored.
            int filesIdx = normalized.indexOf("/files/");
            if (filesIdx <= 0) {
                return;
            }
            String pageDirRel = normalized.substring(0, filesIdx);
            Path pageDir = baseDir.resolve(pageDirRel).normalize();
            if (!pageDir.startsWith(baseDir) || !Files.isDirectory(pageDir)) {
                return;
            }
            List<Path> mdFiles = new ArrayList<>();
            try (Stream<Path> stream = Files.list(pageDir)) {
                stream.filter(p -> Files.isRegularFile(p)
                        && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".md"))
                        .forEach(mdFiles::add);
            }
            // Only a page directory with exactly one .md file is notified. With none or several,
            // the markdown to attach to is ambiguous, and nothing is sent.
            if (mdFiles.size() != 1) {
                return;
            }
            String pageId = extractPageId(pageDir);
            String mdRel = baseDir.relativize(mdFiles.get(0)).toString().replace("\\", "/");
            notifyLinkGraph(LinkGraphChange.attachment(pageId, mdRel));
        } catch (Exception e) {
            log.warn("Не удалось уведомить link-graph об attachment {}: {}", relativeFilePath, e.getMessage());
        }
    }
}
