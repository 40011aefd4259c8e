/*
 * Builds two RestTemplate beans over separate but identically configured JDK HttpClient factories,
 * each with 30-second connect and read timeouts. The primary one is what unqualified injection
 * receives. The admin one adds an interceptor that forwards the link-id value stored for the
 * current request.
 */
package pro.drarinia.axenapi.web.config;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import pro.drarinia.axenapi.web.security.LinkIdContextHolder;

/**
 * Конфигурация HTTP-клиентов для внешних вызовов.
 * Предоставляет RestTemplate с таймаутами.
 */
@Configuration
public class RestTemplateConfig {

    /**
     * Создает основной RestTemplate с таймаутами
     */
    @Bean
    @Primary
    public RestTemplate restTemplate() {
        return new RestTemplate(createRequestFactory());
    }

    /**
     * Создает RestTemplate для административной панели с перехватчиком link-id.
     * <p>
     * При каждом исходящем запросе значение link-id берётся из
     * {@link LinkIdContextHolder} (заполняется фильтром из входящего
     * запроса) и передаётся в заголовке исходящего запроса.
     */
    @Bean
    public RestTemplate adminRestTemplate() {
        RestTemplate restTemplate = new RestTemplate(createRequestFactory());
        restTemplate.setInterceptors(List.of(
                (request, body, execution) -> {
                    // The holder is read at send time, so the header is added only when the
                    // outgoing call runs on a thread where LinkIdContextFilter stored a value.
                    // Otherwise the request goes out unchanged. Using set replaces any link-id
                    // header the caller added.
                    LinkIdContextHolder.get()
                            .ifPresent(linkId -> request.getHeaders()
                                    .set(LinkIdContextFilter.LINK_ID_HEADER, linkId));
                    return execution.execute(request, body);
                }
        ));
        return restTemplate;
    }

    /**
     * Создает настроенную фабрику запросов с таймаутами
     */
    private JdkClientHttpRequestFactory createRequestFactory() {
        // Each call builds a fresh HttpClient, so the two templates share no connection pool.
        HttpClient httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();

        JdkClientHttpRequestFactory factory = new JdkClientHttpRequestFactory(httpClient);
        factory.setReadTimeout(Duration.ofSeconds(30));

        return factory;
    }
}
