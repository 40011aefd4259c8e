package pro.drarinia.axenapi.web;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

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
        // Every McpToolService bean with @Tool methods is handed over as a tool object; the beans
        // with @McpTool methods are served by the MCP annotation scanner instead. An empty list
        // yields a provider with no tools.
        return MethodToolCallbackProvider.builder()
                .toolObjects(mcpToolServices.stream().filter(McpServerConfiguration::hasToolMethods).toArray())
                .build();
    }

    private static boolean hasToolMethods(Object toolService) {
        return Arrays.stream(ReflectionUtils.getAllDeclaredMethods(AopUtils.getTargetClass(toolService)))
                .anyMatch(method -> AnnotationUtils.findAnnotation(method, Tool.class) != null);
    }

}
