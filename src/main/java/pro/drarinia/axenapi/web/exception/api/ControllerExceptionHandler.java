/*
 * Turns exceptions thrown out of the web controllers into HTTP responses, with one handler method
 * per exception type or group of types. Spring calls the handler whose declared type is closest to
 * the thrown exception, so the RuntimeException handler at the end only receives runtime
 * exceptions that no narrower handler matches. Most handlers build a BaseResponse with an
 * application code and a text that the shared MessageHelper resolves from a message key. Some
 * handlers instead return a body held by the exception itself or an event graph. The HTTP status
 * is either fixed per handler, taken from the exception, or chosen by inspecting the exception
 * message text.
 */
package pro.drarinia.axenapi.web.exception.api;

import java.net.ConnectException;
import java.net.UnknownHostException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jgit.errors.TransportException;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.docs.AllPdfGenerationException;
import pro.drarinia.axenapi.web.exception.docs.DocsGenerationException;
import pro.drarinia.axenapi.web.exception.docs.SpecGenerationException;
import pro.drarinia.axenapi.web.exception.downloadFile.DownloadFileException;
import pro.drarinia.axenapi.web.exception.downloadFile.FileNotFoundException;
import pro.drarinia.axenapi.web.exception.eventGraph.CalculatePathException;
import pro.drarinia.axenapi.web.exception.eventGraph.NotServiceNodeException;
import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.exception.file.FileException;
import pro.drarinia.axenapi.web.exception.file.FileStorageException;
import pro.drarinia.axenapi.web.exception.git.CloneBranchNotFoundException;
import pro.drarinia.axenapi.web.exception.git.CloneRepositoryNotFoundException;
import pro.drarinia.axenapi.web.exception.git.GitAuthorizationException;
import pro.drarinia.axenapi.web.exception.git.GitBranchesException;
import pro.drarinia.axenapi.web.exception.git.GitCloneException;
import pro.drarinia.axenapi.web.exception.git.GitException;
import pro.drarinia.axenapi.web.exception.git.GitExceptionNoChanges;
import pro.drarinia.axenapi.web.exception.git.GitNetworkException;
import pro.drarinia.axenapi.web.exception.git.GitRebaseException;
import pro.drarinia.axenapi.web.exception.git.GitRepositoryException;
import pro.drarinia.axenapi.web.exception.git.MarkdownException;
import pro.drarinia.axenapi.web.exception.git.RepositoryNotFoundException;
import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.ErrorDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.service.MessageHelper;

/**
 * Spring applies the handlers in this advice to every controller it covers. Because handlers are
 * matched by exception type rather than by declaration order, moving methods around does not
 * change which one runs.
 */
@Slf4j
@RestControllerAdvice
@RequiredArgsConstructor
public class ControllerExceptionHandler {

    /**
     * Every handler that localises text goes through this helper. It is used with a bare key
     * string, with an AppCodeMessageKey, or with the whole exception, and in each case it is given
     * format arguments such as the file id or the exception message.
     */
    private final MessageHelper messageHelper;

    /**
     * Handles IllegalArgumentException
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<BaseResponse> handleIllegalArgumentException(IllegalArgumentException e) {
        // The raw exception message is sent as-is with status "ERROR" and no application code, so
        // whatever text the thrower put in the exception reaches the client unchanged.
        BaseResponse errorResponse = BaseResponse.builder()
                .status("ERROR")
                .message(e.getMessage())
                .build();

        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(errorResponse);
    }

    @ExceptionHandler(SpecGenerationException.class)
    public ResponseEntity handleSpecGenerationException(SpecGenerationException e) {
        // The response body is prepared by the exception itself, so this handler only fixes the
        // status at 400.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(e.getResponse());
    }

    @ExceptionHandler(DocsGenerationException.class)
    public ResponseEntity handleDocsGenerationException(DocsGenerationException e) {
        // Only the message is logged, not the stack trace. The client receives the code and a text
        // resolved from the key the exception carries, without the original exception message.
        log.error("Generation error: {}", e.getMessage());
        var appCodeMessageKey = e.getAppCodeMessageKey();
        BaseResponse error = BaseResponse.builder()
                .status("ERROR")
                .code(appCodeMessageKey.getCode())
                .message(messageHelper.getMessage(appCodeMessageKey.getMessageKey()))
                .build();
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
    }

    /**
     * Handles exceptions during PDF generation.
     * Returns 500 Internal Server Error with the error message in the body.
     */
    @ExceptionHandler(AllPdfGenerationException.class)
    public ResponseEntity handleAllPdfGenerationException(AllPdfGenerationException e) {
        // The body is the exception message converted to bytes and wrapped in a resource, with the
        // Content-Type header set by hand rather than through a serialized object.
        log.error("All Service PDF generation error: {}", e.getMessage());
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .header("Content-Type", "application/json")
                .body(new ByteArrayResource(e.getMessage().getBytes()));
    }


    @ExceptionHandler(FileNotFoundException.class)
    public ResponseEntity handleFileNotFoundException(FileNotFoundException e) {
        // The log line resolves the whole WARN_FILE_NOT_FOUND entry, while the response resolves
        // its message key string. Both receive the file id and the exception message as arguments,
        // and no status field is set on the body.
        log.warn(messageHelper.getMessage(AppCodeMessageKey.WARN_FILE_NOT_FOUND, e.getFileId(), e.getMessage()));
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                BaseResponse.builder()
                        .code(AppCodeMessageKey.WARN_FILE_NOT_FOUND.getCode())
                        .message(messageHelper.getMessage(AppCodeMessageKey.WARN_FILE_NOT_FOUND.getMessageKey(), e.getFileId(), e.getMessage()))
                        .build()
        );
    }

    @ExceptionHandler(DownloadFileException.class)
    public ResponseEntity handleDownloadFileException(DownloadFileException e) {
        // This handler logs the full stack trace, unlike the file-not-found handler. The key is
        // chosen by the exception, so several download failures can share this 500 mapping and
        // still carry different codes.
        log.error(messageHelper.getMessage(e.getAppCodeMessageKey(), e.getFileId(), e.getMessage()), e);
        var appCodeMessageKey = e.getAppCodeMessageKey();
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                BaseResponse.builder()
                        .code(appCodeMessageKey.getCode())
                        .message(messageHelper.getMessage(
                                appCodeMessageKey.getMessageKey(),
                                e.getFileId(), e.getMessage()
                        )).build()
        );
    }

    @ExceptionHandler(CalculatePathException.class)
    public ResponseEntity handleCalculatePathException(CalculatePathException e) {
        // Two different keys are used here: ERROR_CALCULATE_PATH for the log entry and
        // RESP_ERROR_CALCULATE_PATH for the client, with the exception message as the format
        // argument of the latter.
        log.error(messageHelper.getMessage(AppCodeMessageKey.ERROR_CALCULATE_PATH), e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                BaseResponse.builder()
                        .code(AppCodeMessageKey.RESP_ERROR_CALCULATE_PATH.getCode())
                        .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_CALCULATE_PATH.getMessageKey(), e.getMessage()))
                        .build()
        );
    }

    @ExceptionHandler(OpenAPISpecParseException.class)
    public ResponseEntity handleOpenAPISpecParseExceptionException(OpenAPISpecParseException e) {
        var appCodeMessageKey = e.getAppCodeMessageKey();
        // When the exception carries no event graph, the client gets a plain BaseResponse. When it
        // carries one, the client receives that graph instead, with the parse error attached to
        // it.
        if (e.getEventGraphDTO() == null) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                    BaseResponse.builder()
                            .code(appCodeMessageKey.getCode())
                            .message(messageHelper.getMessage(
                                    appCodeMessageKey.getMessageKey(), e.getMessage()
                            )).build()
            );
        }
        var updatedGraph = e.getEventGraphDTO();
        // The error entry records which spec file failed and why. Because it is appended to the
        // graph the exception already holds, any errors collected before this one stay in the
        // returned body.
        var error = ErrorDTO.builder()
                .fileName(e.getFileName())
                .errorMessage(e.getMessage())
                .build();
        updatedGraph.addErrorsItem(error);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(updatedGraph);
    }

    @ExceptionHandler(NotServiceNodeException.class)
    public ResponseEntity handleNotServiceNodeException(NotServiceNodeException e) {
        // The exception's details are dropped entirely. The client sees only status 400 with an
        // empty body.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(null);
    }

    @ExceptionHandler(MarkdownException.class)
    public ResponseEntity handleMarkdownException(MarkdownException e) {
        BaseResponse error = new BaseResponse();
        error.setMessage(e.getMessage());
        // The status comes from the exception. Only the message field is filled, so the body
        // carries no code or status.
        return new ResponseEntity(error, e.getHttpStatus());
    }

    @ExceptionHandler(GitCloneException.class)
    public ResponseEntity handleGitCloneException(GitCloneException e) {
        // The log resolves the clone-internal key given as a literal string, while the response
        // uses ERROR_CLONE_DOC_INTERNAL. The exception detail appears only in the log.
        log.error(messageHelper.getMessage("axenapi.resp.error.clone.doc.internal"), e);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                BaseResponse.builder()
                        .code(AppCodeMessageKey.ERROR_CLONE_DOC_INTERNAL.getCode())
                        .message(messageHelper.getMessage(
                                AppCodeMessageKey.ERROR_CLONE_DOC_INTERNAL.getMessageKey()
                        )).build()
        );
    }

    /**
     * Handles Git branch listing errors with specific HTTP status codes
     */
    @ExceptionHandler(GitBranchesException.class)
    public ResponseEntity handleGitBranchesException(GitBranchesException e) {
        var appCodeMessageKey = e.getAppCodeMessageKey();
        // A null message becomes the empty string so the comparisons below cannot throw, and it
        // ends in the 500 branch.
        String msg = (e.getMessage() != null) ? e.getMessage() : "";
        HttpStatus status;
        // The whole message must match, ignoring case. For example, "network error" gives 503 and
        // "Git API error" gives 502, while "IO error", "Network error: timeout" or an empty
        // message all give 500.
        if ("Network error".equalsIgnoreCase(msg)) {
            status = HttpStatus.SERVICE_UNAVAILABLE;
        } else if ("Git API error".equalsIgnoreCase(msg)) {
            status = HttpStatus.BAD_GATEWAY;
        } else if ("IO error".equalsIgnoreCase(msg)) {
            status = HttpStatus.INTERNAL_SERVER_ERROR;
        } else {
            status = HttpStatus.INTERNAL_SERVER_ERROR;
        }
        // The raw message is logged as the error type, but the response text is resolved from the
        // key alone, so the client never sees that type string.
        log.warn("GitBranchesException occurred (code={}, key={}, type={})",
                appCodeMessageKey.getCode(), appCodeMessageKey.getMessageKey(), msg);

        BaseResponse error = BaseResponse.builder()
                .code(appCodeMessageKey.getCode())
                .message(messageHelper.getMessage(appCodeMessageKey.getMessageKey()))
                .build();
        return ResponseEntity.status(status).body(error);
    }

    @ExceptionHandler(GitException.class)
    public ResponseEntity handleGitException(GitException e) {
        var appCodeMessageKey = e.getAppCodeMessageKey();
        // Both the log and the response text resolve from the exception object, and the status is
        // whatever the exception carries. This allows one handler to serve Git failures with
        // different HTTP outcomes.
        log.error(messageHelper.getMessage(e), e);
        return ResponseEntity.status(e.getHttpStatus()).body(
                BaseResponse.builder()
                        .code(appCodeMessageKey.getCode())
                        .message(messageHelper.getMessage(e)).build()
        );
    }

    /**
     * Handles authorization errors with appropriate HTTP status codes
     */
    @ExceptionHandler(GitAuthorizationException.class)
    public ResponseEntity handleGitAuthorizationException(GitAuthorizationException e) {
        var appCodeMessageKey = e.getAppCodeMessageKey();
        // The message is lower-cased once, so these checks match regardless of case. A null
        // message becomes empty and therefore falls through to 401.
        String msg = (e.getMessage() != null) ? e.getMessage().toLowerCase() : "";
        HttpStatus status;
        // Any of these substrings selects 403. For example, "Permission denied (publickey)"
        // contains "permission denied" and gives 403, while "Authentication failed" matches none
        // and gives 401.
        if (msg.contains("forbidden") || msg.contains("permission denied")
                || msg.contains("access denied") || msg.contains("insufficient")) {
            status = HttpStatus.FORBIDDEN;        // 403
            log.warn("Git authorization: forbidden (insufficient permissions)");
        } else {
            status = HttpStatus.UNAUTHORIZED;     // 401
            log.warn("Git authorization: unauthorized (invalid token or authentication failed)");
        }
        BaseResponse error = BaseResponse.builder()
                .code(appCodeMessageKey.getCode())
                .message(messageHelper.getMessage(appCodeMessageKey.getMessageKey()))
                .build();
        return ResponseEntity.status(status).body(error);
    }

    @ExceptionHandler(GitRepositoryException.class)
    public ResponseEntity<?> handleGitRepositoryException(GitRepositoryException e) {
        String message = e.getMessage();

        // The message checks below are case-sensitive substring matches, and the first one that
        // matches decides the response. A message containing both "valid URL" and "already exists"
        // is therefore answered by this first branch.
        if (message != null && message.contains("valid URL")) {
            return ResponseEntity.badRequest().body(
                    BaseResponse.builder()
                            .code(AppCodeMessageKey.RESP_BAD_REQUEST.getCode())
                            .message(messageHelper.getMessage(AppCodeMessageKey.RESP_BAD_REQUEST.getMessageKey(), message))
                            .build()
            );
        }
        // For an invalid token the message text is returned as-is rather than resolved, but it is
        // tagged with the ERROR_INVALID_GIT_TOKEN code. The status is still 400, not 401.
        if (message != null && message.contains("Invalid or expired Git token")) {
            return ResponseEntity.badRequest().body(
                    BaseResponse.builder()
                            .code(AppCodeMessageKey.ERROR_INVALID_GIT_TOKEN.getCode())
                            .message(message)
                            .build()
            );
        }
        if (message != null && message.contains("Repository with this URL already exists")) {
            return ResponseEntity.badRequest().body(
                    BaseResponse.builder()
                            .code(AppCodeMessageKey.RESP_BAD_REQUEST.getCode())
                            .message(message)
                            .build()
            );
        }
        // A duplicate local path is the only message here that maps to 409. The message is passed
        // as the format argument of the conflict text.
        if (message != null && message.contains("local_path must be unique")) {
            return ResponseEntity.status(HttpStatus.CONFLICT).body(
                    BaseResponse.builder()
                            .code(AppCodeMessageKey.RESP_CONFLICT.getCode())
                            .message(messageHelper.getMessage(AppCodeMessageKey.RESP_CONFLICT.getMessageKey(), message))
                            .build()
            );
        }

        // A message matching none of the phrases, including a null message, ends here as 500. The
        // message is passed as the argument of the unexpected-error text.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(
                BaseResponse.builder()
                        .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                        .message(messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey(), message))
                        .build()
        );
    }

    /**
     * All three types share one body. NotFoundException maps to 404, and BadRequestException and
     * FileStorageException map to 400. The message is logged at error level without a stack trace.
     */
    @ExceptionHandler({NotFoundException.class, BadRequestException.class, FileStorageException.class})
    public ResponseEntity handleException(AxenApiException e) {
        var appCodeMessageKey = e.getAppCodeMessageKey();
        log.error(messageHelper.getMessage(e));
        BaseResponse error = BaseResponse.builder()
                .code(appCodeMessageKey.getCode())
                .message(messageHelper.getMessage(e)).build();
        if (e instanceof NotFoundException)
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(error);
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
    }

    @ExceptionHandler(RepositoryNotFoundException.class)
    public ResponseEntity handleRepositoryNotFoundExceptionException(RepositoryNotFoundException e) {
        // Both the code and the message key are read directly from the exception rather than from
        // an AppCodeMessageKey enum constant.
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(
                BaseResponse.builder()
                        .code(e.getCode())
                        .message(messageHelper.getMessage(
                                e.getMessageKey(), e.getMessage()
                        ))
                        .build()
        );
    }

    @ExceptionHandler(CloneRepositoryNotFoundException.class)
    public ResponseEntity handleCloneRepositoryNotFoundException(CloneRepositoryNotFoundException e) {
        // The exception message is itself used as the message key, while the code is fixed to
        // RESP_ERROR_CLONE_DOC_REP no matter which key was thrown.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                BaseResponse.builder()
                        .code(AppCodeMessageKey.RESP_ERROR_CLONE_DOC_REP.getCode())
                        .message(messageHelper.getMessage(
                                e.getMessage()
                        ))
                        .build()
        );
    }

    @ExceptionHandler(CloneBranchNotFoundException.class)
    public ResponseEntity handleCloneBranchNotFoundException(CloneBranchNotFoundException e) {
        // As in the repository case above, the message acts as the key. The code is fixed to
        // BRANCHES_ERROR_NOT_FOUND and the status to 400.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(
                BaseResponse.builder()
                        .code(AppCodeMessageKey.BRANCHES_ERROR_NOT_FOUND.getCode())
                        .message(messageHelper.getMessage(
                                e.getMessage()
                        ))
                        .build()
        );
    }

    @ExceptionHandler(GitExceptionNoChanges.class)
    public ResponseEntity<BaseResponse> handleGitExceptionNoChanges(GitExceptionNoChanges e) {
        // The status comes from the exception's own status rather than from a fixed value. The
        // message is passed as the argument of the keyed text.
        return ResponseEntity.status(e.getStatus())
                .body(BaseResponse.builder()
                        .code(e.getAppCodeMessageKey().getCode())
                        .message(messageHelper.getMessage(
                                e.getAppCodeMessageKey().getMessageKey(),
                                e.getMessage()
                        ))
                        .build());
    }

    @ExceptionHandler(FileException.class)
    public ResponseEntity<BaseResponse> handleFileException(FileException e) {
        // The message is treated as a key, and no code is set, so clients can tell these 500
        // responses apart only by their text.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body(BaseResponse.builder()
                        .message(messageHelper.getMessage(e.getMessage()))
                        .build());
    }

    @ExceptionHandler(GitRebaseException.class)
    public ResponseEntity<BaseResponse> handleGitRebaseException(GitRebaseException e) {
        // The raw message is returned with 400. Neither a code nor a status field is set.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(BaseResponse.builder()
                        .message(e.getMessage())
                        .build());
    }

    @ExceptionHandler(GitNetworkException.class)
    public ResponseEntity<BaseResponse> handleGitNetworkException(GitNetworkException e) {
        // Network failures of this type map to 404 with an explicit JSON content type, unlike the
        // 503 used for JGit transport and socket errors below.
        return ResponseEntity.status(HttpStatus.NOT_FOUND)
                .contentType(MediaType.APPLICATION_JSON)
                .body(BaseResponse.builder()
                        .code(e.getAppCodeMessageKey().getCode())
                        .message(messageHelper.getMessage(
                                e.getAppCodeMessageKey().getMessageKey(),
                                e.getMessage()
                        ))
                        .build());
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<BaseResponse> handleIllegalState(IllegalStateException e) {
        // The message is read as a message key. An IllegalStateException thrown with a plain
        // sentence is handled the same way, always producing 500 with RESP_ERROR_REQUEST.
        String messageKey = e.getMessage();
        BaseResponse error = BaseResponse.builder()
                .code(AppCodeMessageKey.RESP_ERROR_REQUEST.getCode())
                .message(messageHelper.getMessage(messageKey))
                .status("ERROR")
                .build();
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
    }

    @ExceptionHandler(TransportException.class)
    public ResponseEntity<BaseResponse> handleTransportException(TransportException e) {
        // JGit transport failures map to 503. The raw message appears only in the log, and the
        // client gets the generic connection-failed text under the RESP_ERROR_UPDATE_REPOSITORY
        // code.
        log.warn("JGit transport error: {}", e.getMessage());
        BaseResponse error = BaseResponse.builder()
                .code(AppCodeMessageKey.RESP_ERROR_UPDATE_REPOSITORY.getCode())
                .message(messageHelper.getMessage("axenapi.error.network.connection.failed"))
                .status("ERROR")
                .build();
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(error);
    }

    @ExceptionHandler({ConnectException.class, UnknownHostException.class})
    public ResponseEntity<BaseResponse> handleNetworkExceptions(Exception e) {
        // Both socket-level failures share the body used for JGit transport errors, so clients see
        // the same code and text whichever layer failed.
        log.warn("Network connection error: {}", e.getMessage());
        BaseResponse error = BaseResponse.builder()
                .code(AppCodeMessageKey.RESP_ERROR_UPDATE_REPOSITORY.getCode())
                .message(messageHelper.getMessage("axenapi.error.network.connection.failed"))
                .status("ERROR")
                .build();
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(error);
    }

    @ExceptionHandler(RuntimeException.class)
    public ResponseEntity<BaseResponse> handleRuntime(RuntimeException e) {
        String messageKey = e.getMessage();
        // A message starting with "axenapi." is taken as a message key and resolved. For example,
        // "axenapi.error.x" is translated, while a null message or "Index 5 out of bounds" falls
        // through to the generic unexpected-error text.
        if (messageKey != null && messageKey.startsWith("axenapi.")) {
            BaseResponse error = BaseResponse.builder()
                    .code(AppCodeMessageKey.RESP_ERROR_REQUEST.getCode())
                    .message(messageHelper.getMessage(messageKey))
                    .status("ERROR")
                    .build();
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        }

        // Unrecognised runtime failures are not logged here, and their message is not sent to the
        // client. Both branches return 500 with the same code.
        BaseResponse error = BaseResponse.builder()
                .code(AppCodeMessageKey.RESP_ERROR_REQUEST.getCode())
                .message(messageHelper.getMessage("axenapi.error.unexpected"))
                .status("ERROR")
                .build();
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
    }
}
