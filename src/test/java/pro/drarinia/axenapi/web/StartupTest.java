/*
 * Boots the full application on a random port and checks it from outside through HTTP and JDBC.
 * The checks cover an empty gitrepo table with a healthy /health, a 501 status on every /brokers
 * call, and the protected-resource metadata document. That document must echo the resource URI set
 * in the test properties and list the bearer header method.
 */
package pro.drarinia.axenapi.web;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The resource-uri property set here is the value the metadata test expects back verbatim as
 * "resource".
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "app.mcp.resource-uri=http://docs.test/mcp")
class StartupTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void startsWithEmptyDatabaseAndAnswersHealth() {
        // A fresh start must not have registered any repository.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM gitrepo", Integer.class)).isZero();
        assertThat(rest.getForEntity("/health", Void.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void brokersAnswerNotImplemented() {
        // The body is a well-formed broker so that the 501 comes from the endpoint itself rather
        // than from request validation.
        String broker = "{\"name\":\"Kafka\",\"type\":\"KAFKA\",\"url\":\"http://broker:9092\"}";
        var headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        assertThat(rest.postForEntity("/brokers", new HttpEntity<>(broker, headers), String.class)
                .getStatusCode()).isEqualTo(HttpStatus.NOT_IMPLEMENTED);
        assertThat(rest.getForEntity("/brokers", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_IMPLEMENTED);
        assertThat(rest.getForEntity("/brokers/1", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_IMPLEMENTED);
        assertThat(rest.exchange("/brokers/1", HttpMethod.DELETE, null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.NOT_IMPLEMENTED);
    }

    @Test
    void protectedResourceMetadataNamesResourceAndIssuer() {
        ResponseEntity<String> response = rest.getForEntity("/.well-known/oauth-protected-resource", String.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The body is matched as raw text, so the checks depend on compact JSON output with no
        // spaces after colons or commas.
        assertThat(response.getBody())
                .contains("\"resource\":\"http://docs.test/mcp\"")
                .contains("\"authorization_servers\":[\"http://keycloak.localhost:9080/realms/axenapi\"]")
                .contains("\"bearer_methods_supported\":[\"header\"]");
    }
}
