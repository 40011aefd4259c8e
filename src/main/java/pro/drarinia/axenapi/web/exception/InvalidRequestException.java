/*
 * Subclass for invalid requests; both constructors forward to the base exception, which turns a
 * null argument map into an empty one.
 */
package pro.drarinia.axenapi.web.exception;

import java.util.Map;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

public class InvalidRequestException extends AxenApiException {

    public InvalidRequestException(AppCodeMessageKey appCodeMessageKey) {
        super(appCodeMessageKey);
    }

    public InvalidRequestException(AppCodeMessageKey appCodeMessageKey, Map<String, String> args) {
        super(appCodeMessageKey, args);
    }
}
