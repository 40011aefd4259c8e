/*
 * Starts the web application once for the whole class in its cloud profile, wired to two servers
 * started through Stubs. The sign-in server issues and verifies bearer tokens. The admin server
 * lists projects, repositories and their owners, and points both repositories at one bare git
 * repository that has branches main and feature. Tests reach the application over REST with a
 * RestClient carrying a token, and over MCP with a synchronous client, then check that every read
 * is limited to the token's user. The helpers read the static fields set in start, so start must
 * finish before any of them runs. stop closes the application before the servers it calls.
 */
package pro.drarinia.axenapi.web.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClient;

import pro.drarinia.axenapi.web.AxenApiWebApplication;
import pro.drarinia.axenapi.web.Stubs;
import pro.drarinia.axenapi.web.TestDocs;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The program in the cloud profile against the sign-in and admin stand-ins: one user owns a
 * repository (branches main and feature) of project Shop; another user's repository is served from
 * the same git directory.
 */
class CloudProfileTest {

    /**
     * The user ids go into tokens as user_id. The admin server gives USER the repository REPO and
     * OTHER_USER the repository FOREIGN_REPO. USER_WITHOUT_REPOSITORY owns nothing, which lets the
     * tree test show that one user never sees another's tree.
     */
    static final String USER = "0b6c3f5e-1d2a-4c3b-9e8f-000000000001";
    static final String OTHER_USER = "0b6c3f5e-1d2a-4c3b-9e8f-000000000002";
    static final String USER_WITHOUT_REPOSITORY = "0b6c3f5e-1d2a-4c3b-9e8f-000000000003";
    /**
     * REPO and FOREIGN_REPO are registered on the same bare path, so when a tool answers them
     * differently the difference can only come from the ownership check, not from their content.
     */
    static final String REPO = "7a1e0c2d-0000-4000-8000-000000000011";
    static final String FOREIGN_REPO = "7a1e0c2d-0000-4000-8000-000000000012";
    static final String PROJECT = "5d4c3b2a-0000-4000-8000-000000000021";
    static final String OTHER_PROJECT = "5d4c3b2a-0000-4000-8000-000000000022";
    /**
     * PAGE is written into both _index.json and _pages_by_uuid.json, which ties it to
     * orders/orders.md. The payments entry appears only in _index.json.
     */
    static final String PAGE = "9e8d7c6b-0000-4000-8000-000000000031";

    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The field is static, so JUnit creates one directory for the whole class. It holds the bare
     * repository, its seed working copy and the export base path.
     */
    @TempDir
    static Path dir;
    static Stubs signin;
    static Stubs admin;
    static ConfigurableApplicationContext app;
    /**
     * Token for USER, valid for an hour and fetched in start. The REST tests use it, and every MCP
     * client built by mcp sends it.
     */
    static String token;

    @BeforeAll
    static void start() throws Exception {
        // Seeds a bare repository with the page tree, the page-id map, two markdown pages and the
        // event graph. The next block opens the seed working copy left under dir.
        Path bare = TestDocs.bareRepository(dir, Map.of(
                "_index.json", """
                        {"child_pages":[
                         {"id":"%s","dir_name":"orders","title":"Orders","order":1,"has_children":false,"tags":["shop"]},
                         {"id":"9e8d7c6b-0000-4000-8000-000000000032","dir_name":"payments","title":"Payments","order":2,"has_children":false}]}
                        """.formatted(PAGE),
                "_pages_by_uuid.json", "{\"%s\":\"orders/orders.md\"}".formatted(PAGE),
                "orders/orders.md", "# Orders\n\nCustomers place orders through the checkout service.\n",
                "payments/payments.md", "# Payments\n\n## Refunds\n\nA refund returns the money within five days.\n",
                "_eventgraph/eventgraph.json", TestDocs.GRAPH));
        // Adds branch feature on top of main, rewrites the orders page and pushes the result. A
        // test can then tell which branch a read came from: "Feature text." comes from feature and
        // "checkout service" from main.
        try (Git seed = Git.open(dir.resolve("seed").toFile())) {
            seed.checkout().setCreateBranch(true).setName("feature").call();
            TestDocs.writeFiles(dir.resolve("seed"), Map.of("orders/orders.md", "# Orders\n\nFeature text.\n"));
            seed.commit().setAll(true).setMessage("feature").setAuthor("test", "test@example.com").call();
            seed.push().add("feature").call();
        }
        // The sign-in server must start first, because the admin server is given its jwks URL and
        // the application uses it as the issuer.
        signin = Stubs.start("signin");
        // Registers only project Shop with --project. REPO sits in Shop and is owned by USER.
        // FOREIGN_REPO sits in OTHER_PROJECT, is owned by OTHER_USER and has a url of its own.
        admin = Stubs.start("admin", "--jwks-url", signin.url() + "/jwks", "--project", PROJECT + "=Shop",
                "--repo", REPO + "=" + bare + ",project=" + PROJECT + ",owner=" + USER + ",name=shop-docs",
                "--repo", FOREIGN_REPO + "=" + bare + ",project=" + OTHER_PROJECT + ",owner=" + OTHER_USER
                        + ",url=http://elsewhere.test/docs.git");
        // Port 0 picks a free port, which mcp reads back as local.server.port. DB_CLOSE_DELAY=-1
        // keeps the in-memory H2 database alive between connections for the whole run.
        app = new SpringApplicationBuilder(AxenApiWebApplication.class).run("--spring.profiles.active=cloud",
                "--server.port=0", "--spring.datasource.url=jdbc:h2:mem:cloud;DB_CLOSE_DELAY=-1",
                "--axenapi.export.base-path=" + dir.resolve("generated") + "/",
                "--spring.security.oauth2.resourceserver.jwt.issuer-uri=" + signin.url(),
                "--app.admin.base-url=" + admin.url(), "--app.mcp.resource-uri=http://docs.test:8088/mcp");
        // Requested only after start has brought up the sign-in server, because token posts to it.
        token = token(USER, 3600);
    }

    @AfterAll
    static void stop() {
        // Each resource is closed only if it was created, so a failure partway through start does
        // not add a NullPointerException on top of the first error.
        if (app != null) {
            app.close();
        }
        if (admin != null) {
            admin.close();
        }
        if (signin != null) {
            signin.close();
        }
    }

    /**
     * Asks the sign-in server for a token for userId that lives expiresIn seconds, and returns its
     * access_token field. A negative value such as -120 gives a token that is already expired.
     */
    static String token(String userId, int expiresIn) throws Exception {
        String body = RestClient.create().post().uri(signin.url() + "/token").contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("username", "alice", "user_id", userId, "expires_in", expiresIn))
                .retrieve().body(String.class);
        return JSON.readTree(body).get("access_token").asText();
    }

    /**
     * Builds a client on the application's port. With null it sends no Authorization header;
     * otherwise it adds "Bearer " plus the token to every request.
     */
    static RestClient rest(String bearer) {
        RestClient client = TestDocs.client(app);
        return bearer == null ? client : client.mutate().defaultHeader("Authorization", "Bearer " + bearer).build();
    }

    /**
     * Opens an MCP client on the /mcp endpoint that always authenticates as USER through the
     * shared token. When linkId is not null it also adds a link-id header to each request.
     * initialize must finish before any tool call, and callers close the client with
     * try-with-resources.
     */
    static McpSyncClient mcp(String linkId) {
        String base = "http://localhost:" + app.getEnvironment().getProperty("local.server.port");
        McpSyncClient client = McpClient.sync(HttpClientStreamableHttpTransport.builder(base).endpoint("/mcp")
                .customizeRequest(r -> {
                    r.header("Authorization", "Bearer " + token);
                    if (linkId != null) {
                        r.header("link-id", linkId);
                    }
                }).build()).requestTimeout(Duration.ofSeconds(60)).build();
        client.initialize();
        return client;
    }

    @Test
    void routesNeedValidTokenAndResourceMetadataStaysOpen() throws Exception {
        // A missing token and a token that expired 120 seconds ago must both get 401. The
        // WWW-Authenticate header must point to the protected-resource metadata built from
        // app.mcp.resource-uri.
        for (String bearer : new String[] {null, token(USER, -120)}) {
            ResponseEntity<String> denied = rest(bearer).get().uri("/git/branches").retrieve().toEntity(String.class);
            assertThat(denied.getStatusCode().value()).isEqualTo(401);
            assertThat(denied.getHeaders().getFirst("WWW-Authenticate")).isEqualTo(
                    "Bearer realm=\"mcp\", resource_metadata=\"http://docs.test:8088/.well-known/oauth-protected-resource\"");
        }
        assertThat(rest(null).post().uri("/mcp").retrieve().toEntity(String.class).getStatusCode().value()).isEqualTo(401);

        // The metadata route answers without a token. It names the sign-in server as the
        // authorization server, which matches the issuer-uri set in start.
        ResponseEntity<String> metadata = rest(null).get().uri("/.well-known/oauth-protected-resource")
                .retrieve().toEntity(String.class);
        assertThat(metadata.getStatusCode().value()).isEqualTo(200);
        assertThat(metadata.getBody()).contains("\"authorization_servers\":[\"" + signin.url() + "\"]");

        assertThat(rest(token).get().uri("/health").retrieve().toEntity(String.class).getStatusCode().value())
                .isEqualTo(200);
    }

    @Test
    void graphToolsReadTheEventGraphOfTheUsersRepository() throws Exception {
        // Calls without repositoryId must resolve to the user's own repository. The getDoc calls
        // below show that the default branch content is main's.
        try (McpSyncClient client = mcp(null)) {
            assertThat(JSON.readTree(TestDocs.callTool(client, "getGlossaryForServices")))
                    .containsExactlyInAnyOrder(JSON.readTree("\"OrderService\""), JSON.readTree("\"PaymentService\""));
            assertThat(TestDocs.callTool(client, "getGlossaryForTopics", "repositoryId", REPO, "projectId", PROJECT))
                    .isEqualTo("[\"orders.created\"]");

            JsonNode service = JSON.readTree(TestDocs.callTool(client, "getServiceInfo", "serviceName", "OrderService"));
            assertThat(service.get("httpApiUsed").asBoolean()).isTrue();
            assertThat(service.get("listenBrokers").asBoolean()).isTrue();
            assertThat(service.get("events").toString()).contains("CreateOrderRequest", "OrderCreated");

            JsonNode event = JSON.readTree(TestDocs.callTool(client, "getEventInfo", "eventName", "CreateOrderRequest"));
            assertThat(event.get("services").toString()).contains("OrderService");
            assertThat(event.get("httpMethods").toString()).contains("POST /orders");

            // Links the POST /orders method to the documentation page that mentions it. paths
            // comes back as text holding both the URI and the lowercase method.
            JsonNode http = JSON.readTree(TestDocs.callTool(client, "getServiceHttpMethods", "serviceName", "OrderService",
                    "uriMethodPath", "POST /orders"));
            assertThat(http.get("documentationPaths").toString()).contains("orders/orders.md");
            assertThat(http.get("paths").asText()).contains("/orders", "post");

            String listeners = TestDocs.callTool(client, "getTopicListeners", "topic", "orders.created");
            assertThat(listeners).contains("OrderService", "produce", "PaymentService", "consume", "KAFKA");

            assertThat(TestDocs.callTool(client, "getJsonSchema", "serviceName", "OrderService", "schemaName", "OrderCreated"))
                    .contains("orderId", "uuid");

            // Without branch the same path gives main's text; with branch feature it gives the
            // text committed in start.
            assertThat(TestDocs.callTool(client, "getDoc", "path", "orders/orders.md")).contains("checkout service");
            assertThat(TestDocs.callTool(client, "getDoc", "path", "orders/orders.md", "branch", "feature"))
                    .contains("Feature text.");
        }
    }

    @Test
    void graphToolsDenyWhatIsNotTheUsers() {
        // Every refusal comes back as tool text starting with "ERROR: " rather than as a protocol
        // failure, so the assertions inspect the string.
        try (McpSyncClient client = mcp(null)) {
            assertThat(TestDocs.callTool(client, "getGlossaryForServices", "repositoryId", FOREIGN_REPO))
                    .startsWith("ERROR: ").contains("Access denied to repository " + FOREIGN_REPO);
            // FOREIGN_REPO shares the bare path with REPO, yet the page text must not appear in
            // its answer.
            assertThat(TestDocs.callTool(client, "getDoc", "path", "orders/orders.md", "repositoryId", FOREIGN_REPO))
                    .startsWith("ERROR: ").contains("Access denied to repository " + FOREIGN_REPO)
                    .doesNotContain("checkout service");
            // Passing only a project the user does not belong to is refused. The message names the
            // repository as active instead of giving an id.
            assertThat(TestDocs.callTool(client, "getServiceInfo", "serviceName", "OrderService", "projectId", OTHER_PROJECT))
                    .startsWith("ERROR: ").contains("Access denied to repository active");
            // An unknown branch of the user's own repository is reported as access denied on that
            // repository, not as not found.
            assertThat(TestDocs.callTool(client, "getGlossaryForTopics", "repositoryId", REPO, "branch", "no-such-branch"))
                    .startsWith("ERROR: ").contains("Access denied to repository " + REPO);
            assertThat(TestDocs.callTool(client, "getDoc", "path", "orders/none.md")).startsWith("ERROR: ").contains("orders/none.md");
        }
    }

    @Test
    void ragToolsAndUserProjects() throws Exception {
        try (McpSyncClient client = mcp(null)) {
            // A search of main for "refund money" must rank the Refunds section of the payments
            // page first. The hit carries the repository id and the section heading as its title.
            JsonNode hits = JSON.readTree(TestDocs.callTool(client, "semanticSearch", "query", "refund money", "branch", "main"));
            assertThat(hits).isNotEmpty();
            assertThat(hits.get(0).get("repositoryId").asText()).isEqualTo(REPO);
            assertThat(hits.get(0).get("title").asText()).isEqualTo("Refunds");
            assertThat(TestDocs.callTool(client, "semanticSearch", "query", "refund", "repositoryIds", List.of(FOREIGN_REPO)))
                    .startsWith("ERROR: ");

            // The glossaries list only what the admin server assigns to USER: project Shop and
            // repository shop-docs, never the other project or repository.
            assertThat(TestDocs.callTool(client, "getRagGlossaryForProjects")).contains(PROJECT, "Shop").doesNotContain(OTHER_PROJECT);
            assertThat(TestDocs.callTool(client, "getRagGlossaryForRepositories")).contains(REPO, "shop-docs")
                    .doesNotContain(FOREIGN_REPO);
            // Both pushed branches are listed, feature before main, each as an object with a
            // single value field.
            assertThat(TestDocs.callTool(client, "getRagGlossaryForBranches", "repositoryId", REPO))
                    .isEqualTo("[{\"value\":\"feature\"},{\"value\":\"main\"}]");

            // getUserProjects nests repositories under each project. USER has exactly one project,
            // and its first repository is REPO.
            JsonNode projects = JSON.readTree(TestDocs.callTool(client, "getUserProjects"));
            assertThat(projects).hasSize(1);
            assertThat(projects.get(0).get("name").asText()).isEqualTo("Shop");
            assertThat(projects.get(0).get("repositories").get(0).get("id").asText()).isEqualTo(REPO);
        }
    }

    @Test
    void documentationRoutesAndBranchesThroughTheAdminService() throws Exception {
        RestClient rest = rest(token);
        String level = rest.post().uri("/documentation/tree/level").contentType(MediaType.APPLICATION_JSON)
                .body("{\"levelPath\":\"\"}").retrieve().body(String.class);
        assertThat(level).contains("\"title\":\"Orders\"", "\"title\":\"Payments\"", PAGE);
        // the tree read for this user is not another user's
        ResponseEntity<String> none = rest(token(USER_WITHOUT_REPOSITORY, 3600)).post().uri("/documentation/tree/level")
                .contentType(MediaType.APPLICATION_JSON).body("{\"levelPath\":\"\"}").retrieve().toEntity(String.class);
        // Any non-2xx status passes. The point is that no title from USER's tree appears in the
        // body.
        assertThat(none.getStatusCode().is2xxSuccessful()).isFalse();
        assertThat(none.getBody()).doesNotContain("Orders");
        assertThat(rest.post().uri("/documentation/tree/by-path").contentType(MediaType.APPLICATION_JSON)
                .body("{\"pagePath\":\"/orders/orders.md\"}").retrieve().body(String.class))
                .contains("\"levelPath\":\"orders\"");
        assertThat(rest.get().uri("/documentation/page/" + PAGE).retrieve().body(String.class))
                .contains("checkout service", "\"title\":\"Orders\"", "\"uuid\":\"" + PAGE + "\"", "\"tags\":[\"shop\"]");
        // Only the Payments title contains "pay", so totalElements is 1.
        assertThat(rest.get().uri("/documentation/search?query=pay").retrieve().body(String.class))
                .contains("\"title\":\"Payments\"", "\"totalElements\":1");
        assertThat(rest.get().uri("/documentation/pages/file?filePath=orders/orders.md").retrieve().body(String.class))
                .contains("checkout service");
        assertThat(rest.get().uri("/documentation/pages/file?filePath=orders/missing.md").retrieve()
                .toEntity(String.class).getStatusCode().value()).isEqualTo(404);

        // findValuesAsText collects every name field in the response, wherever it sits.
        assertThat(JSON.readTree(rest.get().uri("/git/branches").retrieve().body(String.class)).findValuesAsText("name"))
                .containsExactlyInAnyOrder("main", "feature");
        // Checking out an unknown branch gives 404, and the body names the branch.
        ResponseEntity<String> unknown = rest.get().uri("/git/checkout/nothing").retrieve().toEntity(String.class);
        assertThat(unknown.getStatusCode().value()).isEqualTo(404);
        assertThat(unknown.getBody()).contains("nothing");
        // Checking out feature changes what later reads return for this user. finally always
        // switches back to main, so tests that JUnit runs afterwards in any order still see main's
        // content.
        try {
            assertThat(rest.get().uri("/git/checkout/feature").retrieve().toEntity(String.class).getStatusCode().value())
                    .isEqualTo(200);
            assertThat(rest.get().uri("/documentation/page/" + PAGE).retrieve().body(String.class))
                    .contains("Feature text.");
        } finally {
            rest.get().uri("/git/checkout/main").retrieve().toBodilessEntity();
        }
    }

    @Test
    void linkIdOfTheIncomingRequestReachesTheAdminService() throws Exception {
        // link-42 goes out as a link-id header on the MCP request. getUserProjects makes the
        // application call the admin server's projects route.
        try (McpSyncClient client = mcp("link-42")) {
            TestDocs.callTool(client, "getUserProjects");
        }
        // The admin server reports the requests it received at /_stub/requests. At least one call
        // to /api/v1/projects must carry link-42 as its linkId.
        String log = RestClient.create().get().uri(admin.url() + "/_stub/requests").retrieve().body(String.class);
        assertThat(JSON.readTree(log)).anySatisfy(request -> {
            assertThat(request.get("path").asText()).isEqualTo("/api/v1/projects");
            assertThat(request.get("linkId").asText()).isEqualTo("link-42");
        });
    }
}
