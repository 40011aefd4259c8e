/*
 * Unchecked base exception that carries an application code key plus either named string arguments
 * or a free-text message; its protected constructors are reached only through subclasses, and each
 * passes the key's message key to Throwable.
 */
package pro.drarinia.axenapi.web.exception;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

public class AxenApiException extends RuntimeException {
    @Getter
    private final AppCodeMessageKey appCodeMessageKey;
    @Getter
    @Setter
    private Map<String, String> args = new HashMap<>();
    /**
     * Lombok's generated getter overrides Throwable.getMessage, so it returns this field, which is
     * null unless the String constructor or the setter supplied it.
     */
    @Getter
    @Setter
    private String message;

    protected AxenApiException(AppCodeMessageKey appCodeMessageKey) {
        // The key is dereferenced at once, so a null key throws NullPointerException.
        super(appCodeMessageKey.getMessageKey());
        this.appCodeMessageKey = appCodeMessageKey;
    }

    protected AxenApiException(AppCodeMessageKey appCodeMessageKey, Map<String, String> args) {
        super(appCodeMessageKey.getMessageKey());
        this.appCodeMessageKey = appCodeMessageKey;
        // A null map is replaced with an empty one.
        this.args = args != null ? args : new HashMap<>();
    }

    protected AxenApiException(AppCodeMessageKey appCodeMessageKey, String message) {
        super(appCodeMessageKey.getMessageKey());
        this.appCodeMessageKey = appCodeMessageKey;
        this.message = message;
    }
}
