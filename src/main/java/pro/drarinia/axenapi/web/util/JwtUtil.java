/*
 * Gets the caller's JWT from Spring Security's per-thread context and derives a user id and a
 * login from it. Both derived values go through getCurrentJwt first, so they throw
 * AuthenticationCredentialsNotFoundException whenever the principal is not a Jwt.
 */
package pro.drarinia.axenapi.web.util;

import java.util.UUID;

import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;

/**
 * Reads the caller's JWT from the security context of the current request.
 */
public final class JwtUtil {

    private JwtUtil() {
    }

    /**
     * Accepts only a principal that is itself a Jwt, as a resource-server token authentication
     * sets it. No authentication, or any other kind of principal, ends in the exception below.
     */
    public static Jwt getCurrentJwt() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.getPrincipal() instanceof Jwt jwt) {
            return jwt;
        }
        throw new AuthenticationCredentialsNotFoundException("No JWT in the security context");
    }

    /**
     * The user id from the subject claim, or null when the subject is not a UUID.
     */
    public static UUID getCurrentUserId() {
        try {
            // A null subject makes UUID.fromString throw NullPointerException and text such as
            // "abc" throws IllegalArgumentException. Both become null here. The missing-JWT
            // exception is neither, so it still propagates.
            return UUID.fromString(getCurrentJwt().getSubject());
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    public static String getCurrentUserLogin() {
        Jwt jwt = getCurrentJwt();
        String login = jwt.getClaimAsString("preferred_username");
        // The login falls back to the subject when the token carries no preferred_username claim.
        return login != null ? login : jwt.getSubject();
    }
}
