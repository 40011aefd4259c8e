package pro.drarinia.axenapi.web.git;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.revwalk.RevWalk;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClient;

import pro.drarinia.axenapi.web.TestDocs;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Job 7: merging a branch into the current one and rebasing the current one onto a branch, with
 * and without conflicts; the branches exist only on the remote until then.
 */
class GitMergeRebaseTest {

    @TempDir
    static Path dir;
    static Path clone;
    static ConfigurableApplicationContext app;
    static RestClient http;

    @BeforeAll
    static void start() throws Exception {
        Path bare = TestDocs.bareRepository(dir, Map.of("README.md", "base\n"));
        app = TestDocs.start(dir, bare);
        http = TestDocs.client(app);
        clone = dir.resolve("clone");
        // pushed after the start: the clone knows none of these branches yet
        Remote.push(bare, "extra", "main", Map.of("extra.md", "extra"));
        Remote.push(bare, "side-a", "main", Map.of("README.md", "side a\n"));
        Remote.push(bare, "onto", "main", Map.of("onto.md", "onto"));
        Remote.push(bare, "side-c", "main", Map.of("README.md", "side c\n"));
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    private static ResponseEntity<String> post(String uri, String branch) {
        return http.post().uri(uri, branch).retrieve().toEntity(String.class);
    }

    /**
     * Commits a README change in the clone, as the program's user would have before.
     */
    private static ObjectId commitLocally(String readme) throws Exception {
        TestDocs.writeFiles(clone, Map.of("README.md", readme));
        try (Git git = Git.open(clone.toFile())) {
            git.add().addFilepattern("README.md").call();
            return git.commit().setMessage(readme.trim()).setAuthor("test", "test@example.com").call().getId();
        }
    }

    private static RepositoryState state() throws Exception {
        try (Git git = Git.open(clone.toFile())) {
            return git.getRepository().getRepositoryState();
        }
    }

    @Test
    void mergesABranchAndAnswersAConflictWithItsDiff() throws Exception {
        JsonNode merged = Remote.json(post("/git/merge/{branch}", "extra"));
        assertThat(merged.get("status").asText()).isEqualTo("SUCCESS");
        assertThat(clone.resolve("extra.md")).exists();

        commitLocally("side b\n");
        ResponseEntity<String> conflict = post("/git/merge/{branch}", "side-a");
        assertThat(conflict.getStatusCode().value()).isEqualTo(405);
        assertThat(Remote.json(conflict).get("code").asInt()).isEqualTo(AppCodeMessageKey.RESP_ERROR_MERGE_CONFLICT.getCode());
        assertThat(Remote.json(conflict).get("message").asText()).contains("<<<<<<<", "side a", "side b");
        assertThat(state()).isEqualTo(RepositoryState.SAFE);
        assertThat(clone.resolve("README.md")).hasContent("side b");

        ResponseEntity<String> unknown = post("/git/merge/{branch}", "nowhere");
        assertThat(unknown.getStatusCode().value()).isEqualTo(400);
        assertThat(Remote.json(unknown).get("code").asInt()).isEqualTo(AppCodeMessageKey.RESP_ERROR_INVALID_BRANCH.getCode());
    }

    @Test
    void rebasesOntoABranchAndAbortsOnConflicts() throws Exception {
        commitLocally("side d\n");
        assertThat(Remote.json(post("/git/rebase/{branch}", "onto")).get("status").asText()).isEqualTo("SUCCESS");
        assertThat(clone.resolve("onto.md")).exists();
        ObjectId head;
        try (Git git = Git.open(clone.toFile()); RevWalk walk = new RevWalk(git.getRepository())) {
            head = git.getRepository().resolve("HEAD");
            assertThat(walk.isMergedInto(walk.parseCommit(git.getRepository().resolve("origin/onto")), walk.parseCommit(head)))
                    .isTrue();
        }
        // already based on it: nothing to do, still a success
        assertThat(post("/git/rebase/{branch}", "onto").getStatusCode().value()).isEqualTo(200);

        ResponseEntity<String> conflict = post("/git/rebase/{branch}", "side-c");
        assertThat(conflict.getStatusCode().value()).isEqualTo(500);
        assertThat(Remote.json(conflict).get("code").asInt()).isEqualTo(AppCodeMessageKey.RESP_ERROR_REBASE_FAILED.getCode());
        assertThat(state()).isEqualTo(RepositoryState.SAFE);
        try (Git git = Git.open(clone.toFile())) {
            assertThat(git.getRepository().resolve("HEAD")).isEqualTo(head);
        }
    }
}
