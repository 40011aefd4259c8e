package pro.drarinia.axenapi.web.exception;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

/**
 * Доступ к документации запрещён
 */
public class DocumentationAccessDeniedException extends AxenApiException {

    /**
     * Defaults to ERROR_DOCUMENTATION_ACCESS_DENIED. The key constructor lets callers pass a more
     * specific key.
     */
    public DocumentationAccessDeniedException() {
        super(AppCodeMessageKey.ERROR_DOCUMENTATION_ACCESS_DENIED);
    }

    public DocumentationAccessDeniedException(AppCodeMessageKey key) {
        super(key);
    }
}
