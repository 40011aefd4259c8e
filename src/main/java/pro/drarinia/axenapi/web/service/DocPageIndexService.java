/*
 * Keeps the documentation page index and page graph links in step with page changes, and finds the
 * markdown file holding a page's content. Move and rename events re-read the _index.json of the
 * new page directory; a delete event removes the page's index row and outgoing links, then its
 * problem markers for the current documentation repository. Link updates rewrite a page's outgoing
 * links wholesale from its linked objects. Paths are based on the local repository path from
 * LocalGitRepositoryService, and a missing path makes refresh and content lookup do nothing.
 */
package pro.drarinia.axenapi.web.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.model.LinkedObject;
import pro.drarinia.axenapi.web.repository.DocPageGraphLinkRepository;
import pro.drarinia.axenapi.web.repository.DocPageIndexRepository;
import pro.drarinia.axenapi.web.repository.DocumentationPageProblemRepository;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;

@Slf4j
@Service
@RequiredArgsConstructor
public class DocPageIndexService {

    private final DocPageIndexRepository indexRepository;
    private final DocPageGraphLinkRepository linkRepository;
    private final IndexJsonService indexJsonService;
    private final LocalGitRepositoryService localGitRepositoryService;
    private final ApplicationEventPublisher publisher;
    /**
     * При удалении страницы сбрасывает записи о её проблемах
     * ({@code doc_page_problems}). Может быть null.
     */
    private final DocumentationPageProblemRepository pageProblemRepository;

    /**
     * Copies the index row's uuid, file path and update time into a Record; empty when no row
     * exists.
     */
    public Optional<Record> resolveByUuid(UUID pageUuid) {
        return indexRepository.findByUuid(pageUuid).map(r -> new Record(r.getPageUuid(), r.getFilePath(), r.getUpdatedAt()));
    }

    public void refreshIndexForPageDir(Path pageDir) {
        String repoPath = localGitRepositoryService.getRepositoryLocalPath();
        // Without a local repository path the refresh is skipped with a warning.
        if (repoPath == null || repoPath.isBlank()) {
            log.warn("Репозиторий не доступен, пропуск обновления индекса для: {}", pageDir);
            return;
        }

        Path repoRoot = Paths.get(repoPath).toAbsolutePath().normalize();

        // Читаем _index.json каталога страницы
        try {
            // A read failure is logged and not rethrown, so the event listeners calling this do
            // not fail on it.
            indexJsonService.read(pageDir);
        } catch (IOException e) {
            log.error("Не удалось прочитать индекс для {}", pageDir, e);
        }
    }

    /**
     * Deletes the index row first, then every outgoing link of the page.
     */
    public void removeFromIndexByUuid(UUID pageUuid) {
        indexRepository.deleteByUuid(pageUuid);
        // Удаляем все исходящие связи страницы
        linkRepository.deleteByPage(pageUuid);
    }

    public void updateGraphLinks(UUID pageUuid, Collection<LinkedObject> linked) {
        // Переписываем исходящие связи страницы согласно текущему набору linked_objects
        linkRepository.deleteByPage(pageUuid);
        if (linked == null) {
            return;
        }
        for (LinkedObject lo : linked) {
            // Example: for [A with a type, null, B with no type] only A is written, and the
            // skipped items are not reported.
            if (lo == null || lo.getId() == null || lo.getType() == null) {
                continue;
            }
            linkRepository.upsert(pageUuid, lo.getId(), lo.getType().getValue());
        }
    }

    public void upsertGraphLink(UUID pageUuid, UUID objectUuid, String type) {
        linkRepository.upsert(pageUuid, objectUuid, type);
    }

    /**
     * Tries, in order: the sanitized title plus .md, index.md, README.md, the only other .md file,
     * a file named after the directory, then the first .md listed. The result is relative to the
     * repository root with forward slashes, or null when there is no repository path or markdown
     * file.
     */
    public String resolveContentPath(Path pageDir, String title) {
        String repoPath = localGitRepositoryService.getRepositoryLocalPath();
        if (repoPath == null || repoPath.isBlank()) {
            return null;
        }
        Path baseDir = Paths.get(repoPath).toAbsolutePath().normalize();
        // Example: the title "API: v1" becomes "API_ v1.md".
        String safeName = sanitizeName(title);
        // Предпочтение: <pageDir>/<Title>.md
        Path preferred = pageDir.resolve(safeName + ".md");
        if (Files.exists(preferred)) {
            return baseDir.relativize(preferred).toString().replace("\\", "/");
        }
        // Иначе: index.md или README.md
        Path indexMd = pageDir.resolve("index.md");
        if (Files.exists(indexMd)) {
            return baseDir.relativize(indexMd).toString().replace("\\", "/");
        }
        Path readme = pageDir.resolve("README.md");
        if (Files.exists(readme)) {
            return baseDir.relativize(readme).toString().replace("\\", "/");
        }
        // Иначе ищем любой другой .md в каталоге (не считая README)
        java.util.List<Path> mds = new java.util.ArrayList<>();
        // A listing failure leaves the list empty, so the method falls through to null.
        try (java.util.stream.Stream<Path> stream = Files.list(pageDir)) {
            stream.filter(Files::isRegularFile)
                    .filter(p -> {
                        String fileName = p.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
                        // Files named readme.md in any letter case are excluded.
                        return fileName.endsWith(".md") && !fileName.equals("readme.md");
                    })
                    .forEach(mds::add);
        } catch (IOException e) {
            // ignore
        }
        if (mds.size() == 1) {
            return baseDir.relativize(mds.get(0)).toString().replace("\\", "/");
        }
        // Если несколько — пробуем совпадение по имени папки
        String dirName = pageDir.getFileName().toString();
        for (Path p : mds) {
            String n = p.getFileName().toString();
            if (n.equals(dirName + ".md")) {
                return baseDir.relativize(p).toString().replace("\\", "/");
            }
        }
        // Берём первый найденный .md
        if (!mds.isEmpty()) {
            // Files.list gives no guaranteed order, so with several candidates and no
            // directory-name match the file chosen depends on the file system's listing order.
            return baseDir.relativize(mds.get(0)).toString().replace("\\", "/");
        }
        return null;
    }

    private String sanitizeName(String name) {
        // A null title becomes empty, so the first candidate is just ".md".
        String s = name == null ? "" : name.trim();
        // Заменяем запрещённые в именах файлов символы
        return s.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    @EventListener
    public void onPageMoved(PageMovedEvent evt) {
        refreshIndexForPageDir(evt.newPageDir());
    }

    @EventListener
    public void onPageRenamed(PageRenamedEvent evt) {
        refreshIndexForPageDir(evt.newPageDir());
    }

    @EventListener
    public void onPageDeleted(PageDeletedEvent evt) {
        removeFromIndexByUuid(evt.pageUuid());
        // Problem markers are cleared only after the index and links, and only when the problem
        // repository and the page UUID are present.
        if (pageProblemRepository != null && evt.pageUuid() != null) {
            pageProblemRepository.deleteByPage(localGitRepositoryService.getDocumentationRepositoryId(), evt.pageUuid());
        }
    }

    /**
     * Index entry as returned to callers.
     */
    public record Record(UUID pageUuid, String filePath, Instant updatedAt) {
    }

    public record PageMovedEvent(UUID pageUuid, Path oldPageDir, Path newPageDir) {
    }

    public record PageRenamedEvent(UUID pageUuid, Path oldPageDir, Path newPageDir) {
    }

    /**
     * Published when a page is deleted; only pageUuid is used here.
     */
    public record PageDeletedEvent(UUID pageUuid, Path pageDir) {
    }
}
