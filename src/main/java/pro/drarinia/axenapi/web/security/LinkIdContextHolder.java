/*
 * Stores one string per thread in a ThreadLocal. set puts it, get returns it in an Optional that
 * is empty when nothing was set, and clear removes the thread's entry.
 */
package pro.drarinia.axenapi.web.security;

import java.util.Optional;

/**
 * Holds the link-id header of the request being served by this thread.
 */
public final class LinkIdContextHolder {

    private static final ThreadLocal<String> LINK_ID = new ThreadLocal<>();

    private LinkIdContextHolder() {
    }

    public static void set(String linkId) {
        LINK_ID.set(linkId);
    }

    public static Optional<String> get() {
        return Optional.ofNullable(LINK_ID.get());
    }

    public static void clear() {
        LINK_ID.remove();
    }
}
