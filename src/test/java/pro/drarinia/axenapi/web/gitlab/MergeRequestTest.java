/*
 * Exercises merge requests and the publication status against a GitLab-style server started
 * through Stubs, which serves the bare repositories under repos. start moves a freshly seeded bare
 * repository to repos/group/docs.git, starts that server with one accepted token and starts the
 * application with no remote. It then registers the repository through POST /git and clones it, as
 * a user would. Tests create branches in the shared clone through the application.
 * pushAsAnotherUser commits straight to the bare repository to move the remote ahead, and
 * gitlabApi reads and changes merge requests on the server directly.
 */
package pro.drarinia.axenapi.web.gitlab;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClient;

import pro.drarinia.axenapi.web.Stubs;
import pro.drarinia.axenapi.web.TestDocs;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * Merge requests and the publication status, with the documentation repository served by the
 * GitLab stand-in and registered with a token, as a user registers it.
 */
class MergeRequestTest {

    @TempDir
    static Path dir;

    static Path bare;
    static Stubs gitlab;
    static ConfigurableApplicationContext app;
    static RestClient client;

    @BeforeAll
    static void start() throws Exception {
        // This layout gives the project path group/docs, which the repository URL, the merge
        // request links and the encoded id group%2Fdocs in gitlabApi all depend on.
        bare = Files.createDirectories(dir.resolve("repos/group")).resolve("docs.git");
        Files.move(TestDocs.bareRepository(dir.resolve("seed"), Map.of("guide.md", "# Guide\n", "faq.md", "# FAQ\n")), bare);
        gitlab = Stubs.start("gitlab", "--repos", dir.resolve("repos").toString(), "--token", "secret");
        // No remote is passed, so the repository is known only after the POST /git below, and
        // cloning must follow that registration.
        app = TestDocs.start(dir, null);
        client = TestDocs.client(app);
        assertThat(post("/git", """
                {"service": "docs", "url": "%s/group/docs.git", "type": "DOCUMENTATION", "authType": "TOKEN",
                 "token": "secret", "localPath": "%s", "enabled": true}""".formatted(gitlab.url(), dir.resolve("clone")))
                .getStatusCode().is2xxSuccessful()).isTrue();
        assertThat(post("/cloneDocumentation", null).getStatusCode().is2xxSuccessful()).isTrue();
    }

    @AfterAll
    static void stop() {
        // Either start step may have failed, so each resource is closed only if it was created.
        if (app != null) {
            app.close();
        }
        if (gitlab != null) {
            gitlab.close();
        }
    }

    @Test
    void createsAMergeRequestAndReusesIt() throws Exception {
        commitOnNewBranch("feature-mr", "guide.md", "# Guide\n\nMore.\n");

        ResponseEntity<String> created = post("/createMRDocumentation", "{\"title\": \"Guide update\"}");
        assertThat(created.getStatusCode().value()).isEqualTo(200);
        // The answer is the web link of the merge request, and its last segment is the number that
        // iid extracts.
        assertThat(created.getBody()).startsWith(gitlab.url() + "/group/docs/-/merge_requests/");
        // Creating the request pushes the branch, so the remote feature-mr ref must equal the
        // clone's HEAD.
        try (Git remote = Git.open(bare.toFile()); Git local = Git.open(dir.resolve("clone").toFile())) {
            assertThat(remote.getRepository().resolve("refs/heads/feature-mr"))
                    .isEqualTo(local.getRepository().resolve("HEAD"));
        }
        assertThat(gitlabApi("GET", "/merge_requests?source_branch=feature-mr"))
                .contains("\"title\": \"Guide update\"").contains("\"state\": \"opened\"");

        // A second call for the same branch returns the same link instead of opening another
        // request.
        ResponseEntity<String> again = post("/createMRDocumentation", "{\"title\": \"Guide update\"}");
        assertThat(again.getStatusCode().value()).isEqualTo(200);
        assertThat(again.getBody()).isEqualTo(created.getBody());
    }

    @Test
    void refusesAMergeRequestIntoItselfAndFromABranchBehindItsRemote() throws Exception {
        commitOnNewBranch("behind", "faq.md", "# FAQ\n\nLocal.\n");
        // A request into the current branch itself is refused with code 1067 and status 500. A
        // branch behind its remote gets the same code with status 400 and a pull required message.
        ResponseEntity<String> refused = post("/createMRDocumentation", "{\"targetBranch\": \"behind\"}");
        assertThat(refused.getStatusCode().value()).isEqualTo(500);
        assertThat(refused.getBody()).contains("\"code\":1067");

        // Another commit pushed to behind on the remote leaves the local branch behind. No request
        // is opened, so the query for that branch answers an empty list.
        pushAsAnotherUser("behind", "news.md", "# News\n");
        refused = post("/createMRDocumentation", null);
        assertThat(refused.getStatusCode().value()).isEqualTo(400);
        assertThat(refused.getBody()).contains("\"code\":1067").contains("pull required");
        assertThat(gitlabApi("GET", "/merge_requests?source_branch=behind")).isEqualTo("[]");
    }

    @Test
    void statusFollowsTheMergeRequestsOfTheCurrentBranch() throws Exception {
        // Switching to main first makes status-a branch from main, whatever branch an earlier test
        // left checked out.
        assertThat(get("/git/checkout/main").getStatusCode().value()).isEqualTo(200);
        commitOnNewBranch("status-a", "faq.md", "# FAQ\n\nQ?\n");
        // A branch without a merge request is ACTUAL. Opening one makes it PENDING_PUBLISH,
        // merging it on the server makes it ACTUAL again, and a new commit on the remote main then
        // makes it OUTDATED.
        assertThat(status()).isEqualTo("ACTUAL");
        String iid = iid(post("/createMRDocumentation", "{\"title\": \"FAQ\"}"));
        assertThat(status()).isEqualTo("PENDING_PUBLISH");
        gitlabApi("PUT", "/merge_requests/" + iid + "?state_event=merge");
        assertThat(status()).isEqualTo("ACTUAL");
        pushAsAnotherUser("main", "news.md", "# News\n");
        assertThat(status()).isEqualTo("OUTDATED");

        // status-b changes guide.md, and main then changes the same file differently, so the open
        // request turns CONFLICTED; closing it on the server yields REJECTED.
        commitOnNewBranch("status-b", "guide.md", "# Guide\n\nFrom the branch.\n");
        iid = iid(post("/createMRDocumentation", "{\"title\": \"Guide\"}"));
        assertThat(status()).isEqualTo("PENDING_PUBLISH");
        pushAsAnotherUser("main", "guide.md", "# Guide\n\nFrom main.\n");
        assertThat(status()).isEqualTo("CONFLICTED");
        gitlabApi("PUT", "/merge_requests/" + iid + "?state_event=close");
        assertThat(status()).isEqualTo("REJECTED");
    }

    private static void commitOnNewBranch(String branch, String file, String text) throws Exception {
        // The branch is created and checked out before the file is written, so the commit lands on
        // the new branch.
        assertThat(get("/git/checkout/" + branch + "/create").getStatusCode().value()).isEqualTo(200);
        TestDocs.writeFiles(dir.resolve("clone"), Map.of(file, text));
        // the link graph of the new branch is built first, and until then the documentation is read-only
        await().atMost(Duration.ofSeconds(20))
                .until(() -> post("/addDocumentation?docPath=" + file, null).getStatusCode().value() == 200);
        assertThat(post("/commitDocumentation", "{\"message\": \"edit " + file + "\"}").getStatusCode().value()).isEqualTo(201);
    }

    /**
     * Clones the remote at branch into a new temp directory and pushes one commit under a
     * different author, moving the remote ahead of the application's clone.
     */
    private static void pushAsAnotherUser(String branch, String file, String text) throws Exception {
        Path work = Files.createTempDirectory(dir, "other");
        try (Git git = Git.cloneRepository().setURI(bare.toUri().toString()).setBranch(branch)
                .setDirectory(work.toFile()).call()) {
            TestDocs.writeFiles(work, Map.of(file, text));
            git.add().addFilepattern(".").call();
            git.commit().setMessage("other").setAuthor("other", "other@example.com").call();
            git.push().call();
        }
    }

    private static String status() {
        ResponseEntity<String> status = get("/documentation/status");
        assertThat(status.getStatusCode().value()).isEqualTo(200);
        return status.getBody();
    }

    private static String iid(ResponseEntity<String> created) {
        assertThat(created.getStatusCode().value()).isEqualTo(200);
        // Keeps the text after the last slash of the link; for example, a link ending in
        // /merge_requests/3 gives 3.
        return created.getBody().substring(created.getBody().lastIndexOf('/') + 1);
    }

    /**
     * Calls the server's /api/v4 project routes directly with the PRIVATE-TOKEN header, bypassing
     * the application, to read or merge and close requests.
     */
    private static String gitlabApi(String method, String path) {
        return RestClient.create().method(HttpMethod.valueOf(method))
                .uri(URI.create(gitlab.url() + "/api/v4/projects/group%2Fdocs" + path))
                .header("PRIVATE-TOKEN", "secret").retrieve().body(String.class);
    }

    private static ResponseEntity<String> get(String uri) {
        return client.get().uri(uri).retrieve().toEntity(String.class);
    }

    /**
     * A null json sends neither a body nor a content type, which is how /cloneDocumentation and
     * /addDocumentation are called.
     */
    private static ResponseEntity<String> post(String uri, String json) {
        RestClient.RequestBodySpec request = client.post().uri(uri);
        if (json != null) {
            request.contentType(MediaType.APPLICATION_JSON).body(json);
        }
        return request.retrieve().toEntity(String.class);
    }
}
