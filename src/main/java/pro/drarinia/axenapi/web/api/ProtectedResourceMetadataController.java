/*
 * Serves the public discovery document that tells OAuth clients which resource URI this server
 * protects and which authorization server issues its tokens. The resource URI comes from the
 * app.mcp.resource-uri setting with a built-in fallback, and the issuer comes from the Spring
 * resource-server issuer property with its own default. Both go into a response declaring that
 * bearer tokens are accepted only in the request header.
 */
package pro.drarinia.axenapi.web.api;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import pro.drarinia.axenapi.web.config.AppProperties;
import pro.drarinia.axenapi.web.dto.ProtectedResourceMetadataResponse;

@Slf4j
@RestController
@RequiredArgsConstructor
@Tag(name = "OAuthProtectedResource", description = "OAuth 2.1 Protected Resource Metadata (RFC 9728)")
public class ProtectedResourceMetadataController {

    private final AppProperties appProperties;

    /**
     * Обнаружение защищённого ресурса (RFC 9728): указывает issuer как Authorization Server.
     *
     * @return метаданные защищённого ресурса
     */
    @GetMapping(value = "/.well-known/oauth-protected-resource", produces = "application/json")
    @Operation(summary = "Получение метаданных защищённого ресурса (RFC 9728)")
    public ProtectedResourceMetadataResponse getProtectedResourceMetadata() {
        // The fallback is kept when the mcp section is absent or its resourceUri is null, empty or
        // whitespace-only. The null check on mcp() runs first, so a missing section does not
        // throw.
        String resourceUri = "http://axenapi.localhost:8088/mcp";

        // Извлекаем resource-uri из конфигурации, если доступен
        if (appProperties.mcp() != null && appProperties.mcp().resourceUri() != null
                && !appProperties.mcp().resourceUri().isBlank()) {
            resourceUri = appProperties.mcp().resourceUri();
        }

        log.info("Запрос Protected Resource Metadata: resource={}, issuer={}", resourceUri, issuerUri);

        return ProtectedResourceMetadataResponse.builder()
                .resource(resourceUri)
                .authorizationServers(List.of(issuerUri))
                .bearerMethodsSupported(List.of("header"))
                .build();
    }

    /**
     * Spring fills this field after construction, so it is set before any request reaches the
     * handler above. The value after the colon applies only when the property is undefined.
     */
    @Value("${spring.security.oauth2.resourceserver.jwt.issuer-uri:http://keycloak.localhost:9080/realms/axenapi}")
    private String issuerUri;
}
