/*
 * Wraps Spring's MessageSource to give messages in the request locale, and every overload ends in
 * resolve. The constructor also stores the source in a static field so getStaticMessage works from
 * code outside Spring. Before the bean exists, that static path returns the key unchanged.
 */
package pro.drarinia.axenapi.web.service;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;

/**
 * Resolves message keys from the message bundle in the current locale. An unknown key resolves to
 * itself, so raw texts passed as keys come back unchanged; a null key gives an empty string.
 */
@Component
public class MessageHelper {

    /**
     * Shared by every instance; the last bean constructed sets it.
     */
    private static MessageSource staticMessageSource;

    private final MessageSource messageSource;

    public MessageHelper(MessageSource messageSource) {
        this.messageSource = messageSource;
        staticMessageSource = messageSource;
    }

    public String getMessage(String key, Object... args) {
        return resolve(messageSource, key, args, LocaleContextHolder.getLocale());
    }

    public String getMessage(String key, Locale locale) {
        return resolve(messageSource, key, null, locale);
    }

    public String getMessage(AppCodeMessageKey key, Object... args) {
        return getMessage(key.getMessageKey(), args);
    }

    /**
     * Formats the exception's key with its numbered args ("0", "1", ...); any other arg name
     * (e.g. "branchName", "message") takes the next position. Without args, the free-text message
     * fills {0}.
     */
    public String getMessage(AxenApiException e) {
        Map<String, String> args = e.getArgs();
        Object[] values;
        if (args == null || args.isEmpty()) {
            values = e.getMessage() != null ? new Object[]{e.getMessage()} : new Object[0];
        } else {
            // TreeMap sorts by index and toArray then drops the gaps, so indexes only set the
            // order: {"1":"a"} on its own fills {0}.
            Map<Integer, String> ordered = new TreeMap<>();
            // Named args start at the arg count so they follow the numbered ones. For example,
            // {"0":"main","branchName":"dev"} has size 2, so dev takes index 2 and ends up as {1}.
            int next = args.size();
            for (Map.Entry<String, String> entry : args.entrySet()) {
                Integer index = entry.getKey() != null && entry.getKey().matches("\\d+")
                        ? Integer.valueOf(entry.getKey()) : next++;
                ordered.put(index, entry.getValue());
            }
            values = ordered.values().toArray();
        }
        return getMessage(e.getAppCodeMessageKey().getMessageKey(), values);
    }

    public static String getStaticMessage(String key, Object... args) {
        return resolve(staticMessageSource, key, args, LocaleContextHolder.getLocale());
    }

    private static String resolve(MessageSource source, String key, Object[] args, Locale locale) {
        if (key == null) {
            return "";
        }
        if (source == null) {
            return key;
        }
        // Passing the key as the default message is what makes an unknown key come back as itself.
        return source.getMessage(key, args, key, locale);
    }
}
