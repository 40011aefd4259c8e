/*
 * Unchecked exception for documentation operations that stores a code key and positional arguments
 * beside the usual detail message and cause. Unlike the base exception, it never derives its
 * detail message from the key.
 */
package pro.drarinia.axenapi.web.exception;

import lombok.Getter;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

public class DocumentationOperationException extends RuntimeException {

    @Getter
    private final AppCodeMessageKey appCodeMessageKey;
    /**
     * Stored as passed, so it is an empty array when a caller gives no trailing arguments.
     */
    @Getter
    private final Object[] args;

    public DocumentationOperationException(AppCodeMessageKey appCodeMessageKey, String message, Throwable cause, Object... args) {
        super(message, cause);
        this.appCodeMessageKey = appCodeMessageKey;
        this.args = args;
    }

    public DocumentationOperationException(AppCodeMessageKey appCodeMessageKey, String message, Object... args) {
        super(message);
        this.appCodeMessageKey = appCodeMessageKey;
        this.args = args;
    }

    public DocumentationOperationException(AppCodeMessageKey appCodeMessageKey, Throwable cause, Object... args) {
        // Throwable(cause) takes the detail message from the cause's toString, or uses null when
        // the cause is null.
        super(cause);
        this.appCodeMessageKey = appCodeMessageKey;
        this.args = args;
    }

}
