/*
 * Sets up realistic end-to-end tests. It seeds a bare git remote on branch main and creates a
 * fresh H2 file database from schema.sql. When a remote is given, it registers that remote as the
 * enabled DOCUMENTATION repository. Then it boots the application on a free port. GRAPH is a
 * two-service sample. callTool and client talk to the running program over MCP and HTTP, and
 * commitSync pushes back what the program wrote into its clone at start.
 */
package pro.drarinia.axenapi.web;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.web.client.RestClient;

/**
 * Test support: a bare git repository as the documentation remote, and the program started on it
 * the way a user starts it, with the repository registered in its database beforehand.
 */
public final class TestDocs {

    /**
     * Fixed id of the repository row inserted by start, so tests can address that repository
     * directly.
     */
    public static final String REPOSITORY_ID = "3f1c2a4e-0000-4000-8000-000000000001";

    /**
     * An event graph of two services: OrderService (POST /orders, CreateOrderRequest in) produces
     * OrderCreated on the Kafka topic orders.created, which PaymentService consumes; OrderService
     * links the page orders/orders.md.
     */
    public static final String GRAPH = """
            {"name":"shop","tags":["orders","payments"],
             "nodes":[
              {"id":"11111111-1111-1111-1111-111111111111","name":"OrderService","type":"SERVICE","nodeDescription":"Accepts orders","belongsToGraph":["11111111-1111-1111-1111-111111111111"],"documentationFileLinks":["orders/orders.md"]},
              {"id":"22222222-2222-2222-2222-222222222222","name":"PaymentService","type":"SERVICE","nodeDescription":"Charges orders","belongsToGraph":["22222222-2222-2222-2222-222222222222"]},
              {"id":"33333333-3333-3333-3333-333333333333","name":"POST /orders","type":"HTTP","nodeUrl":"/orders","methodType":"POST",
               "belongsToGraph":["11111111-1111-1111-1111-111111111111"],
               "httpParameters":{"pathParameters":[],"queryParameters":[],"headerParameters":[{"name":"X-Request-Id","required":false,"schema":"{\\"type\\":\\"string\\"}"}]},
               "httpRequestBody":{"required":true,"content":[{"body":{"type":"application/json","eventId":"aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa"}}]},
               "httpResponses":[{"statusCode":"201","description":"Created","headers":[],"content":[]}]},
              {"id":"44444444-4444-4444-4444-444444444444","name":"orders.created","type":"TOPIC","brokerType":"KAFKA",
               "belongsToGraph":["11111111-1111-1111-1111-111111111111","22222222-2222-2222-2222-222222222222"]}],
             "events":[
              {"id":"aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa","name":"CreateOrderRequest","schema":"{\\"type\\":\\"object\\",\\"properties\\":{\\"customerId\\":{\\"type\\":\\"string\\"}}}"},
              {"id":"bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb","name":"OrderCreated","schema":"{\\"type\\":\\"object\\",\\"properties\\":{\\"orderId\\":{\\"type\\":\\"string\\",\\"format\\":\\"uuid\\"}}}"}],
             "links":[
              {"id":"c0000000-0000-0000-0000-000000000001","fromId":"33333333-3333-3333-3333-333333333333","toId":"11111111-1111-1111-1111-111111111111","eventId":"aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa"},
              {"id":"c0000000-0000-0000-0000-000000000002","fromId":"11111111-1111-1111-1111-111111111111","toId":"44444444-4444-4444-4444-444444444444","eventId":"bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb","tags":["orders"]},
              {"id":"c0000000-0000-0000-0000-000000000003","fromId":"44444444-4444-4444-4444-444444444444","toId":"22222222-2222-2222-2222-222222222222","eventId":"bbbbbbbb-bbbb-bbbb-bbbb-bbbbbbbbbbbb"}]}""";

    private TestDocs() {
    }

    /**
     * Creates {@code dir/docs.git} whose branch main holds the given files (path to text).
     */
    public static Path bareRepository(Path dir, Map<String, String> files) throws Exception {
        Path bare = dir.resolve("docs.git");
        // The bare repository is initialised with main as its initial branch so that HEAD names
        // main before anything is pushed.
        Git.init().setBare(true).setInitialBranch("main").setDirectory(bare.toFile()).call().close();
        Path work = dir.resolve("seed");
        try (Git git = Git.cloneRepository().setURI(bare.toUri().toString()).setDirectory(work.toFile()).call()) {
            // A clone of an empty repository has no commit to check out, so main is created as an
            // orphan before the first commit.
            git.checkout().setOrphan(true).setName("main").call();
            writeFiles(work, files);
            git.add().addFilepattern(".").call();
            git.commit().setMessage("seed").setAuthor("test", "test@example.com").call();
            // Pushes main to the bare repository, after which it holds exactly the seeded files.
            git.push().call();
        }
        return bare;
    }

    /**
     * Commits and pushes what the program's index sync wrote into the clone at start, so that a
     * test begins on a clean working tree, as on a repository that was synced before.
     */
    public static void commitSync(Path clone) throws Exception {
        try (Git git = Git.open(clone.toFile())) {
            // Adds everything in the clone, including untracked files, so the commit captures all
            // the index sync wrote before it is pushed.
            git.add().addFilepattern(".").call();
            git.commit().setMessage("index").setAuthor("test", "test@example.com").call();
            git.push().call();
        }
    }

    public static void writeFiles(Path root, Map<String, String> files) throws IOException {
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path path = root.resolve(file.getKey());
            // Parent directories are created first so nested keys such as orders/orders.md work;
            // existing files are overwritten.
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Starts the program in the local profile on a free port with a fresh H2 file database under
     * {@code dir}, in which the bare repository (if any) is the enabled documentation repository
     * cloned to {@code dir/clone}.
     */
    public static ConfigurableApplicationContext start(Path dir, Path bare, String... args) throws Exception {
        // A file database under dir/db, so each test directory gets its own database.
        String url = "jdbc:h2:file:" + dir.resolve("db").toAbsolutePath() + "/axenapi";
        try (Connection connection = DriverManager.getConnection(url, "sa", "")) {
            // schema.sql runs before the application starts, so the repository row below can be
            // inserted into existing tables.
            ScriptUtils.executeSqlScript(connection, new ClassPathResource("schema.sql"));
            // With no bare repository, the database stays empty and the program starts without any
            // documentation repository.
            if (bare != null) {
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO gitrepo (id, service, url, auth_type, login, password, status, type, enabled, local_path)"
                                + " VALUES (?, 'docs', ?, 'LOGIN', 'local', 'local', 'OK', 'DOCUMENTATION', TRUE, ?)")) {
                    insert.setString(1, REPOSITORY_ID);
                    insert.setString(2, bare.toUri().toString());
                    // local_path points to dir/clone, where the program clones the bare
                    // repository.
                    insert.setString(3, dir.resolve("clone").toAbsolutePath().toString());
                    insert.executeUpdate();
                }
            }
        }
        // Port 0 lets the server pick a free port, read back later as local.server.port. Generated
        // exports go under dir/generated; the trailing slash is kept in the value.
        List<String> all = new ArrayList<>(List.of("--spring.profiles.active=local", "--server.port=0",
                "--spring.datasource.url=" + url, "--axenapi.export.base-path=" + dir.resolve("generated") + "/"));
        // Caller arguments are appended after the defaults.
        all.addAll(List.of(args));
        return new SpringApplicationBuilder(AxenApiWebApplication.class).run(all.toArray(String[]::new));
    }

    /**
     * The text an MCP tool answers (name, value pairs as its arguments); a failed call answers
     * "ERROR: " and its text.
     */
    public static String callTool(McpSyncClient client, String tool, Object... args) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come in name, value pairs: ("id", 1, "q", "x") becomes {id=1, q=x}. An odd
        // count throws ArrayIndexOutOfBoundsException, and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < args.length; i += 2) {
            arguments.put((String) args[i], args[i + 1]);
        }
        McpSchema.CallToolResult result = client.callTool(new McpSchema.CallToolRequest(tool, arguments));
        // Only the first content item is read, and it must be text, or the cast throws
        // ClassCastException.
        String text = ((McpSchema.TextContent) result.content().getFirst()).text();
        // An error result is returned as text rather than thrown, so tests can assert on the
        // message.
        return Boolean.TRUE.equals(result.isError()) ? "ERROR: " + text : text;
    }

    public static RestClient client(ConfigurableApplicationContext context) {
        // The status handler accepts every status and does nothing, so 4xx and 5xx answers come
        // back as responses instead of exceptions and tests can assert on the status.
        return RestClient.builder()
                .baseUrl("http://localhost:" + context.getEnvironment().getProperty("local.server.port"))
                .defaultStatusHandler(status -> true, (request, response) -> { })
                .build();
    }
}
