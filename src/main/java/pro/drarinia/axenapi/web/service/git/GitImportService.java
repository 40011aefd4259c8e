/*
 * Wraps the event graph import so that every failure reaches the caller as a BadRequestException.
 * Each failure carries a message key and the underlying message under "message".
 */
package pro.drarinia.axenapi.web.service.git;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.ImportEventGraphFromRepoPostRequest;
import pro.drarinia.axenapi.web.service.MessageHelper;

@Service
@RequiredArgsConstructor
@Slf4j
public class GitImportService {
    private final EventGraphFromRepoService eventGraphFromRepoService;
    private final MessageHelper messageHelper;

    public EventGraphDTO importEventGraphFromRepo(
            String repository,
            ImportEventGraphFromRepoPostRequest.AuthTypeEnum authType,
            String token,
            String username,
            String password) {
        try {
            return eventGraphFromRepoService.importEventGraphFromRepo(repository, authType, token, username, password);
        } catch (IllegalStateException e) {
            log.warn("Git authorization failed for repository: {}", repository, e);
            throw new BadRequestException(AppCodeMessageKey.ERROR_GIT_AUTH_FAILED, Map.of("message", e.getMessage()));
        } catch (IllegalArgumentException e) {
            log.warn("Invalid Git repository format or URL: {}", repository, e);
            throw new BadRequestException(AppCodeMessageKey.ERROR_GIT_REPO_INVALID_FORMAT, Map.of("message", e.getMessage()));
        } catch (Exception e) {
            log.error("Unexpected error during Git repository import for: {}", repository, e);
            throw new BadRequestException(AppCodeMessageKey.RESP_UNEXPECTED_ERROR, Map.of("message", "An unexpected error occurred during Git repository import: " + e.getMessage()));
        }
    }
}
