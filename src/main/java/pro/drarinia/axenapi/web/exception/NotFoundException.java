/*
 * Not-found variant of the base exception that forwards a code key together with either an
 * argument map or a free-text message.
 */
package pro.drarinia.axenapi.web.exception;

import java.util.Map;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

public class NotFoundException extends AxenApiException {

    public NotFoundException(AppCodeMessageKey appCodeMessageKey) {
        super(appCodeMessageKey);
    }

    public NotFoundException(AppCodeMessageKey appCodeMessageKey, Map<String, String> args) {
        super(appCodeMessageKey, args);
    }

    /**
     * getMessage returns this text instead of the key.
     */
    public NotFoundException(AppCodeMessageKey appCodeMessageKey, String message) {
        super(appCodeMessageKey, message);
    }
}
