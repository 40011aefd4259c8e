/*
 * Imports an event graph from a git repository. It sets a URL override and a credentials override
 * on the local repository service, clones the project and reads _eventgraph/eventgraph.json into
 * an EventGraphDTO with Jackson. Clone failures surface as IllegalStateException and a missing
 * folder or file as IllegalArgumentException; any other error is wrapped in RuntimeException.
 * GitImportService maps these three cases to different errors. Both overrides are always reset to
 * null at the end.
 */
package pro.drarinia.axenapi.web.service.git;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.exception.git.GitCloneException;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.ImportEventGraphFromRepoPostRequest;

@Service
@RequiredArgsConstructor
public class EventGraphFromRepoService {
    private final LocalGitRepositoryService localGitRepositoryService;
    private final GitCommandService gitCommandService;

    public EventGraphDTO importEventGraphFromRepo(
            String repository,
            ImportEventGraphFromRepoPostRequest.AuthTypeEnum authType,
            String token,
            String username,
            String password) throws Exception {
        try {
            // Both overrides are set before the local clone is deleted and cloneProject is called.
            localGitRepositoryService.setRepositoryUrlOverride(repository);

            UsernamePasswordCredentialsProvider creds = null;
            if (authType == ImportEventGraphFromRepoPostRequest.AuthTypeEnum.TOKEN) {
                // A null token becomes an empty password. A "Bearer " prefix is stripped in any
                // letter case: " bearer abc " becomes "abc". The username is fixed to "git".
                String raw = token == null ? "" : token.trim();
                if (raw.toLowerCase().startsWith("bearer ")) {
                    raw = raw.substring(7).trim();
                }
                creds = new UsernamePasswordCredentialsProvider(
                        "git",
                        raw
                );
            } else if (authType == ImportEventGraphFromRepoPostRequest.AuthTypeEnum.BASIC) {
                // For BASIC, a null username or password becomes an empty string. For any other
                // auth type creds stay null, which still replaces any earlier provider.
                creds = new UsernamePasswordCredentialsProvider(username == null ? "" : username, password == null ? "" : password);
            }
            localGitRepositoryService.setLocalCredentialsProviderOverride(creds);

            // A null or blank repository skips the delete, so the existing local clone stays in
            // place.
            if (repository != null && !repository.isBlank()) {
                // A clone left by an earlier import is not reused: the repository is read afresh,
                // with these credentials.
                localGitRepositoryService.deleteLocalRepository();
            }
            String repoRoot;
            try {
                repoRoot = gitCommandService.cloneProject();
            } catch (GitCloneException e) {
                // Ошибка клонирования оборачивается в IllegalStateException с тем же сообщением
                throw new IllegalStateException(e.getMessage(), e);
            }
            Path repoPath = Path.of(repoRoot);

            // A valid repository must contain the _eventgraph folder at its root with
            // eventgraph.json inside.
            Path egDir = repoPath.resolve("_eventgraph");
            if (!Files.isDirectory(egDir)) {
                throw new IllegalArgumentException("invalid_repo_format: _eventgraph folder not found");
            }
            Path egJson = egDir.resolve("eventgraph.json");
            if (!Files.isRegularFile(egJson)) {
                throw new IllegalArgumentException("invalid_repo_format: _eventgraph/eventgraph.json not found");
            }

            String json = Files.readString(egJson);
            ObjectMapper mapper = new ObjectMapper();
            // A parse error here is not an IllegalArgumentException, so it reaches the generic
            // catch and becomes "Import failed: ...".
            return mapper.readValue(json, EventGraphDTO.class);
        } catch (IllegalStateException | IllegalArgumentException ex) {
            // пробрасываем как есть, чтобы вызывающий код различал ошибки авторизации и формата
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException("Import failed: " + ex.getMessage(), ex);
        } finally {
            // This runs on success and on failure, so no later operation keeps this import's URL
            // or credentials.
            localGitRepositoryService.setRepositoryUrlOverride(null);
            localGitRepositoryService.setLocalCredentialsProviderOverride(null);
        }
    }
}
