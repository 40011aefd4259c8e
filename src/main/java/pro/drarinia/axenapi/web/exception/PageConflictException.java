/*
 * Subclass for page conflicts that forwards a code key and an optional argument map unchanged to
 * the base exception.
 */
package pro.drarinia.axenapi.web.exception;

import java.util.Map;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

public class PageConflictException extends AxenApiException {

    public PageConflictException(AppCodeMessageKey appCodeMessageKey) {
        super(appCodeMessageKey);
    }

    public PageConflictException(AppCodeMessageKey appCodeMessageKey, Map<String, String> args) {
        super(appCodeMessageKey, args);
    }
}
