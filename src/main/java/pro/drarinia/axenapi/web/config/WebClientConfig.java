/*
 * Under the cloud profile only, defines the shared WebClient aimed at the admin service base URL,
 * with no per-user token header; AdminApiClient receives it as adminServiceWebClient.
 */
package pro.drarinia.axenapi.web.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.web.reactive.function.client.WebClient;

@Configuration
@Profile("cloud")
public class WebClientConfig {

    @Bean
    public WebClient adminServiceWebClient(WebClient.Builder webClientBuilder,
                                           AppProperties appProperties) {
        return webClientBuilder
                .baseUrl(appProperties.admin().baseUrl())
                .build();
    }
}
