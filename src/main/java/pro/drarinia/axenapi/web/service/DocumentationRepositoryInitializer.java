/*
 * Prepares the local documentation checkout after startup, and does so only when the local profile
 * is active and an enabled documentation repository is configured. A checkout that exists and
 * matches the settings is reused; otherwise the repository is recloned, and a record without a
 * local path gets the folder the clone landed in. Both successful paths set the absolute checkout
 * path as the axenapi.docs.baseDir system property and publish a working-tree-changed event that
 * carries START or CLONE. Clone and event failures are logged and startup goes on.
 */
package pro.drarinia.axenapi.web.service;

import java.nio.file.Paths;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;

@Slf4j
@Component
@RequiredArgsConstructor
public class DocumentationRepositoryInitializer implements ApplicationRunner {

    private final LocalGitRepositoryService localGitRepositoryService;
    private final GitRepositoryService gitRepositoryService;
    private final GitCommandService gitCommandService;
    private final Environment environment;
    private final ApplicationEventPublisher applicationEventPublisher;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // Clone/check docs repository only in local profile
        boolean isLocalProfile = false;
        // getActiveProfiles lists only explicitly activated profiles, so local counts only when it
        // is activated, not when it is merely a default profile.
        for (String profile : environment.getActiveProfiles()) {
            if ("local".equals(profile)) { isLocalProfile = true; break; }
        }
        if (!isLocalProfile) {
            log.info("Профиль 'local' не активен — пропускаем клонирование репозитория");
            return;
        }

        GitRepo active = gitRepositoryService.getDocumentationGitRepository();
        // Only an explicit false disables the repository here; a null enabled flag still goes on,
        // unlike the cloud branch listing, which requires true.
        if (active == null || Boolean.FALSE.equals(active.getEnabled())) {
            log.info("No active documentation repository configured or it is disabled");
            return;
        }

        // Reuse needs both checks to pass; if either fails, the repository is recloned below.
        if (localGitRepositoryService.isRepositoryExists() && localGitRepositoryService.isActiveRepositoryClonedAndMatches()) {
            log.info("Local repository already exists and matches settings. Skipping clone.");
            String localPath = localGitRepositoryService.getRepositoryLocalPath();
            // Wrapped so that a path that cannot be resolved only logs at debug level and the sync
            // event is still published.
            try { System.setProperty("axenapi.docs.baseDir", Paths.get(localPath).toAbsolutePath().normalize().toString()); 
                log.info("Set system property axenapi.docs.baseDir to {}", System.getProperty("axenapi.docs.baseDir"));} catch (Exception ex) { log.debug("Failed to set axenapi.docs.baseDir: {}", ex.getMessage()); }
            // The index and the in-memory event graph are built by the sync, as after a clone; a
            // failed sync is logged and the start continues.
            try {
                applicationEventPublisher.publishEvent(new PageLinksService.DocumentationWorkingTreeChangedEvent("START"));
            } catch (Exception e) {
                log.warn("Documentation index sync at start failed: {}", e.getMessage());
            }
            return;
        }

        log.info("Local repository does not exist or does not match settings. Attempting to clone...");
        try {
            // An exception from the clone, the path update or the event lands in the catch below,
            // so the property is then left unset.
            String clonedPath = localGitRepositoryService.recloneRepository();
            // A repository registered without localPath keeps the folder its clone landed in.
            if (localGitRepositoryService.getRepositoryLocalPath() == null) {
                gitRepositoryService.updateLocalPath(active.getId(), clonedPath);
            }
            applicationEventPublisher.publishEvent(new PageLinksService.DocumentationWorkingTreeChangedEvent("CLONE"));
            String localPath = localGitRepositoryService.getRepositoryLocalPath();
            log.info("Documentation repository ready at: {}", localPath);
            // Here the property is set after the event, the reverse of the reuse branch, so any
            // work done synchronously inside publishEvent sees the earlier value of
            // axenapi.docs.baseDir.
            try { System.setProperty("axenapi.docs.baseDir", Paths.get(localPath).toAbsolutePath().normalize().toString()); 
                log.info("Set system property axenapi.docs.baseDir to {}", System.getProperty("axenapi.docs.baseDir"));} catch (Exception ex) { log.debug("Failed to set axenapi.docs.baseDir: {}", ex.getMessage()); }
        } catch (Exception e) {
            // Do not fail application startup if repository is not available
            log.warn("Documentation repository clone skipped: {}", e.getMessage());
            log.warn("Application startup continues without a local documentation repository");
        }
    }
}
