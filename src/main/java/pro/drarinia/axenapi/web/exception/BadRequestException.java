/*
 * Thin subclass for bad requests that forwards a code key, optionally with an argument map,
 * unchanged to the base exception.
 */
package pro.drarinia.axenapi.web.exception;

import java.util.Map;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

public class BadRequestException extends AxenApiException {

    public BadRequestException(AppCodeMessageKey appCodeMessageKey) {
        super(appCodeMessageKey);
    }

    public BadRequestException(AppCodeMessageKey appCodeMessageKey, Map<String, String> args) {
        super(appCodeMessageKey, args);
    }
}
