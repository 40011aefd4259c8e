package pro.drarinia.axenapi.web.git;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClient;

import pro.drarinia.axenapi.web.TestDocs;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Job 1: registering, reading, editing, enabling and deleting repositories, and the refusals.
 */
class GitRepositoriesTest {

    @TempDir
    static Path dir;
    static ConfigurableApplicationContext app;
    static RestClient http;

    @BeforeAll
    static void start() throws Exception {
        app = TestDocs.start(dir, null);
        http = TestDocs.client(app);
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    private static ResponseEntity<String> create(Map<String, Object> repo) {
        return http.post().uri("/git").contentType(MediaType.APPLICATION_JSON).body(repo).retrieve().toEntity(String.class);
    }

    @Test
    void registersEditsEnablesAndDeletesRepositories() throws Exception {
        ResponseEntity<String> created = create(Map.of("service", "docs", "url", "file:///srv/docs.git",
                "type", "DOCUMENTATION", "authType", "LOGIN", "login", "u", "password", "p", "enabled", true));
        assertThat(created.getStatusCode().value()).isEqualTo(200);
        String docs = Remote.json(created).get("id").asText();
        String other = Remote.json(create(Map.of("service", "docs-b", "url", "https://example.com/b.git",
                "type", "DOCUMENTATION"))).get("id").asText();

        assertThat(http.get().uri("/git").retrieve().body(String.class)).contains(docs, other);
        JsonNode read = Remote.json(http.get().uri("/git/{id}", docs).retrieve().toEntity(String.class));
        assertThat(read.get("url").asText()).isEqualTo("file:///srv/docs.git");
        assertThat(read.get("enabled").asBoolean()).isTrue();

        ResponseEntity<String> edited = http.put().uri("/git/{id}", other).contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("service", "docs-c", "url", "https://example.com/c.git", "type", "DOCUMENTATION",
                        "authType", "TOKEN", "token", "t"))
                .retrieve().toEntity(String.class);
        assertThat(edited.getStatusCode().value()).isEqualTo(200);
        assertThat(Remote.json(edited).get("service").asText()).isEqualTo("docs-c");

        // enabling a documentation repository disables the one enabled before
        ResponseEntity<String> enabled = http.patch().uri("/git/{id}/enabled/true", other).retrieve().toEntity(String.class);
        assertThat(Remote.json(enabled).get("enabled").asBoolean()).isTrue();
        assertThat(Remote.json(http.get().uri("/git/{id}", docs).retrieve().toEntity(String.class))
                .get("enabled").asBoolean()).isFalse();

        assertThat(http.delete().uri("/git/{id}", other).retrieve().toEntity(String.class).getStatusCode().value())
                .isEqualTo(200);
        assertThat(http.get().uri("/git/{id}", other).retrieve().toEntity(String.class).getStatusCode().value())
                .isEqualTo(404);
    }

    @Test
    void refusesWhatTheCodeRefuses() throws Exception {
        ResponseEntity<String> noUrl = create(Map.of("service", "x", "type", "CODE"));
        assertThat(noUrl.getStatusCode().value()).isEqualTo(400);
        assertThat(Remote.json(noUrl).get("code").asInt()).isEqualTo(AppCodeMessageKey.RESP_BAD_REQUEST.getCode());

        create(Map.of("service", "code", "url", "https://example.com/code.git", "type", "CODE", "localPath", "/srv/code"));
        assertThat(create(Map.of("service", "y", "url", "https://example.com/code.git", "type", "CODE"))
                .getStatusCode().value()).isEqualTo(400);
        assertThat(create(Map.of("service", "z", "url", "https://example.com/z.git", "type", "CODE", "localPath", "/srv/code"))
                .getStatusCode().value()).isEqualTo(409);

        String unknown = "no-such-id";
        for (ResponseEntity<String> answer : List.of(
                http.get().uri("/git/{id}", unknown).retrieve().toEntity(String.class),
                http.put().uri("/git/{id}", unknown).contentType(MediaType.APPLICATION_JSON)
                        .body(Map.of("url", "https://example.com/u.git", "type", "CODE")).retrieve().toEntity(String.class),
                http.patch().uri("/git/{id}/enabled/true", unknown).retrieve().toEntity(String.class),
                http.delete().uri("/git/{id}", unknown).retrieve().toEntity(String.class))) {
            assertThat(answer.getStatusCode().value()).isEqualTo(404);
            assertThat(Remote.json(answer).get("code").asInt()).isEqualTo(AppCodeMessageKey.REPOSITORY_NOT_FOUND.getCode());
        }
    }
}
