/*
 * Exposes the export base path from axenapi.export.base-path, defaulting to ./data/generated/.
 */
package pro.drarinia.axenapi.web.config;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
@Getter
public class ExportConfig {

    @Value("${axenapi.export.base-path:./data/generated/}")
    private String basePath;
}
