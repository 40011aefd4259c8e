/*
 * Page not-found subclass; unlike the general not-found type, it has no free-text message
 * constructor, only the key and the argument map.
 */
package pro.drarinia.axenapi.web.exception;

import java.util.Map;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

public class PageNotFoundException extends AxenApiException {

    public PageNotFoundException(AppCodeMessageKey appCodeMessageKey) {
        super(appCodeMessageKey);
    }

    public PageNotFoundException(AppCodeMessageKey appCodeMessageKey, Map<String, String> args) {
        super(appCodeMessageKey, args);
    }
}
