/*
 * Helpers shared by the git tests for acting as another client of the bare remote and for reading
 * answers. push and fetch each clone the remote into a new temporary directory beside it, so they
 * never touch the application's working clone. json parses an answer body, and uri builds an
 * absolute address from the running server's port.
 */
package pro.drarinia.axenapi.web.git;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;

import pro.drarinia.axenapi.web.TestDocs;

/**
 * Test support for the git jobs: commits pushed to the documentation remote from another clone,
 * a fresh look at the remote, JSON of an answer.
 */
final class Remote {

    private static final ObjectMapper JSON = new ObjectMapper();

    private Remote() {
    }

    /**
     * Commits the files on {@code branch} (created from origin's {@code from} when new) in a clone of
     * the bare repository of its own and pushes it.
     */
    static void push(Path bare, String branch, String from, Map<String, String> files) throws Exception {
        // Every call gets its own directory with a pusher prefix, so repeated pushes never collide
        // with an earlier work tree.
        Path work = Files.createTempDirectory(bare.getParent(), "pusher");
        try (Git git = Git.cloneRepository().setURI(bare.toUri().toString()).setDirectory(work.toFile()).call()) {
            // A fresh clone sits on the remote's default branch. When branch differs, it is
            // created locally from origin/from before any files are written; for example,
            // push(bare, "feature", "main", ...) branches off origin/main.
            if (!branch.equals(git.getRepository().getBranch())) {
                git.checkout().setCreateBranch(true).setName(branch).setStartPoint("origin/" + from).call();
            }
            TestDocs.writeFiles(work, files);
            // Adding the pattern "." stages every written file, new or changed, in one step.
            git.add().addFilepattern(".").call();
            git.commit().setMessage(branch + " change").setAuthor("test", "test@example.com").call();
            git.push().add(branch).call();
        }
    }

    /**
     * A new clone of the remote's {@code branch}, to read what it holds.
     */
    static Path fetch(Path bare, String branch) throws Exception {
        Path work = Files.createTempDirectory(bare.getParent(), "reader");
        // The Git handle is closed at once, since callers only read the checked-out files.
        Git.cloneRepository().setURI(bare.toUri().toString()).setBranch(branch).setDirectory(work.toFile()).call().close();
        return work;
    }

    static JsonNode json(ResponseEntity<String> response) throws Exception {
        return JSON.readTree(response.getBody());
    }

    /**
     * An address with the path sent as written, e.g. with an encoded slash.
     */
    static URI uri(ConfigurableApplicationContext app, String path) {
        // Building a java.net.URI directly keeps the path from being encoded again, so %2F reaches
        // the server as written.
        return URI.create("http://localhost:" + app.getEnvironment().getProperty("local.server.port") + path);
    }
}
