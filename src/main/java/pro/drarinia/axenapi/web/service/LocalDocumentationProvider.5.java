package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageConflictException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.MoveDocumentPageRequest;
import pro.drarinia.axenapi.web.model.MoveDocumentPageResponse;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationLinkGraphNotReadyException;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphBuildService;
import pro.drarinia.axenapi.web.service.linkgraph.PageMoveLinkService;

@Slf4j
@Component
@NonCloudProfile
@RequiredArgsConstructor
public class LocalDocumentationProvider implements DocumentationProvider {
    private Path baseDir;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final IndexJsonService indexJsonService;
    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * These beans are optional. Without both of them the pre-move link check is skipped, and
     * without pageMoveLinkService the rewrite is skipped too.
     */
    @Autowired(required = false)
    private LinkGraphBuildService linkGraphBuildService;
    @Autowired(required = false)
    private PageMoveLinkService pageMoveLinkService;

    @Override
    public MoveDocumentPageResponse movePage(MoveDocumentPageRequest request) {
        try {
            ensureRepositoryReady();
            assertDocumentationWritable();
            if (request.getPage() == null || request.getPage().getRelativePath() == null ||
                    request.getPage().getRelativePath().isBlank()) {
                throw new InvalidRequestException(
                        AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", "Отсутствует page.relativePath")
                );
            }

            String destinationDirectory = request.getDestinationDirectory();
            boolean hasDestination = destinationDirectory != null && !destinationDirectory.isBlank();
            Integer order = request.getOrder();
            // Holds old-to-new repository-relative paths, in insertion order, of files moved
            // besides the page itself. It is passed to link rewriting.
            Map<String, String> layoutPathRemap = new LinkedHashMap<>();
            Path deferredTargetSource = null;
            Path deferredTargetMarkdown = null;

            // At least one of destinationDirectory and order is required; order alone reorders the
            // page within its current parent.
            if (!hasDestination && order == null) {
                throw new InvalidRequestException(
                        AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", "Укажите destinationDirectory и/или order")
                );
            }

            // Leading slashes are stripped so the path resolves relative to baseDir.
            String sourceRelativePath = stripLeadingSlashes(request.getPage().getRelativePath());
            validatePath(sourceRelativePath);

            ObjectNode rootIndex = indexJsonService.read(baseDir);

            Path resolvedSourcePath = resolveDocumentationPath(sourceRelativePath, rootIndex);
            // A source that cannot be resolved or lies outside baseDir is reported as not found.
            if (resolvedSourcePath == null || !resolvedSourcePath.startsWith(baseDir)) {
                throw new PageNotFoundException(
                        AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                        Map.of("0", sourceRelativePath)
                );
            }

            String pageId = resolvePageId(request.getPage(), resolvedSourcePath);

            PageParentContext sourceContext = findPageParentContext(rootIndex, baseDir, pageId);

            Path sourcePagePath;
            boolean isFileBased;
            boolean isDirBased;
            ObjectNode sourceChildNode;

            // Pages found in the index take their path and kind from the index entry. Otherwise
            // the kind is read from disk, and a path that is neither a file nor a directory is not
            // found.
            if (sourceContext != null) {
                RenameSource sourceRename = resolveRenameSource(
                        resolvedSourcePath,
                        sourceContext.parentDir(),
                        sourceContext.childNode()
                );
                sourcePagePath = sourceRename.sourcePath();
                isFileBased = sourceRename.fileBased();
                isDirBased = !isFileBased;
                validateExistingRenameSource(sourceRename);
                sourceChildNode = sourceContext.childNode();
            } else {
                sourcePagePath = resolvedSourcePath;
                isFileBased = Files.isRegularFile(sourcePagePath);
                isDirBased = Files.isDirectory(sourcePagePath);
                if (!isFileBased && !isDirBased) {
                    throw new PageNotFoundException(
                            AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                            Map.of("0", sourceRelativePath)
                    );
                }
                sourceChildNode = findSourceChildNode(rootIndex, pageId, sourcePagePath.getParent());
            }

            // A page with no parent directory cannot be moved.
            Path oldParentDir = sourcePagePath.getParent();
            if (oldParentDir == null) {
                throw new InvalidRequestException(
                        AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", "Нельзя переместить корневую страницу")
                );
            }

            Path targetParentDir;
            if (hasDestination) {
                String targetParentRelativePath = stripLeadingSlashes(destinationDirectory);
                validatePath(targetParentRelativePath);
                Path rawTargetPath = resolveDocumentationPath(targetParentRelativePath, rootIndex);

                if (rawTargetPath == null || !rawTargetPath.startsWith(baseDir)) {
                    throw new PageNotFoundException(
                            AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                            Map.of("0", targetParentRelativePath)
                    );
                }

                // A directory destination is used as is, and an '.md' file destination is turned
                // into a directory page. Anything else is not found.
                if (Files.isDirectory(rawTargetPath)) {
                    targetParentDir = rawTargetPath;
                } else if (Files.isRegularFile(rawTargetPath) && rawTargetPath.getFileName().toString().endsWith(".md")) {
                    // A file page used as destination is converted into a directory page
                    String targetFileName = rawTargetPath.getFileName().toString();
                    Path targetParentOfTarget = rawTargetPath.getParent();
                    if (targetParentOfTarget == null) {
                        throw new InvalidRequestException(
                                AppCodeMessageKey.RESP_INVALID_PATH,
                                Map.of("0", "Нельзя конвертировать корневую страницу")
                        );
                    }

                    String targetPageId = extractPageId(rawTargetPath);
                    // The title defaults to the file name without '.md', so 'setup.md' gives
                    // 'setup'; an index title overrides it.
                    String targetTitle = targetFileName.endsWith(".md")
                            ? targetFileName.substring(0, targetFileName.length() - 3)
                            : targetFileName;

                    // The parent path is made repository-relative and split into index segments.
                    // The base directory itself gives an empty string and so no segments; 'api\v1'
                    // becomes ['api', 'v1'].
                    String targetParentRel = baseDir.relativize(targetParentOfTarget).toString().replace("\\", "/");
                    String[] targetParentSegments = targetParentRel.isEmpty() ? new String[0] : targetParentRel.split("/");
                    ObjectNode targetParentNode = findNodeByPath(rootIndex, targetParentSegments);
                    ObjectNode targetChild = null;

                    if (targetParentNode != null && targetParentNode.has("child_pages")) {
                        targetChild = findChildById((ArrayNode) targetParentNode.get("child_pages"), targetPageId);
                        if (targetChild != null && targetChild.has("title")) {
                            targetTitle = targetChild.get("title").asText();
                        }
                    }

                    // A non-blank dir_name from the index wins; otherwise the directory is named
                    // after the sanitized file name.
                    String newTargetDirName;
                    if (targetChild != null && targetChild.has("dir_name") &&
                            !targetChild.get("dir_name").asText().trim().isEmpty()) {
                        newTargetDirName = targetChild.get("dir_name").asText().trim();
                    } else {
                        newTargetDirName = sanitizeName(
                                targetFileName.endsWith(".md") ? targetFileName.substring(0, targetFileName.length() - 3) : targetFileName
                        );
                    }

                    Path newTargetDir = targetParentOfTarget.resolve(newTargetDirName);
                    String originalTargetFileName = rawTargetPath.getFileName().toString();
                    Path newMdPath = newTargetDir.resolve(originalTargetFileName);

                    // An existing directory of that name is accepted only if the reuse check
                    // allows it.
                    if (Files.exists(newTargetDir) && !canReuseTargetDirectoryForFileConversion(
                            newTargetDir, rawTargetPath, originalTargetFileName)) {
                        throw new PageConflictException(
                                AppCodeMessageKey.RESP_PAGE_CONFLICT,
                                Map.of("0", newTargetDirName)
                        );
                    }

                    // The file itself is moved later, after the link checks have passed
                    if (Files.isRegularFile(rawTargetPath) && !rawTargetPath.equals(newMdPath)) {
                        deferredTargetSource = rawTargetPath;
                        deferredTargetMarkdown = newMdPath;
                    }

                    // Marks the target as a directory page in the index by setting dir_name,
                    // file_content and an array child_pages, so the moved page can be attached
                    // under it.
                    if (targetChild != null) {
                        targetChild.put("dir_name", newTargetDirName);
                        targetChild.put("file_content", originalTargetFileName);
                        if (!targetChild.has("child_pages") || !targetChild.get("child_pages").isArray()) {
                            targetChild.set("child_pages", objectMapper.createArrayNode());
                        }
                    } else if (targetParentNode != null) {
                        // A target missing from its parent's child list is added first, then given
                        // the same directory fields.
                        indexJsonService.addOrUpdateChild(targetParentNode, targetPageId, targetTitle, false, null, null);
                        ArrayNode targetChildren = (ArrayNode) targetParentNode.get("child_pages");
                        if (targetChildren != null) {
                            for (var child : targetChildren) {
                                if (child.isObject() && child.has("id") &&
                                        targetPageId.equals(child.get("id").asText())) {
                                    ((ObjectNode) child).put("dir_name", newTargetDirName);
                                    ((ObjectNode) child).put("file_content", originalTargetFileName);
                                    break;
                                }
                            }
                        }
                    }

                    targetParentDir = newTargetDir;
                } else {
                    throw new PageNotFoundException(
                            AppCodeMessageKey.RESP_PAGE_NOT_FOUND,
                            Map.of("0", targetParentRelativePath)
                    );
                }
            } else {
                targetParentDir = oldParentDir;
            }

            String pageFileName = sourcePagePath.getFileName().toString();
            String sourceTitle = null;
            JsonNode sourceTags = null;
            // File pages fall back to the name without '.md' ('intro.md' gives 'intro'); directory
            // pages keep the directory name.
            String titleFallback = isFileBased
                    ? (pageFileName.endsWith(".md")
                    ? pageFileName.substring(0, pageFileName.length() - 3)
                    : pageFileName)
                    : pageFileName;

            if (sourceChildNode != null) {
                sourceTitle = sourceChildNode.has("title") ? sourceChildNode.get("title").asText() : titleFallback;
                if (sourceChildNode.has("tags")) {
                    sourceTags = sourceChildNode.get("tags");
                }
            } else {
                sourceTitle = titleFallback;
            }

            String pageDirName = resolvePageDirName(isFileBased, pageFileName, sourceChildNode);
            // normalize() folds any '..' before the containment check, so the target page must
            // stay under baseDir.
            Path targetPagePath = targetParentDir.resolve(pageDirName).normalize();
            if (!targetPagePath.startsWith(baseDir)) {
                throw new InvalidRequestException(
                        AppCodeMessageKey.RESP_INVALID_PATH,
                        Map.of("0", targetPagePath.toString())
                );
            }

            // A file page that stays in its parent is never moved. Its target path is a page
            // directory, which always differs from the file path, so without this clause a pure
            // reorder would turn it into a directory page.
            boolean physicalMove = !sourcePagePath.equals(targetPagePath) &&
                    !(isFileBased && oldParentDir.equals(targetParentDir));

            // An existing target is allowed only when the matching reuse check accepts it;
            // anything else is a conflict.
            if (physicalMove && Files.exists(targetPagePath)) {
                boolean reusableSourceDir = isFileBased &&
                        canReuseSourcePageDirectory(targetPagePath, sourcePagePath, pageFileName, sourceChildNode);
                boolean reusableDirectorySource = isDirBased && canReuseDirectoryPageForMove(
                        targetPagePath, sourcePagePath, sourceChildNode);

                if (!reusableSourceDir && !reusableDirectorySource) {
                    throw new PageConflictException(
                            AppCodeMessageKey.RESP_PAGE_CONFLICT,
                            Map.of("0", pageDirName)
                    );
                }
                // Reached only when one reuse check passed; the reusable directory is removed so
                // the moved page can take its place.
                if (reusableDirectorySource || reusableSourceDir) {
                    deleteDirectoryRecursively(targetPagePath);
                }
            }

            ObjectNode oldParentNode = null;
            ObjectNode newParentNode = null;
            PageMoveLinkService.PageMoveRelationships moveRelationships = null;
            Path oldMdForLinks = null;
            Path newMdForLinks = null;
            Path oldPageDirForLinks = null;

            // Link relationships are gathered before anything on disk changes. A graph that is not
            // ready, or a failed discovery, aborts the request before any file is moved. This step
            // is skipped unless both link beans are present.
            if (physicalMove && pageMoveLinkService != null && linkGraphBuildService != null) {
                try {
                    // The page's markdown file is the file itself for a file page. For a directory
                    // page it is file_content from the index, else '<dirName>.md'.
                    String mdFileNameForLinks = isFileBased
                            ? pageFileName
                            : (sourceChildNode != null && sourceChildNode.has("file_content")
                            ? sourceChildNode.get("file_content").asText()
                            : pageDirName + ".md");
                    oldMdForLinks = isFileBased ? sourcePagePath : sourcePagePath.resolve(mdFileNameForLinks);
                    newMdForLinks = targetPagePath.resolve(mdFileNameForLinks);
                    // For a file page, the old page directory is its parent directory.
                    oldPageDirForLinks = isFileBased ? oldParentDir : sourcePagePath;
                    moveRelationships = pageMoveLinkService.preparePageMove(
                            baseDir, pageId, oldPageDirForLinks, targetPagePath,
                            oldMdForLinks, newMdForLinks, layoutPathRemap);
                } catch (DocumentationLinkGraphNotReadyException graphEx) {
                    log.error("Перенос запрещён: граф ссылок не готов: {}", graphEx.getMessage());
                    throw new BadRequestException(
                            AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_GRAPH_NOT_READY,
                            Map.of("0", graphEx.getMessage() != null
                                    ? graphEx.getMessage()
                                    : graphEx.getClass().getSimpleName())
                    );
                } catch (BadRequestException staleEx) {
                    // Rethrown as is, so the generic handler below does not re-wrap it as a link
                    // rewrite failure.
                    throw staleEx;
                } catch (Exception discoveryEx) {
                    log.error("Не удалось проверить связи до переноса: {}", discoveryEx.getMessage(), discoveryEx);
                    throw new BadRequestException(
                            AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_REWRITE_FAILED,
                            Map.of("0", discoveryEx.getMessage() != null
                                    ? discoveryEx.getMessage()
                                    : discoveryEx.getClass().getSimpleName())
                    );
                }
            }

            // The destination file page is converted only now, after the link checks passed. Its
            // old and new repository-relative paths go into layoutPathRemap so link rewriting can
            // follow that file too.
            if (deferredTargetSource != null && deferredTargetMarkdown != null) {
                Files.createDirectories(deferredTargetMarkdown.getParent());
                Files.move(deferredTargetSource, deferredTargetMarkdown, StandardCopyOption.REPLACE_EXISTING);
                layoutPathRemap.put(
                        toRepositoryRelativePath(deferredTargetSource),
                        toRepositoryRelativePath(deferredTargetMarkdown));
            }

            if (physicalMove) {
                if (isFileBased) {
                    // A file page becomes a directory page: a directory named pageDirName is
                    // created and the file moves into it under its own name.
                    Files.createDirectories(targetPagePath);
                    Path newMdFilePath = targetPagePath.resolve(pageFileName);
                    if (!sourcePagePath.equals(newMdFilePath)) {
                        Files.move(sourcePagePath, newMdFilePath, StandardCopyOption.REPLACE_EXISTING);
                    }
                } else {
                    // Without REPLACE_EXISTING this throws if the target exists. A reusable target
                    // was deleted above. A flat '<dir>.md' sibling of the directory page, if
                    // present, moves along with it.
                    Files.move(sourcePagePath, targetPagePath);
                    Path oldMdFile = oldParentDir.resolve(pageDirName + ".md");
                    Path newMdFile = targetParentDir.resolve(pageDirName + ".md");
                    if (Files.exists(oldMdFile)) {
                        Files.move(oldMdFile, newMdFile);
                    }
                    assertRenameSourceRemoved(sourcePagePath, targetPagePath);
                    assertNoOrphanPageArtifacts(oldParentDir, pageDirName);
                }
            }

            if (physicalMove) {
                String oldParentRel = baseDir.relativize(oldParentDir).toString().replace("\\", "/");
                String[] oldSegments = oldParentRel.isEmpty() ? new String[0] : oldParentRel.split("/");
                oldParentNode = findNodeByPath(rootIndex, oldSegments);
                ObjectNode movedChild = null;
                if (oldParentNode != null) {
                    movedChild = detachChildById(oldParentNode, pageId);
                    // has_children is recomputed only when the page was actually detached.
                    if (movedChild != null && oldParentNode.has("child_pages") && oldParentNode.get("child_pages").isArray()) {
                        oldParentNode.put("has_children", !oldParentNode.get("child_pages").isEmpty());
                    }
                }

                String newParentRel = baseDir.relativize(targetParentDir).toString().replace("\\", "/");
                String[] newSegments = newParentRel.isEmpty() ? new String[0] : newParentRel.split("/");
                newParentNode = findNodeByPath(rootIndex, newSegments);
                if (newParentNode != null) {
                    if (movedChild != null) {
                        // A moved file page also becomes a directory page in the index, matching
                        // its new layout on disk.
                        if (isFileBased) {
                            movedChild.put("dir_name", pageDirName);
                            movedChild.put("file_content", pageFileName);
                            if (!movedChild.has("child_pages") || !movedChild.get("child_pages").isArray()) {
                                movedChild.set("child_pages", objectMapper.createArrayNode());
                            }
                        }
                        attachChild(newParentNode, movedChild);
                    } else {
                        // A page absent from the old parent's index is created in the new parent
                        // with the title and tags found earlier.
                        indexJsonService.addOrUpdateChild(newParentNode, pageId, sourceTitle, false, null, sourceTags);
                        if (isFileBased) {
                            ArrayNode newChildren = (ArrayNode) newParentNode.get("child_pages");
                            if (newChildren != null) {
                                for (var child : newChildren) {
                                    if (child.isObject() && child.has("id") &&
                                            pageId.equals(child.get("id").asText())) {
                                        ((ObjectNode) child).put("dir_name", pageDirName);
                                        ((ObjectNode) child).put("file_content", pageFileName);
                                        break;
                                    }
                                }
                            }
                        }
                        if (newParentNode.has("child_pages") && newParentNode.get("child_pages").isArray()) {
                            newParentNode.put("has_children", !newParentNode.get("child_pages").isEmpty());
                        }
                    }

                    if (order != null) {
                        indexJsonService.applyChildOrder(newParentNode, pageId, order, 0);
                    }
                }
            } else if (order != null) {
                String parentRel = baseDir.relativize(targetParentDir).toString().replace("\\", "/");
                String[] parentSegments = parentRel.isEmpty() ? new String[0] : parentRel.split("/");
                newParentNode = findNodeByPath(rootIndex, parentSegments);
                if (newParentNode != null) {
                    indexJsonService.applyChildOrder(newParentNode, pageId, order);
                }
            }

            // Either node may be null: oldParentNode is set only on a physical move, and
            // newParentNode only when its path is found in the index.
            finalizeOrdersAfterMove(oldParentNode, newParentNode);

            // Up to here the index is changed only in memory. It is written once, after all file
            // moves and before git staging.
            indexJsonService.write(baseDir, rootIndex);

            if (physicalMove) {
                List<String> gitRemovedPaths = new ArrayList<>();
                List<String> gitAddedPaths = new ArrayList<>();
                gitRemovedPaths.add(toRepositoryRelativePath(sourcePagePath));
                Path oldFlatMd = oldParentDir.resolve(pageDirName + ".md");
                Path newFlatMd = targetParentDir.resolve(pageDirName + ".md");
                // A flat '<dir>.md' sibling counts as renamed only if it is gone from the old
                // parent and now exists in the new one.
                if (!Files.exists(oldFlatMd) && Files.isRegularFile(newFlatMd)) {
                    gitRemovedPaths.add(toRepositoryRelativePath(oldFlatMd));
                    gitAddedPaths.add(toRepositoryRelativePath(newFlatMd));
                }
                gitAddedPaths.addAll(collectRepositoryRelativeFiles(targetPagePath));

                if (pageMoveLinkService != null) {
                    try {
                        List<String> rewriteGitAddedPaths = new ArrayList<>();
                        // moveRelationships is set only when both link beans were present before
                        // the move.
                        if (moveRelationships != null) {
                            pageMoveLinkService.rewriteRelativeLinksAfterPageMove(
                                    baseDir, pageId, targetPagePath, newMdForLinks,
                                    rewriteGitAddedPaths, layoutPathRemap, moveRelationships);
                        } else {
                            pageMoveLinkService.rewriteRelativeLinksAfterPageMove(
                                    baseDir, pageId, oldPageDirForLinks, targetPagePath,
                                    oldMdForLinks, newMdForLinks, rewriteGitAddedPaths, layoutPathRemap);
                        }
                        // Rewritten files are added once; blank entries and paths already listed
                        // are skipped.
                        for (String rewritePath : rewriteGitAddedPaths) {
                            if (rewritePath != null && !rewritePath.isBlank() && !gitAddedPaths.contains(rewritePath)) {
                                gitAddedPaths.add(rewritePath);
                            }
                        }
                    } catch (Exception linkEx) {
                        // A graph that is not ready keeps its own error code and is not logged.
                        // Any other failure is logged and reported as a rewrite failure.
                        if (linkEx instanceof DocumentationLinkGraphNotReadyException) {
                            throw new BadRequestException(
                                    AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_GRAPH_NOT_READY,
                                    Map.of("0", linkEx.getMessage() != null
                                            ? linkEx.getMessage()
                                            : linkEx.getClass().getSimpleName())
                            );
                        }
                        log.error("Не удалось переписать ссылки после переноса: {}", linkEx.getMessage(), linkEx);
                        throw new BadRequestException(
                                AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_REWRITE_FAILED,
                                Map.of("0", linkEx.getMessage() != null
                                        ? linkEx.getMessage()
                                        : linkEx.getClass().getSimpleName())
                        );
                    }
                }

                stageRenameInGit(gitRemovedPaths, gitAddedPaths);

                try {
                    // The page id must parse as a UUID. Otherwise only a warning is logged and the
                    // move still succeeds.
                    applicationEventPublisher.publishEvent(
                            new DocPageIndexService.PageMovedEvent(
                                    UUID.fromString(pageId), sourcePagePath, targetPagePath));
                } catch (IllegalArgumentException ex) {
                    log.warn("Failed to publish PageMovedEvent for {}: {}", pageId, ex.getMessage());
                }
            }

            // Separators are turned into '/', so 'guides\intro' is returned as 'guides/intro'.
            String newRelativePath = baseDir.relativize(targetPagePath).toString().replace("\\", "/");

            MoveDocumentPageResponse response = new MoveDocumentPageResponse();
            response.setRelativePath(newRelativePath);
            return response;

        } catch (IOException e) {
            log.error("Ошибка при перемещении страницы: {}", e.getMessage(), e);
            throw new BadRequestException(
                    AppCodeMessageKey.RESP_ERROR_SERVER_MOVE_PAGE,
                    Map.of("0", e.getMessage())
            );
        }
    }

    /**
     * A page's place in the index: its parent directory, the parent's node and the page's own
     * node.
     */
    private record PageParentContext(Path parentDir, ObjectNode parentNode, ObjectNode childNode) {
    }

    /**
     * Where a page lives on disk, and whether it is a single markdown file (true) or a directory.
     */
    private record RenameSource(Path sourcePath, boolean fileBased) {
    }

}
