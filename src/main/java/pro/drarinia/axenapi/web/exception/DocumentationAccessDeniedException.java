package pro.drarinia.axenapi.web.exception;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.service.MessageHelper;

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

    /**
     * Replaces the text that {@link #getMessage()} answers, e.g. with one naming the refused
     * repository.
     */
    public void setCustomMessage(String message) {
        setMessage(message);
    }

    /**
     * The custom message, else the text of the key: an MCP tool's error result carries this text
     * and must not be null.
     */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        return message != null ? message : MessageHelper.getStaticMessage(getAppCodeMessageKey().getMessageKey());
    }
}
