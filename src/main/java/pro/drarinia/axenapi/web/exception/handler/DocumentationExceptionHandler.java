/*
 * Turns any DocumentationOperationException that escapes a controller into an HTTP reply whose
 * body carries the error's application code and a message resolved through MessageHelper. The
 * message key and the exception's arguments choose the text, the status field is always ERROR, and
 * the full stack trace is logged first.
 */
package pro.drarinia.axenapi.web.exception.handler;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

import pro.drarinia.axenapi.web.exception.DocumentationOperationException;
import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.service.MessageHelper;

@ControllerAdvice
@RequiredArgsConstructor
@Slf4j
public class DocumentationExceptionHandler {

    private final MessageHelper messageHelper;

    @ExceptionHandler(DocumentationOperationException.class)
    public ResponseEntity<BaseResponse> handleDocumentationOperationException(DocumentationOperationException ex) {
        log.error("Documentation operation failed: {}", ex.getMessage(), ex);
        BaseResponse errorResponse = BaseResponse.builder()
                .code(ex.getAppCodeMessageKey().getCode())
                .message(messageHelper.getMessage(ex.getAppCodeMessageKey().getMessageKey(), ex.getArgs()))
                .status("ERROR")
                .build();
        // The HTTP status is fixed at 500 for every such exception, whatever application code the
        // message key carries.
        return new ResponseEntity<>(errorResponse, HttpStatus.INTERNAL_SERVER_ERROR);
    }

}
