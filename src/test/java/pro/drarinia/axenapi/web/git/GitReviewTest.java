/*
 * Drives the running application over HTTP against a working clone of a bare repository, and
 * checks how local changes are reviewed, discarded and ignored. start seeds the remote with three
 * files and pushes a feature branch that changes only SUB. It then starts the application on that
 * remote and runs TestDocs.commitSync on the clone. The compare test relies on this leaving a
 * commit on main after the seed commit. Tests edit files directly under clone and then ask the
 * /git endpoints about them. All tests share one application and one clone, so cleanWorkingTree
 * must run after each test to keep edits from leaking into the next one.
 */
package pro.drarinia.axenapi.web.git;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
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
 * Jobs 4 and 5: reviewing changes (changed files, two revisions compared, the diff of one file),
 * discarding them and ignoring a path.
 */
class GitReviewTest {

    /**
     * GUIDE holds five numbered lines so that an inserted line can be aimed at by its line number
     * in the hunk revert.
     */
    private static final String GUIDE = "guide/guide.md";
    private static final String SUB = "guide/sub/sub.md";

    /**
     * Static, so one directory serves the whole class; the bare repository, the pusher clones and
     * the working clone all live under it.
     */
    @TempDir
    static Path dir;
    static Path bare;
    static Path clone;
    static ConfigurableApplicationContext app;
    static RestClient http;

    @BeforeAll
    static void start() throws Exception {
        bare = TestDocs.bareRepository(dir, Map.of(GUIDE, "# Guide\n1\n2\n3\n4\n5\n", SUB, "# Sub\n", "README.md", "readme\n"));
        // feature starts from origin/main and changes only SUB, which is why comparing against it
        // reports exactly one modified file.
        Remote.push(bare, "feature", "main", Map.of(SUB, "# Sub\nfrom feature\n"));
        app = TestDocs.start(dir, bare);
        http = TestDocs.client(app);
        clone = dir.resolve("clone");
        TestDocs.commitSync(clone);
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    @AfterEach
    void cleanWorkingTree() throws Exception {
        // A hard reset puts tracked files back to HEAD and unstages anything added, such as a
        // written .gitignore. Clean with setIgnore(false) also deletes ignored files and untracked
        // directories, so new.md and draft.md are gone before the next test.
        try (Git git = Git.open(clone.toFile())) {
            git.reset().setMode(ResetCommand.ResetType.HARD).call();
            git.clean().setCleanDirectories(true).setIgnore(false).call();
        }
    }

    /**
     * Posts the map as JSON to /git/revert. An empty map discards everything, a path alone
     * restores one file, and a path with hunks restores only those line ranges.
     */
    private static ResponseEntity<String> revert(Map<String, Object> request) {
        return http.post().uri("/git/revert").contentType(MediaType.APPLICATION_JSON).body(request)
                .retrieve().toEntity(String.class);
    }

    @Test
    void reviewsChangedFilesRevisionsAndTheDiffOfAFile() throws Exception {
        Files.writeString(clone.resolve(SUB), "# Sub\nlocal\n");
        Files.delete(clone.resolve("README.md"));
        Files.writeString(clone.resolve("new.md"), "new");
        // Each change lands in exactly one list: the edited SUB under modified, the deleted README
        // under removed, and the never-added new.md under untracked.
        JsonNode changed = Remote.json(http.get().uri("/git/changed-files").retrieve().toEntity(String.class));
        assertThat(changed.get("modified").toString()).isEqualTo("[\"" + SUB + "\"]");
        assertThat(changed.get("removed").toString()).isEqualTo("[\"README.md\"]");
        assertThat(changed.get("untracked").toString()).isEqualTo("[\"new.md\"]");

        // main~1 is the seed commit that feature grew from, before the synced index
        JsonNode compared = Remote.json(http.get().uri("/git/compare?source=main~1&target=origin/feature")
                .retrieve().toEntity(String.class));
        assertThat(compared.get("totalChanges").asInt()).isEqualTo(1);
        assertThat(compared.get("files").get(0).get("filePath").asText()).isEqualTo(SUB);
        assertThat(compared.get("files").get(0).get("changeType").asText()).isEqualTo("MODIFIED");

        // Remote.uri sends the path with its slashes written as %2F, so the whole file path stays
        // a single path segment instead of being split into several.
        ResponseEntity<String> diff = http.get()
                .uri(Remote.uri(app, "/git/diff/guide%2Fsub%2Fsub.md?source=main&target=origin/feature"))
                .retrieve().toEntity(String.class);
        assertThat(diff.getStatusCode().value()).isEqualTo(200);
        assertThat(Remote.json(diff).get("diff").asText()).contains("+from feature");
        // without revisions: the working tree against HEAD
        assertThat(Remote.json(http.get().uri(Remote.uri(app, "/git/diff/guide%2Fsub%2Fsub.md"))
                .retrieve().toEntity(String.class)).get("diff").asText()).contains("+local");

        // A revision that resolves to nothing answers 404 with the ERROR_GIT_REV_NOT_FOUND code
        // rather than an empty comparison.
        ResponseEntity<String> unknown = http.get().uri("/git/compare?source=main&target=nowhere").retrieve().toEntity(String.class);
        assertThat(unknown.getStatusCode().value()).isEqualTo(404);
        assertThat(Remote.json(unknown).get("code").asInt()).isEqualTo(AppCodeMessageKey.ERROR_GIT_REV_NOT_FOUND.getCode());
    }

    @Test
    void discardsAFileChosenHunksAndEverything() throws Exception {
        Files.writeString(clone.resolve(SUB), "# Sub\nlocal\n");
        Files.writeString(clone.resolve("README.md"), "readme edited\n");
        Files.writeString(clone.resolve(GUIDE), "# Guide\n1\nA\n2\n3\n4\nB\n5\n");

        // Reverting by path alone restores SUB only, so README keeps its edit.
        JsonNode file = Remote.json(revert(Map.of("path", SUB)));
        assertThat(file.get("restoredFiles").toString()).isEqualTo("[\"" + SUB + "\"]");
        assertThat(clone.resolve(SUB)).hasContent("# Sub");
        assertThat(clone.resolve("README.md")).hasContent("readme edited");

        // The range 7..7 covers the line B in the working file, so restoredHunks is 1 and the file
        // keeps A while B is dropped.
        JsonNode hunk = Remote.json(revert(Map.of("path", GUIDE, "hunks", List.of(Map.of("startLine", 7, "endLine", 7)))));
        assertThat(hunk.get("restoredHunks").asInt()).isEqualTo(1);
        assertThat(clone.resolve(GUIDE)).hasContent("# Guide\n1\nA\n2\n3\n4\n5");

        // Hunks without a path are refused with 400 and ERROR_GIT_REVERT_HUNKS_WITHOUT_PATH,
        // because their line numbers belong to no file.
        ResponseEntity<String> noPath = revert(Map.of("hunks", List.of(Map.of("startLine", 3, "endLine", 3))));
        assertThat(noPath.getStatusCode().value()).isEqualTo(400);
        assertThat(Remote.json(noPath).get("code").asInt())
                .isEqualTo(AppCodeMessageKey.ERROR_GIT_REVERT_HUNKS_WITHOUT_PATH.getCode());

        // draft.md is untracked when the full revert runs, and the status check after it shows
        // that the revert leaves untracked files in place.
        Files.writeString(clone.resolve("draft.md"), "draft");
        // By now GUIDE and README are the files still changed, so both appear in restoredFiles.
        assertThat(Remote.json(revert(Map.of())).get("restoredFiles").toString()).contains(GUIDE, "README.md");
        try (Git git = Git.open(clone.toFile())) {
            assertThat(git.status().call().getUncommittedChanges()).isEmpty();
            assertThat(git.status().call().getUntracked()).containsExactly("draft.md");
        }
    }

    @Test
    void addsAPathToGitignore() throws Exception {
        Files.writeString(clone.resolve("draft.md"), "draft");
        // Ignoring draft.md writes it into .gitignore and stages that file. Status then lists
        // .gitignore as added and no longer lists draft.md as untracked.
        assertThat(http.post().uri("/git/gitignore").contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("filePath", "draft.md")).retrieve().toEntity(String.class).getStatusCode().value())
                .isEqualTo(200);
        assertThat(clone.resolve(".gitignore")).hasContent("draft.md");
        try (Git git = Git.open(clone.toFile())) {
            assertThat(git.status().call().getAdded()).containsExactly(".gitignore");
            assertThat(git.status().call().getUntracked()).isEmpty();
        }
        // A blank filePath is refused with 400.
        assertThat(http.post().uri("/git/gitignore").contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("filePath", " ")).retrieve().toEntity(String.class).getStatusCode().value())
                .isEqualTo(400);
    }
}
