/*
 * Drives the program's tracker endpoints end to end over HTTP, with one in-process application
 * context and two tracker stubs started once and shared by every test. Each test first saves
 * tracker settings under a /git/{id}/tracker-settings path, then works with tasks or page links
 * through the shared RestClient. The post and json helpers let each test read status codes and
 * JSON bodies. The page-link test alone uses the fixed repository id, because it changes the
 * repository built in start and checks the clone's _index.json on disk. One test briefly swaps the
 * JVM-wide user.home property and restores it in a finally block.
 */
package pro.drarinia.axenapi.web.tracker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClient;

import pro.drarinia.axenapi.web.Stubs;
import pro.drarinia.axenapi.web.TestDocs;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The tracker jobs through the program's REST surface, against the Kanboard and Yandex Tracker
 * stand-ins. Each test keeps the tracker settings of its own repository id.
 */
class TrackerApiTest {

    /**
     * Id of the page that has its own folder (dir_name "guide"); the link test expects it as the
     * key of the tasks map written to _index.json.
     */
    private static final String PAGE_ID = "7b0e3c52-1d2f-4a8e-9c41-5f6a7b8c9d01";
    /**
     * Id of the page stored as a bare file with no dir_name; it only has to appear in the index so
     * that intro.md resolves to a page.
     */
    private static final String FILE_PAGE_ID = "7b0e3c52-1d2f-4a8e-9c41-5f6a7b8c9d02";
    /**
     * One mapper for every parse; it also turns the pages array into a List so that order can be
     * ignored.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Static, so the class-wide setup can use it. It holds the bare repository, the program's
     * clone under "clone", and the home folder built in one test.
     */
    @TempDir
    static Path dir;

    private static Stubs kanboard;
    private static Stubs yandex;
    private static ConfigurableApplicationContext app;
    private static RestClient client;

    /**
     * Order matters: the stubs start before the repository and app, and the client is built from
     * the running app last.
     */
    @BeforeAll
    static void start() throws Exception {
        // The user, token and project given here are what the requests below must match; a request
        // with a different token gets a 500 from the projects call.
        kanboard = Stubs.start("kanboard", "--user", "admin", "--token", "secret", "--project", "Docs");
        // The queue argument pairs a key with a name; the projects test expects key DOCS and name
        // Documentation back.
        yandex = Stubs.start("yandex_tracker", "--token", "y-token", "--org", "42", "--queue", "DOCS=Documentation");
        // The index lists two pages in order 0 and 1: one with a folder and one file-only, with
        // matching markdown files, so links can be tested on both shapes.
        Path bare = TestDocs.bareRepository(dir, Map.of(
                "_index.json", "{\"child_pages\":[{\"id\":\"" + PAGE_ID + "\",\"title\":\"Guide\",\"dir_name\":\"guide\","
                        + "\"file_content\":\"guide.md\",\"order\":0,\"child_pages\":[]},{\"id\":\"" + FILE_PAGE_ID + "\","
                        + "\"title\":\"Intro\",\"file_content\":\"intro.md\",\"order\":1}]}",
                "guide/guide.md", "# Guide\n", "intro.md", "# Intro\n"));
        app = TestDocs.start(dir, bare);
        client = TestDocs.client(app);
    }

    @AfterAll
    static void stop() {
        // If setup threw before the context was assigned, app is still null and there is nothing
        // to close.
        if (app != null) {
            app.close();
        }
        kanboard.close();
        yandex.close();
    }

    @Test
    void listsTrackerTypes() throws Exception {
        JsonNode types = json(client.get().uri("/tracker/types").retrieve().toEntity(String.class), 200);
        // Exact count, so adding or removing a supported tracker type must change this number.
        assertThat(types).hasSize(8);
        assertThat(types.findValuesAsText("type")).contains("KANBOARD", "YANDEX_TRACKER");
    }

    @Test
    void savesReadsAndDeletesTrackerSettings() throws Exception {
        // The app and its stored settings live for the whole class, so a fresh random id keeps
        // this test from seeing settings saved by another.
        String uri = "/git/" + UUID.randomUUID() + "/tracker-settings";
        // With nothing saved, the read still answers 200; it returns a body whose trackerType is
        // null, not a 404.
        assertThat(json(client.get().uri(uri).retrieve().toEntity(String.class), 200).path("trackerType").isNull()).isTrue();

        // The first save answers 201; the read-back shows the auth data comes back as sent, token
        // included.
        json(post(uri, settings("KANBOARD", kanboard.url(), "1", Map.of("username", "admin", "apiToken", "secret"))), 201);
        JsonNode read = json(client.get().uri(uri).retrieve().toEntity(String.class), 200);
        assertThat(read.path("trackerType").asText()).isEqualTo("KANBOARD");
        assertThat(read.path("baseUrl").asText()).isEqualTo(kanboard.url());
        assertThat(read.path("authData").path("apiToken").asText()).isEqualTo("secret");

        // a second save replaces the first
        post(uri, settings("YANDEX_TRACKER", yandex.url(), "DOCS", Map.of("oauthToken", "y-token", "orgId", "42")));
        // projectId went from "1" to "DOCS", which shows the Kanboard entry was replaced rather
        // than kept beside the new one.
        assertThat(json(client.get().uri(uri).retrieve().toEntity(String.class), 200).path("projectId").asText())
                .isEqualTo("DOCS");

        // Deleting answers 200, not 204, and afterwards the read is back to the empty, null-type
        // body.
        assertThat(client.delete().uri(uri).retrieve().toEntity(String.class).getStatusCode().value()).isEqualTo(200);
        assertThat(json(client.get().uri(uri).retrieve().toEntity(String.class), 200).path("trackerType").isNull()).isTrue();
    }

    @Test
    void testsTheConnectionAndListsProjects() throws Exception {
        // Credentials travel in the request body here, so no settings need to be saved for this
        // random id first.
        String uri = "/git/" + UUID.randomUUID() + "/tracker-settings/projects";
        JsonNode boards = json(post(uri, Map.of("trackerType", "KANBOARD", "baseUrl", kanboard.url(),
                "authData", Map.of("username", "admin", "apiToken", "secret"))), 200);
        assertThat(boards.findValuesAsText("name")).containsExactly("Docs");
        assertThat(boards.get(0).path("key").asText()).isEqualTo("DOCS");

        JsonNode queues = json(post(uri, Map.of("trackerType", "YANDEX_TRACKER", "baseUrl", yandex.url(),
                "authData", Map.of("oauthToken", "y-token", "orgId", "42"))), 200);
        assertThat(queues.findValuesAsText("key")).containsExactly("DOCS");
        assertThat(queues.get(0).path("name").asText()).isEqualTo("Documentation");

        // wrong credentials fail in the tracker call; a type without a client is a bad request
        assertThat(post(uri, Map.of("trackerType", "KANBOARD", "baseUrl", kanboard.url(),
                "authData", Map.of("username", "admin", "apiToken", "wrong"))).getStatusCode().value()).isEqualTo(500);
        assertThat(post(uri, Map.of("trackerType", "YANDEX_TRACKER", "baseUrl", yandex.url(),
                "authData", Map.of("oauthToken", "wrong", "orgId", "42"))).getStatusCode().value()).isEqualTo(500);
        assertThat(post(uri, Map.of("trackerType", "JIRA", "baseUrl", kanboard.url(), "authData", Map.of()))
                .getStatusCode().value()).isEqualTo(400);

        // without a token the automatic yc run is tried; the user's own yc profile and cache stay
        Path home = Files.createDirectories(dir.resolve("home/.ya")).getParent();
        // Creating dir/home/.ya above returns dir/home as home; this adds a config file so a
        // profile and cache already exist before the call.
        Files.createDirectories(home.resolve(".config/yandex-cloud"));
        Files.writeString(home.resolve(".config/yandex-cloud/config.yaml"), "current-profile: default\n");
        // setProperty returns the previous value, which is kept so the finally block can restore
        // it for the rest of the JVM, including the app running in-process.
        String userHome = System.setProperty("user.home", home.toString());
        try {
            // The auth data has a federation id but no oauthToken, which sends the call down the
            // tokenless path; in this setup that path ends in a 500.
            assertThat(post(uri, Map.of("trackerType", "YANDEX_TRACKER", "baseUrl", yandex.url(), "authData",
                    Map.of("federationId", "fed", "repositoryId", "r", "orgId", "42"))).getStatusCode().value()).isEqualTo(500);
        } finally {
            System.setProperty("user.home", userHome);
        }
        // Both pre-existing entries must survive the failed attempt.
        assertThat(home.resolve(".config/yandex-cloud/config.yaml")).exists();
        assertThat(home.resolve(".ya")).exists();
    }

    @Test
    void createsReadsUpdatesAndDeletesKanboardTasks() throws Exception {
        String repo = "/git/" + UUID.randomUUID();
        // The save status is not checked here; the task calls below fail if it did not take.
        post(repo + "/tracker-settings", settings("KANBOARD", kanboard.url(), "1",
                Map.of("username", "admin", "apiToken", "secret")));

        String id = json(post(repo + "/tasks", Map.of("name", "Describe events", "description", "All of them",
                "tags", List.of("docs"))), 201).path("id").asText();
        JsonNode task = json(client.get().uri(repo + "/tasks/" + id).retrieve().toEntity(String.class), 200);
        assertThat(task.path("name").asText()).isEqualTo("Describe events");
        assertThat(task.path("description").asText()).isEqualTo("All of them");
        // Comparing the serialized array checks both the order and the exact set of tags.
        assertThat(task.path("tags").toString()).isEqualTo("[\"docs\"]");

        JsonNode updated = json(client.put().uri(repo + "/tasks/" + id).contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("name", "Describe all events", "tags", List.of("docs", "events")))
                .retrieve().toEntity(String.class), 200);
        assertThat(updated.path("name").asText()).isEqualTo("Describe all events");
        // The PUT body had no description, yet the old one stays: omitted fields are left
        // unchanged.
        assertThat(updated.path("description").asText()).isEqualTo("All of them");
        assertThat(updated.path("tags").toString()).isEqualTo("[\"docs\",\"events\"]");

        assertThat(client.delete().uri(repo + "/tasks/" + id).retrieve().toEntity(String.class).getStatusCode().value())
                .isEqualTo(204);
        assertThat(client.get().uri(repo + "/tasks/" + id).retrieve().toEntity(String.class).getStatusCode().value())
                .isEqualTo(404);
        // A second delete of the same id answers 404, not 204.
        assertThat(client.delete().uri(repo + "/tasks/" + id).retrieve().toEntity(String.class).getStatusCode().value())
                .isEqualTo(404);
        // without settings there is no tracker to ask
        assertThat(client.get().uri("/git/" + UUID.randomUUID() + "/tasks/1").retrieve().toEntity(String.class)
                .getStatusCode().value()).isEqualTo(404);
    }

    @Test
    void createsReadsAndUpdatesYandexTrackerTasksThatCannotBeDeleted() throws Exception {
        String repo = "/git/" + UUID.randomUUID();
        post(repo + "/tracker-settings", settings("YANDEX_TRACKER", yandex.url(), "DOCS",
                Map.of("oauthToken", "y-token", "orgId", "42")));

        String key = json(post(repo + "/tasks", Map.of("name", "Describe events", "description", "reserve, release",
                "tags", List.of("docs"))), 201).path("id").asText();
        // The created key carries the queue's key as a prefix, unlike the numeric Kanboard ids.
        assertThat(key).startsWith("DOCS-");
        JsonNode task = json(client.get().uri(repo + "/tasks/" + key).retrieve().toEntity(String.class), 200);
        assertThat(task.path("name").asText()).isEqualTo("Describe events");
        assertThat(task.path("description").asText()).isEqualTo("reserve, release");
        assertThat(task.path("tags").toString()).isEqualTo("[\"docs\"]");

        JsonNode updated = json(client.put().uri(repo + "/tasks/" + key).contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("name", "Describe all events")).retrieve().toEntity(String.class), 200);
        assertThat(updated.path("name").asText()).isEqualTo("Describe all events");

        // Delete answers 400 for this tracker type even though the task exists.
        assertThat(client.delete().uri(repo + "/tasks/" + key).retrieve().toEntity(String.class).getStatusCode().value())
                .isEqualTo(400);
        assertThat(client.get().uri(repo + "/tasks/DOCS-999").retrieve().toEntity(String.class).getStatusCode().value())
                .isEqualTo(404);
    }

    @Test
    void linksACreatedTaskToAPageAndUnlinksIt() throws Exception {
        // Fixed id, because links are stored in the repository that start created for this id.
        String repo = "/git/" + TestDocs.REPOSITORY_ID;
        post(repo + "/tracker-settings", settings("KANBOARD", kanboard.url(), "1",
                Map.of("username", "admin", "apiToken", "secret")));
        String id = json(post(repo + "/tasks", Map.of("name", "Describe events")), 201).path("id").asText();
        Map<String, String> link = Map.of("relativePath", "guide/guide.md", "externalTaskId", id,
                "externalProjectId", "1", "trackerType", "KANBOARD");

        assertThat(post("/git/pages/tasks", link).getStatusCode().value()).isEqualTo(200);
        // Posting the identical link again is rejected with 400.
        assertThat(post("/git/pages/tasks", link).getStatusCode().value()).isEqualTo(400);
        // a page stored as a file, with no folder of its own
        Map<String, String> fileLink = Map.of("relativePath", "intro.md", "externalTaskId", id,
                "externalProjectId", "1", "trackerType", "KANBOARD");
        assertThat(post("/git/pages/tasks", fileLink).getStatusCode().value()).isEqualTo(200);
        // After both links, the tasks map in the clone's index begins with the folder page's id.
        assertThat(dir.resolve("clone/_index.json")).content().contains("\"tasks\":{\"" + PAGE_ID + "\":[");

        JsonNode tasks = json(client.get().uri("/git/tasks/pages?relativePath=guide/guide.md").retrieve()
                .toEntity(String.class), 200);
        assertThat(tasks).hasSize(1);
        // Display title is "#", the id, a space, then the task name.
        assertThat(tasks.get(0).path("displayTitle").asText()).isEqualTo("#" + id + " Describe events");
        assertThat(tasks.get(0).path("link").asText())
                .isEqualTo(kanboard.url() + "/?controller=TaskViewController&action=show&task_id=" + id + "&project_id=1");
        JsonNode pages = json(client.get().uri("/git/pages/tasks?externalTaskId=" + id).retrieve()
                .toEntity(String.class), 200);
        // The reverse lookup returns paths for both pages; converting to a List lets the order
        // vary.
        assertThat(JSON.convertValue(pages, List.class)).containsExactlyInAnyOrder("guide/guide.md", "intro.md");
        // Unlink takes the id as taskId, while the link call names it externalTaskId.
        assertThat(client.delete().uri("/git/pages/tasks?taskId=" + id + "&relativePath=intro.md").retrieve()
                .toEntity(String.class).getStatusCode().value()).isEqualTo(204);

        String unlink = "/git/pages/tasks?taskId=" + id + "&relativePath=guide/guide.md";
        assertThat(client.delete().uri(unlink).retrieve().toEntity(String.class).getStatusCode().value()).isEqualTo(204);
        assertThat(client.delete().uri(unlink).retrieve().toEntity(String.class).getStatusCode().value()).isEqualTo(404);
        assertThat(json(client.get().uri("/git/tasks/pages?relativePath=guide/guide.md").retrieve()
                .toEntity(String.class), 200)).isEmpty();
        // Once the last link is gone the whole tasks key leaves the index, not just its entries.
        assertThat(dir.resolve("clone/_index.json")).content().doesNotContain("\"tasks\"");

        // a task the program never created is not known
        assertThat(post("/git/pages/tasks", Map.of("relativePath", "guide/guide.md", "externalTaskId", "999",
                "externalProjectId", "1", "trackerType", "KANBOARD")).getStatusCode().value()).isEqualTo(404);
    }

    /**
     * projectName is always "Docs" whatever the type. Map.of throws on null, so every argument
     * must be non-null.
     */
    private static Map<String, Object> settings(String type, String baseUrl, String projectId, Map<String, String> auth) {
        return Map.of("trackerType", type, "baseUrl", baseUrl, "projectId", projectId, "projectName", "Docs",
                "authData", auth);
    }

    /**
     * Returns the entity whatever its status, so callers assert on 4xx and 5xx codes themselves.
     */
    private static ResponseEntity<String> post(String uri, Object body) {
        return client.post().uri(uri).contentType(MediaType.APPLICATION_JSON).body(body).retrieve().toEntity(String.class);
    }

    private static JsonNode json(ResponseEntity<String> response, int status) throws Exception {
        // The response body is the assertion's description, so a wrong status shows the server's
        // message in the failure.
        assertThat(response.getStatusCode().value()).as(response.getBody()).isEqualTo(status);
        return JSON.readTree(response.getBody());
    }
}
