/*
 * Registers two beans: a small thread pool for background work, looked up by the name
 * asyncTaskExecutor, and a Jackson module for JsonNullable fields.
 */
package pro.drarinia.axenapi.web.config;

import org.openapitools.jackson.nullable.JsonNullableModule;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class AsyncConfig {

    /**
     * Runs the background link-graph builds of LinkGraphBuildService.
     */
    @Bean("asyncTaskExecutor")
    public ThreadPoolTaskExecutor asyncTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Two threads run in the normal case. ThreadPoolTaskExecutor adds threads toward the
        // maximum of four only when its queue is full.
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(4);
        executor.setThreadNamePrefix("async-");
        return executor;
    }

    /**
     * Lets Jackson read and write the JsonNullable fields of the generated models.
     */
    @Bean
    public JsonNullableModule jsonNullableModule() {
        return new JsonNullableModule();
    }
}
