package pro.drarinia.axenapi.web.service.mcp;

/**
 * Маркерный интерфейс для сервисов, методы которых предоставляются моделям ИИ как инструменты.
 */
public interface McpToolService {
}
