package pro.drarinia.axenapi.web;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import pro.drarinia.axenapi.web.service.mcp.McpToolService;

/**
 * Конфигурация MCP сервера.
 * Настраивает инструменты и провайдеры для MCP протокола.
 */
@Configuration
@Slf4j
public class McpServerConfiguration implements BeanPostProcessor {

    /**
     * Регистрация всех MCP инструментов.
     *
     * @return провайдер tool callbacks
     */
    @Bean
    public ToolCallbackProvider mcpTools(List<McpToolService> mcpToolServices) {
        // Every McpToolService bean that Spring injects is handed over as a tool object, so a new
        // tool class only needs to be a bean of that type. An empty list yields a provider with no
        // tools.
        return MethodToolCallbackProvider.builder()
                .toolObjects(mcpToolServices.toArray())
                .build();
    }

}
