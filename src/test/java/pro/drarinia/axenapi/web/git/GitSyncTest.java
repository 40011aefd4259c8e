/*
 * Checks getting, saving, staging, committing and pushing documentation, plus the repository info,
 * through the HTTP API of one running application. Its remote is a bare repository seeded with a
 * single guide page. start points the application at that remote and runs TestDocs.commitSync on
 * the clone path. The tests then reclone, pull, write pages through /saveMarkdown, stage, commit
 * and push them, and check the result in fresh clones made by Remote.fetch. Neither the clone nor
 * the remote is reset between tests, so pages pushed by one test stay on main for the others.
 */
package pro.drarinia.axenapi.web.git;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.util.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClient;

import pro.drarinia.axenapi.web.TestDocs;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Jobs 2, 6 and 8: getting the documentation (clone on request, pull), saving, staging,
 * committing and pushing page text, and the repository info.
 */
class GitSyncTest {

    @TempDir
    static Path dir;
    static Path bare;
    static Path clone;
    static ConfigurableApplicationContext app;
    static RestClient http;

    @BeforeAll
    static void start() throws Exception {
        bare = TestDocs.bareRepository(dir, Map.of("guide/guide.md", "# Guide\n"));
        app = TestDocs.start(dir, bare);
        // The tests read 4xx and 5xx statuses from the returned entities, so they rely on this
        // client handing error answers back instead of throwing.
        http = TestDocs.client(app);
        clone = dir.resolve("clone");
        TestDocs.commitSync(clone);
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    /**
     * Posts any body as JSON; used for the array of paths and for the commit message.
     */
    private static ResponseEntity<String> post(String uri, Object body) {
        return http.post().uri(uri).contentType(MediaType.APPLICATION_JSON).body(body).retrieve().toEntity(String.class);
    }

    @Test
    void clonesOnRequestAndPullsWhatOthersPushed() throws Exception {
        // Deleting the clone makes /cloneDocumentation clone from scratch, and the push before it
        // checks that the new clone includes commits made after start.
        FileUtils.delete(clone.toFile(), FileUtils.RECURSIVE);
        Remote.push(bare, "main", "main", Map.of("notes/notes.md", "# Notes\n"));
        ResponseEntity<String> cloned = http.post().uri("/cloneDocumentation").retrieve().toEntity(String.class);
        assertThat(cloned.getStatusCode().value()).isEqualTo(200);
        // The answer body is the absolute path of the clone, and the index file written after
        // cloning already lists the Notes page pushed just before.
        assertThat(cloned.getBody()).isEqualTo(clone.toAbsolutePath().toString());
        assertThat(Files.readString(clone.resolve("_index.json"))).as("index synced after the clone").contains("Notes");
        assertThat(clone.resolve("guide/guide.md")).exists();

        // A second remote commit reaches the clone only through /git/update.
        Remote.push(bare, "main", "main", Map.of("news/news.md", "# News\n"));
        assertThat(http.post().uri("/git/update").retrieve().toEntity(String.class).getStatusCode().value()).isEqualTo(200);
        assertThat(clone.resolve("news/news.md")).hasContent("# News");
    }

    @Test
    void savesStagesCommitsAndPushesPages() throws Exception {
        // Saving answers 201 even though guide.md already exists.
        ResponseEntity<String> saved = http.post().uri("/saveMarkdown").header("Authorization", "token")
                .contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("markdown", "# Guide\nedited\n", "filePath", "guide/guide.md"))
                .retrieve().toEntity(String.class);
        assertThat(saved.getStatusCode().value()).isEqualTo(201);
        http.post().uri("/saveMarkdown").header("Authorization", "token").contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("markdown", "# Faq\n", "filePath", "faq/faq.md")).retrieve().toEntity(String.class);
        // A path that climbs out of the clone with .. is refused with 400.
        assertThat(http.post().uri("/saveMarkdown").header("Authorization", "token").contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("markdown", "x", "filePath", "../outside.md")).retrieve().toEntity(String.class)
                .getStatusCode().value()).isEqualTo(400);

        // Pages are staged one at a time through a query parameter and as a JSON array. Git status
        // then shows the edited guide as changed and the new faq page as added.
        assertThat(http.post().uri("/addDocumentation?docPath=guide/guide.md").retrieve().toEntity(String.class)
                .getStatusCode().value()).isEqualTo(200);
        assertThat(post("/addDocumentationArray", List.of("faq/faq.md")).getStatusCode().value()).isEqualTo(200);
        try (Git git = Git.open(clone.toFile())) {
            assertThat(git.status().call().getChanged()).containsExactly("guide/guide.md");
            assertThat(git.status().call().getAdded()).containsExactly("faq/faq.md");
        }
        // The push is checked by reading a fresh clone of the remote through Remote.fetch, not the
        // working clone, which would show local state.
        assertThat(post("/commitDocumentation", Map.of("message", "Edit the guide")).getStatusCode().value()).isEqualTo(201);
        assertThat(http.post().uri("/git/push/main").retrieve().toEntity(String.class).getStatusCode().value()).isEqualTo(200);
        Path remote = Remote.fetch(bare, "main");
        assertThat(remote.resolve("guide/guide.md")).hasContent("# Guide\nedited");
        assertThat(remote.resolve("faq/faq.md")).exists();

        // a directory is staged, committed and pushed in one go
        TestDocs.writeFiles(clone, Map.of("api/a/a.md", "a", "api/b.md", "b"));
        // The directory name is sent as plain text, and this one call stages, commits and pushes
        // it, so a nested page appears in a fresh clone of main right away.
        assertThat(http.post().uri("/addDocumentationDirectory").contentType(MediaType.TEXT_PLAIN).body("api")
                .retrieve().toEntity(String.class).getStatusCode().value()).isEqualTo(200);
        assertThat(Remote.fetch(bare, "main").resolve("api/a/a.md")).exists();
    }

    @Test
    void answersTheRepositoryInfo() throws Exception {
        // The info is requested with the repository id from TestDocs. It reports the clone path,
        // the branch list and isSync true while nothing is pending.
        JsonNode info = Remote.json(http.get().uri("/git/{id}/info", TestDocs.REPOSITORY_ID).retrieve().toEntity(String.class));
        assertThat(info.get("repositoryId").asText()).isEqualTo(TestDocs.REPOSITORY_ID);
        assertThat(info.get("hasLocalRepository").asBoolean()).isTrue();
        assertThat(info.get("localRepositoryPath").asText()).isEqualTo(clone.toAbsolutePath().toString());
        assertThat(info.get("branches").findValuesAsText("name")).contains("main");
        assertThat(info.get("isSync").asBoolean()).isTrue();
        assertThat(Remote.json(http.get().uri("/documentation/git-info").retrieve().toEntity(String.class))
                .get("repositoryId").asText()).isEqualTo(TestDocs.REPOSITORY_ID);

        // is-safe answers the bare text true or false. An untracked draft turns it false, and the
        // finally block deletes the draft even if the assertion fails, so later tests see a clean
        // tree.
        String isSafe = "/git/{id}/info/is-safe";
        assertThat(http.get().uri(isSafe, TestDocs.REPOSITORY_ID).retrieve().body(String.class)).isEqualTo("true");
        Path draft = clone.resolve("draft.md");
        Files.writeString(draft, "draft");
        try {
            assertThat(http.get().uri(isSafe, TestDocs.REPOSITORY_ID).retrieve().body(String.class)).isEqualTo("false");
        } finally {
            Files.deleteIfExists(draft);
        }
        // A well-formed id that is not registered gives 404 on both info endpoints.
        String unknown = "3f1c2a4e-0000-4000-8000-0000000000ff";
        assertThat(http.get().uri("/git/{id}/info", unknown).retrieve().toEntity(String.class).getStatusCode().value())
                .isEqualTo(404);
        assertThat(http.get().uri(isSafe, unknown).retrieve().toEntity(String.class).getStatusCode().value())
                .isEqualTo(404);
    }
}
