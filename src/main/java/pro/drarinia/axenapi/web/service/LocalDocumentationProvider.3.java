package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageConflictException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.CreateDocumentPageRequest;
import pro.drarinia.axenapi.web.model.CreateDocumentPageResponse;
import pro.drarinia.axenapi.web.model.DeleteDocumentPageRequest;
import pro.drarinia.axenapi.web.model.DeleteDocumentPageResponse;
import pro.drarinia.axenapi.web.model.DocumentPageKind;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphChange;

/**
 * Локальная файловая реализация {@link DocumentationProvider}.
 */
@Component
@NonCloudProfile
@RequiredArgsConstructor
@Slf4j
public class LocalDocumentationProvider implements DocumentationProvider {

  /**
   * baseDir is not final, so the Lombok constructor does not take it. It must be set before any
   * method here runs.
   */
  private Path baseDir;
  private final GitCommandService gitCommandService;
  private final IndexJsonService indexJsonService;
  private final ApplicationEventPublisher applicationEventPublisher;

  private String resolveFileBasedTitle(ObjectNode rootIndex, Path pagePath, String fallbackName) {
    Path parentDir = pagePath.getParent();
    if (parentDir == null) {
      return fallbackName;
    }
    String parentRel = baseDir.relativize(parentDir).toString().replace("\\", "/");
    // An empty relative path means the parent is baseDir, and no segments select the root index.
    String[] parentSegments = parentRel.isEmpty() ? new String[0] : parentRel.split("/");
    ObjectNode parentNode = findNodeByPath(rootIndex, parentSegments);
    if (parentNode != null && parentNode.has("child_pages")) {
      String fileName = pagePath.getFileName().toString();
      ObjectNode child = findChildByFileName(
          (ArrayNode) parentNode.get("child_pages"),
          fileName);
      if (child != null && child.has("title")) {
        return child.get("title").asText();
      }
    }
    return fallbackName;
  }

  private String resolveDirBasedTitle(Path parentDir, String dirName) throws IOException {
    ObjectNode parentIndex = indexJsonService.read(parentDir);
    if (parentIndex.has("child_pages")) {
      ObjectNode child = findChildByDirName(
          (ArrayNode) parentIndex.get("child_pages"),
          dirName);
      if (child != null && child.has("title")) {
        return child.get("title").asText();
      }
    }
    return dirName;
  }

  public DeleteDocumentPageResponse deletePage(DeleteDocumentPageRequest request) throws IOException {
    ensureRepositoryReady();
    assertDocumentationWritable();
    if (request == null || request.getRelativePath() == null) {
      throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
          Map.of("0", "relativePath is required"));
    }
    String relativePath = stripLeadingSlashes(request.getRelativePath());
    validatePath(relativePath);
    Path pagePath = baseDir.resolve(relativePath).normalize();
    // After normalize, a path that climbs out with ".." fails this check and is reported as not
    // found.
    if (!pagePath.startsWith(baseDir)) {
      throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", relativePath));
    }
    if (!Files.isRegularFile(pagePath) && !Files.isDirectory(pagePath)) {
      throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", relativePath));
    }
    Path deleteTarget = pagePath;
    Path indexParentDir = pagePath.getParent();
    // When the request resolves to baseDir itself (for example "" or "."), its parent equals
    // baseDir's parent, so this rejects deleting the root.
    if (indexParentDir == null || indexParentDir.equals(baseDir.getParent())) {
      throw new InvalidRequestException(AppCodeMessageKey.RESP_INVALID_PATH,
          Map.of("0", "Cannot delete root"));
    }
    String pageId = null;
    if (Files.isRegularFile(pagePath)) {
      Path pageDir = pagePath.getParent();
      String dirName = pageDir.getFileName().toString();
      // A content file named after its directory, such as Guide/Guide.md, stands for the whole
      // page, so the directory is deleted and the entry is looked up in the grandparent's
      // _index.json.
      if (pagePath.getFileName().toString().startsWith(dirName + ".")) {
        deleteTarget = pageDir;
        indexParentDir = pageDir.getParent();
        pageId = findChildIdByContentFile(indexParentDir, pageDir, pagePath).orElse(null);
      }
    }
    // The page id is read from the path itself only when the target was not widened to a
    // directory. An unindexed page is still deleted from disk, just without an index update or
    // event.
    if (pageId == null && pagePath.equals(deleteTarget)) {
      try {
        pageId = extractPageId(pagePath);
      } catch (PageNotFoundException | IOException e) {
        log.warn("Страница не проиндексирована, удаляем только с диска: {}", relativePath, e);
      }
    }
    // Paths are collected before deletion because the files no longer exist afterwards, and this
    // method returns an empty list for a missing target.
    List<String> gitDeletedPaths = collectRepositoryRelativeFiles(deleteTarget);
    try {
      if (Files.isDirectory(deleteTarget)) {
        deleteRecursivelyWithRetry(deleteTarget);
      } else {
        Files.deleteIfExists(deleteTarget);
      }
    } catch (IOException e) {
      log.error("Ошибка удаления {}: {}", deleteTarget, e.getMessage(), e);
      throw new BadRequestException(AppCodeMessageKey.RESP_DELETE_FAILED,
          Map.of("0", deleteTarget.getFileName().toString(), "1", e.getMessage()));
    }
    // The files are already gone at this point, so an index update failure is only logged and not
    // rethrown.
    if (pageId != null && indexParentDir != null) {
      try {
        ObjectNode parentIndex = indexJsonService.read(indexParentDir);
        indexJsonService.removeChild(parentIndex, pageId);
        indexJsonService.sortChildPagesById(parentIndex);
        indexJsonService.compactChildOrders(parentIndex);
        indexJsonService.write(indexParentDir, parentIndex);
      } catch (IOException e) {
        log.warn("Не удалось обновить родительский _index.json при удалении страницы {}", pageId, e);
      }
    }
    // This runs after the disk deletion. Git failures are logged inside stageDeleteInGit and never
    // fail the request.
    stageDeleteInGit(gitDeletedPaths);
    if (pageId != null) {
      try {
        // A page id that is not a valid UUID skips the event with a warning. The deletion itself
        // stands.
        UUID uuid = UUID.fromString(pageId);
        applicationEventPublisher.publishEvent(new DocPageIndexService.PageDeletedEvent(uuid, deleteTarget));
      } catch (IllegalArgumentException ex) {
        log.warn("Не удалось опубликовать PageDeletedEvent для {}: {}", pageId, ex.getMessage(), ex);
      }
    }
    String relativeParentPath = baseDir.relativize(indexParentDir).toString();
    // An empty relative path means the parent is baseDir, which is passed on as ".".
    boolean parentHasChildren = indexParentDir != null && hasChildren(relativeParentPath.isEmpty() ? "." : relativeParentPath);
    DeleteDocumentPageResponse response = new DeleteDocumentPageResponse();
    response.setParentHasChildren(parentHasChildren);
    // pageId may be null here when the page was not found in any index.
    notifyLinkGraph(LinkGraphChange.delete(pageId, relativePath));
    return response;
  }

  private List<String> collectRepositoryRelativeFiles(Path deleteTarget) throws IOException {
    List<String> paths = new ArrayList<>();
    if (deleteTarget == null || !Files.exists(deleteTarget)) {
      return paths;
    }
    if (Files.isRegularFile(deleteTarget)) {
      paths.add(toRepositoryRelativePath(deleteTarget));
      return paths;
    }
    try (Stream<Path> walk = Files.walk(deleteTarget)) {
      walk.filter(Files::isRegularFile)
          .forEach(file -> paths.add(toRepositoryRelativePath(file)));
    }
    return paths;
  }

  private void stageDeleteInGit(List<String> deletedPaths) {
    try {
      gitCommandService.stageDocumentationDelete(deletedPaths);
    } catch (RuntimeException ex) {
      log.warn("Не удалось синхронизировать Git-индекс после удаления страницы: {}", ex.getMessage());
    }
  }

  private Optional<String> findChildIdByContentFile(Path indexParentDir, Path pageDir, Path contentFile) {
    try {
      JsonNode children = indexJsonService.read(indexParentDir).path("child_pages");
      if (!children.isArray()) {
        return Optional.empty();
      }
      for (JsonNode child : children) {
        // A child matches when its resolved content path equals the requested file. An entry
        // without "id" is skipped.
        if (child instanceof ObjectNode obj
            && contentFile.equals(baseDir.resolve(resolveContentPath(pageDir, obj)).normalize())
            && obj.has("id")) {
          return Optional.of(obj.get("id").asText());
        }
      }
    } catch (IOException ignored) {
      // ошибка чтения индекса игнорируется
    }
    return Optional.empty();
  }

  private void deleteRecursivelyWithRetry(Path dir) throws IOException {
    IOException lastException = null;
    // The method makes at most 5 attempts with 500 ms pauses between them, so it waits about 2 s
    // at most. Each attempt walks whatever is left of the tree.
    for (int attempt = 0; attempt < 5; attempt++) {
      try {
        deleteRecursively(dir);
        return;
      } catch (IOException e) {
        lastException = e;
        log.warn("Не удалось удалить файл/директорию {}, попытка {}/5: {}", dir, attempt + 1, e.getMessage());
        if (attempt < 4) {
          // On interrupt the flag is restored and retrying stops. The last IOException is still
          // thrown below.
          try { Thread.sleep(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
        }
      }
    }
    if (lastException != null) throw lastException;
  }

  private void deleteRecursively(Path dir) throws IOException {
    if (Files.isDirectory(dir)) {
      try (var stream = Files.walk(dir)) {
        // Reverse order puts every path after its own children, so files and subdirectories are
        // deleted before the directory that holds them.
        stream.sorted(Comparator.reverseOrder()).forEach(path -> {
          try {
            Files.delete(path);
          } catch (IOException ex) {
            // The exception is wrapped so it can leave the lambda, then unwrapped below to keep
            // the IOException signature. A failure can leave the tree partly deleted.
            throw new UncheckedIOException(ex);
          }
        });
      } catch (UncheckedIOException e) {
        throw e.getCause();
      }
    } else {
      Files.delete(dir);
    }
  }

  /**
   * Рекурсивно создаёт {@code _index.json} для всех директорий, начиная от корня до указанной.
   * Если индекс уже существует — не перезаписывает.
   */
  private void ensureDirectoryInIndex(Path dir) throws IOException {
    if (dir == null || dir.equals(baseDir)) return;
    Path parent = dir.getParent();
    if (parent != null && !parent.equals(baseDir)) {
      // Ancestors are handled first, so every directory from just below baseDir down to dir gets
      // an index. baseDir itself is never given one.
      ensureDirectoryInIndex(parent);
    }
    try {
      indexJsonService.read(dir);
    } catch (IOException e) {
      String id = UUID.randomUUID().toString();
      String title = dir.getFileName().toString();
      ObjectNode indexNode = indexJsonService.newIndex(id, title);
      indexJsonService.write(dir, indexNode);
      log.debug("Инициализирован индекс для директории: {}", dir);
    }
  }

  public CreateDocumentPageResponse createPage(CreateDocumentPageRequest request) throws IOException {
    ensureRepositoryReady();
    assertDocumentationWritable();
    if (request == null) {
      throw new IllegalArgumentException("Запрос не может быть null");
    }

    String targetDirectory = request.getTargetDirectory();
    String pageName = request.getPageName();
    DocumentPageKind kind = request.getKind();

    if (targetDirectory == null || targetDirectory.isBlank()) {
      throw new IllegalArgumentException("targetDirectory не может быть пустым");
    }
    if (pageName == null || pageName.isBlank()) {
      throw new IllegalArgumentException("pageName не может быть пустым");
    }
    if (kind == null) {
      kind = DocumentPageKind.MARKDOWN;
    }

    final String extension;
    final String defaultContent;
    switch (kind) {
      case MARKDOWN -> {
        extension = ".md";
        defaultContent = "# " + pageName + System.lineSeparator();
      }
      case PLANTUML -> {
        extension = ".puml";
        defaultContent = "@startuml\n\n@enduml\n";
      }
      case OPENAPI -> {
        extension = ".yaml";
        defaultContent = "openapi: 3.0.0\ninfo:\n  title: " + pageName + "\n  version: 1.0.0\npaths: {}\n";
      }
      default -> throw new IllegalArgumentException("Неподдерживаемый тип страницы: " + kind);
    }

    String normalizedDir = stripLeadingSlashes(targetDirectory);
    validatePath(normalizedDir);

    ResolvedCreateParent resolvedParent = resolveCreateParentDirectory(normalizedDir);
    Path parentDir = resolvedParent.parentDir();
    Path parentAsMdFile = resolvedParent.fileBasedMdToConvert();

    if (!parentDir.startsWith(baseDir)) {
      throw new IllegalArgumentException("Путь выходит за пределы базовой директории");
    }

    // A plain .md parent is turned into a directory page when no same-named directory exists, or
    // when that directory can be reused.
    boolean convertFileBasedParent = parentAsMdFile != null
        && Files.isRegularFile(parentAsMdFile)
        && (!Files.isDirectory(parentDir)
        || canReuseTargetDirectoryForFileConversion(parentDir, parentAsMdFile, parentAsMdFile.getFileName().toString()));

    if (convertFileBasedParent) {
      convertFileBasedParentToDirectory(parentDir, parentAsMdFile);
    } else if (!Files.exists(parentDir)) {
      Files.createDirectories(parentDir);
      ensureDirectoryInIndex(parentDir);
    } else {
      ensureDirectoryInIndex(parentDir);
    }

    // This catches a parentDir that already existed as a regular file.
    if (!Files.isDirectory(parentDir)) {
      throw new IllegalArgumentException("Родительская директория не является каталогом: " + parentDir);
    }

    ObjectNode parentIndexNode = indexJsonService.read(parentDir);

    // Only the directory and file names are sanitized. The index title and the default content
    // keep the raw pageName.
    String dirName = sanitizeName(pageName);
    Path pageDir = parentDir.resolve(dirName);

    if (Files.exists(pageDir)) {
      throw new PageConflictException(AppCodeMessageKey.RESP_PAGE_CONFLICT, Map.of("0", dirName));
    }

    Files.createDirectories(pageDir);

    // The content file takes the directory's name, for example Foo/Foo.md, which is the form
    // deletePage treats as the whole page.
    Path contentFile = pageDir.resolve(dirName + extension);
    Files.write(contentFile, defaultContent.getBytes(StandardCharsets.UTF_8));

    final String pageId = UUID.randomUUID().toString();
    indexJsonService.addOrUpdateChild(parentIndexNode, pageId, pageName, false);
    indexJsonService.write(parentDir, parentIndexNode);

    log.info("Создана страница: {} (id={}, kind={})", pageDir, pageId, kind);

    // Backslashes become "/" so the response path looks the same on every OS.
    String relativePagePath = baseDir.relativize(contentFile).toString().replace("\\", "/");
    CreateDocumentPageResponse response = new CreateDocumentPageResponse();
    response.setRelativePath(relativePagePath);
    notifyLinkGraph(LinkGraphChange.create(pageId, relativePagePath));

    return response;
  }

  private ResolvedCreateParent resolveCreateParentDirectory(String normalizedTarget) throws IOException {
    // This suffix check ignores case. Example: "docs/Guide.md" that is not the main content of
    // "docs" gives parent "docs/Guide", with Guide.md marked for conversion.
    if (normalizedTarget.toLowerCase(Locale.ROOT).endsWith(".md")) {
      Path mdCandidate = baseDir.resolve(normalizedTarget).normalize();
      Path mdFile = resolveExistingPathCaseInsensitive(mdCandidate);
      if (mdFile == null || !Files.isRegularFile(mdFile)) {
        throw new PageNotFoundException(AppCodeMessageKey.RESP_PAGE_NOT_FOUND, Map.of("0", normalizedTarget));
      }
      Path mdParent = mdFile.getParent();
      if (mdParent == null) {
        throw new IllegalArgumentException("Некорректный путь к markdown-файлу: " + normalizedTarget);
      }
      if (isMainContentFileOfDirectory(mdParent, mdFile)) {
        return new ResolvedCreateParent(mdParent, null);
      }
      String stem = mdFile.getFileName().toString();
      if (stem.toLowerCase(Locale.ROOT).endsWith(".md")) {
        // Removes the three characters of ".md", whatever their case.
        stem = stem.substring(0, stem.length() - 3);
      }
      Path convertDir = mdParent.resolve(stem);
      return new ResolvedCreateParent(convertDir, mdFile);
    }

    Path parentDir = baseDir.resolve(normalizedTarget).normalize();
    Path siblingMd = resolveSiblingMarkdownForDirectoryPath(parentDir);
    // This applies when the directory is missing but a sibling markdown file is the main content
    // of its own directory. The page is then created in that directory and nothing is converted.
    if (siblingMd != null && !Files.isDirectory(parentDir)
        && isMainContentFileOfDirectory(siblingMd.getParent(), siblingMd)) {
      return new ResolvedCreateParent(siblingMd.getParent(), null);
    }
    return new ResolvedCreateParent(parentDir, siblingMd);
  }

  /**
   * fileBasedMdToConvert is null when no markdown file has to become a directory.
   */
  private record ResolvedCreateParent(Path parentDir, Path fileBasedMdToConvert) {
  }

}
