package pro.drarinia.axenapi.web.git;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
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

import pro.drarinia.axenapi.web.TestDocs;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.model.ConflictOperation;
import pro.drarinia.axenapi.web.model.ConflictOperationType;
import pro.drarinia.axenapi.web.service.git.conflict.GitConflictActiveOutcome;
import pro.drarinia.axenapi.web.service.git.conflict.GitConflictResolutionService;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Job 3: listing, checking out, creating and deleting branches, and a checkout whose carried
 * local changes conflict.
 */
class GitBranchesTest {

    private static final String GUIDE = "guide/guide.md";

    @TempDir
    static Path dir;
    static Path bare;
    static Path clone;
    static ConfigurableApplicationContext app;
    static RestClient http;

    @BeforeAll
    static void start() throws Exception {
        bare = TestDocs.bareRepository(dir, Map.of(GUIDE, "# Guide\none\ntwo\n"));
        Remote.push(bare, "feature", "main", Map.of(GUIDE, "# Guide\none\ntwo on feature\n"));
        Remote.push(bare, "old", "main", Map.of("old.md", "old"));
        app = TestDocs.start(dir, bare);
        http = TestDocs.client(app);
        clone = dir.resolve("clone");
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    private static ResponseEntity<String> get(String uri, Object... vars) {
        return http.get().uri(uri, vars).retrieve().toEntity(String.class);
    }

    private static ResponseEntity<String> delete(String branch, String mode, boolean force) {
        return http.method(HttpMethod.DELETE).uri("/git/branches")
                .contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("branchName", branch, "deleteMode", mode, "force", force))
                .retrieve().toEntity(String.class);
    }

    private static String currentBranch() throws Exception {
        try (Git git = Git.open(clone.toFile())) {
            return git.getRepository().getBranch();
        }
    }

    @Test
    void listsChecksOutCreatesAndDeletesBranches() throws Exception {
        JsonNode branches = Remote.json(get("/git/branches"));
        assertThat(branches.findValuesAsText("name")).contains("main", "feature", "old");

        assertThat(get("/git/checkout/{name}", "feature").getStatusCode().value()).isEqualTo(200);
        assertThat(currentBranch()).isEqualTo("feature");
        assertThat(clone.resolve(GUIDE)).hasContent("# Guide\none\ntwo on feature");

        assertThat(get("/git/checkout/{name}/create", "topic").getStatusCode().value()).isEqualTo(200);
        assertThat(currentBranch()).isEqualTo("topic");
        ResponseEntity<String> again = get("/git/checkout/{name}/create", "topic");
        assertThat(again.getStatusCode().value()).isEqualTo(400);
        assertThat(Remote.json(again).get("code").asInt()).isEqualTo(AppCodeMessageKey.BRANCHES_ERROR_BAD_REQUEST.getCode());

        // deleting the current branch switches to the default one first
        JsonNode deleted = Remote.json(delete("topic", "LOCAL", true));
        assertThat(deleted.get("localDeleted").asBoolean()).isTrue();
        assertThat(deleted.get("checkoutBranch").asText()).isEqualTo("main");
        assertThat(currentBranch()).isEqualTo("main");

        ResponseEntity<String> unmerged = delete("feature", "LOCAL", false);
        assertThat(unmerged.getStatusCode().value()).isEqualTo(409);
        assertThat(Remote.json(unmerged).get("message").asText()).contains("feature");

        get("/git/checkout/{name}", "old");
        assertThat(Remote.json(delete("old", "LOCAL_AND_REMOTE", true)).get("remoteDeleted").asBoolean()).isTrue();
        try (Git remote = Git.open(bare.toFile())) {
            assertThat(remote.getRepository().exactRef("refs/heads/old")).isNull();
        }
        ResponseEntity<String> missing = delete("old", "LOCAL", false);
        assertThat(missing.getStatusCode().value()).isEqualTo(404);
        assertThat(Remote.json(missing).get("message").asText()).contains("old");
    }

    @Test
    void checkoutRefusedForAMissingBranchKeepsLocalEdits() throws Exception {
        Path draft = clone.resolve("draft.md");
        Files.writeString(draft, "draft");
        try {
            ResponseEntity<String> missing = get("/git/checkout/{name}", "nowhere");
            assertThat(missing.getStatusCode().value()).isEqualTo(404);
            assertThat(Remote.json(missing).get("message").asText()).contains("nowhere");
            assertThat(draft).hasContent("draft");
        } finally {
            Files.deleteIfExists(draft);
        }
    }

    @Test
    void checkoutWithConflictingLocalChangesRegistersAConflictOperation() throws Exception {
        String start = currentBranch();
        Files.writeString(clone.resolve(GUIDE), "# Guide\none\ntwo edited here\n");

        ResponseEntity<String> answer = get("/git/checkout/{name}", "feature");
        assertThat(answer.getStatusCode().value()).isEqualTo(500);
        assertThat(Remote.json(answer).get("code").asInt()).isEqualTo(AppCodeMessageKey.RESP_ERROR_REQUEST.getCode());

        GitConflictResolutionService conflicts = app.getBean(GitConflictResolutionService.class);
        ConflictOperation operation = ((GitConflictActiveOutcome.Active) conflicts.getActive()).body();
        assertThat(operation.getType()).isEqualTo(ConflictOperationType.MERGE_STASH);
        assertThat(operation.getTargetBranch()).isEqualTo("feature");
        assertThat(operation.getConflicts()).extracting("path").containsExactly(GUIDE);
        assertThat(currentBranch()).isEqualTo("feature");

        conflicts.abortOperation(operation.getOperationId());
        assertThat(get("/git/checkout/{name}", start).getStatusCode().value()).isEqualTo(200);
    }
}
