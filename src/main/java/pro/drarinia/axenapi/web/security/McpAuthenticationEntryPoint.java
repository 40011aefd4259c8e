/*
 * Answers requests that reach an MCP-protected resource without valid authentication with HTTP 401
 * and a WWW-Authenticate Bearer challenge whose resource_metadata points at the OAuth
 * protected-resource metadata document. The configured MCP resource URI, or a built-in default, is
 * reduced to scheme, host and non-default port, and the well-known path is appended. Each
 * rejection is logged as a warning with the reason and as an anonymous MCP call with outcome
 * UNAUTHORIZED.
 */
package pro.drarinia.axenapi.web.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

import pro.drarinia.axenapi.web.config.AppProperties;

@RequiredArgsConstructor
@Slf4j
public class McpAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private final AppProperties appProperties;

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException {
        // Fallback для resourceUri, если конфиг не задан
        String resourceUri = "http://axenapi.localhost:8088/mcp";
        // A blank configured value is treated like a missing one.
        if (appProperties.mcp() != null && appProperties.mcp().resourceUri() != null && !appProperties.mcp().resourceUri().isBlank()) {
            resourceUri = appProperties.mcp().resourceUri();
        }

        String metadataUrl = resolveMetadataUrl(resourceUri);

        log.warn("Неавторизованный запрос к защищённому ресурсу ({}): {}", request.getRequestURI(), authException.getMessage());
        // Логируем как MCP-вызов
        log.info("MCP-вызов: userId=anonymous, login=anonymous, clientId=none, tool=unknown, outcome=UNAUTHORIZED, uri={}", request.getRequestURI());

        String headerValue = String.format("Bearer realm=\"mcp\", resource_metadata=\"%s\"", metadataUrl);
        
        response.setHeader(HttpHeaders.WWW_AUTHENTICATE, headerValue);
        // The header is set first because sendError commits the response.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, authException.getMessage());
    }

    private String resolveMetadataUrl(String resourceUri) {
        try {
            URI uri = URI.create(resourceUri);
            String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
            String host = uri.getHost() != null ? uri.getHost() : "localhost";
            int port = uri.getPort();
            
            String authority = host;
            if (port != -1 && port != 80 && port != 443) {
                authority += ":" + port;
            }
            
            return scheme + "://" + authority + "/.well-known/oauth-protected-resource";
        } catch (Exception e) {
            // Fallback если resourceUri не является валидным URI
            return resourceUri + "/.well-known/oauth-protected-resource";
        }
    }
}
