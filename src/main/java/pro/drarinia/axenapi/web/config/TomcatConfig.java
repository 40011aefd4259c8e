/*
 * Customizes the embedded Tomcat connector so that encoded slashes in request paths are decoded
 * rather than refused.
 */
package pro.drarinia.axenapi.web.config;

import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Lets Tomcat accept encoded slashes (%2F), as the security firewall does, so that branch names and
 * file paths can travel in one path segment: the servlet path gets them decoded, the request URI
 * that the handler mappings match keeps them encoded.
 */
@Configuration
public class TomcatConfig {

    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> encodedSlashTomcatCustomizer() {
        // The connector customizer runs when Spring Boot builds the Tomcat connector, so the
        // setting applies to every request the server receives.
        return factory -> factory.addConnectorCustomizers(
                connector -> connector.setEncodedSolidusHandling("decode"));
    }
}
