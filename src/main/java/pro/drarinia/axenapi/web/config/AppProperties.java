package pro.drarinia.axenapi.web.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Типобезопасная привязка настроек приложения с префиксом "app".
 *
 * @param admin    настройки админки
 * @param security настройки безопасности
 * @param mcp      настройки MCP-ресурса для OAuth 2.1 (RFC 9728)
 */
@ConfigurationProperties(prefix = "app")
public record AppProperties(Admin admin, Security security, Mcp mcp) {

    /**
     * Настройки основной админки.
     *
     * @param baseUrl базовый URL админки
     */
    public record Admin(String baseUrl) {
    }

    /**
     * Настройки безопасности.
     *
     * @param logoutPath путь для выхода
     */
    public record Security(String logoutPath) {
    }

    /**
     * Настройки MCP-ресурса (RFC 9728).
     *
     * @param resourceUri каноничный URI защищаемого MCP-ресурса
     */
    public record Mcp(String resourceUri) {
    }
}
