/*
 * Starts a tracker stub and the application on a bare repository that holds two markdown pages and
 * two OpenAPI specs, registers tracker settings for that repository over REST, and then drives the
 * application's MCP tools through a synchronous MCP client opened in each test. The two specs
 * share the OrderCreated schema, marked x-outgoing in one and x-incoming in the other on topic
 * orders.created, so the graph tools can be checked for a producer and a consumer of one topic.
 * The static app field is shared by all tests and is replaced when the graph test restarts the
 * application, so stop closes whichever context is current. Tool results are compared as the text
 * TestDocs.callTool returns, which is often JSON that is parsed again.
 */
package pro.drarinia.axenapi.web.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;

import pro.drarinia.axenapi.web.Stubs;
import pro.drarinia.axenapi.web.TestDocs;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The local MCP tools through an MCP client against the running program: the graph tools on the
 * graph that the start builds from the repository's specs (again after a restart on the same
 * clone), the page tool, and the task tools against the Kanboard stand-in.
 */
class McpToolsTest {

    /**
     * Shared parser for tool results that come back as JSON text.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Order service spec: CreateOrder is the request body of POST /orders, and OrderCreated is
     * marked outgoing on orders.created over KAFKA, which the graph test expects as a produce row.
     */
    private static final String ORDER_SPEC = """
            openapi: 3.0.1
            info: {title: OrderService, description: Accepts orders, version: 1.0.0}
            paths:
              /orders:
                post:
                  requestBody: {content: {application/json: {schema: {$ref: '#/components/schemas/CreateOrder'}}}}
                  responses: {'201': {description: Created}}
                get: {responses: {'200': {description: OK}}}
            components:
              schemas:
                CreateOrder: {type: object, properties: {amount: {type: number}}}
                OrderCreated:
                  type: object
                  properties: {orderId: {type: string}}
                  x-outgoing: [{topic: orders.created, brokerType: KAFKA}]
            """;
    /**
     * Payment service spec with no paths; its only role is the incoming side of orders.created,
     * which gives getTopicListeners one consumer next to the producer.
     */
    private static final String PAYMENT_SPEC = """
            openapi: 3.0.1
            info: {title: PaymentService, version: 1.0.0}
            paths: {}
            components:
              schemas:
                OrderCreated:
                  type: object
                  properties: {orderId: {type: string}}
                  x-incoming: [{topic: orders.created, brokerType: KAFKA}]
            """;

    @TempDir
    static Path dir;
    static Stubs kanboard;
    static ConfigurableApplicationContext app;

    @BeforeAll
    static void start() throws Exception {
        // The tracker stub must be up before the settings below are posted, since its url() goes
        // into them; its user and project name match the authData and projectName sent there.
        kanboard = Stubs.start("kanboard", "--user", "admin", "--token", "secret", "--project", "Docs");
        // Each spec sits in a folder next to a markdown page, which is how getServiceInfo later
        // reports orders/orders.md as the documentation path of OrderService.
        app = TestDocs.start(dir, TestDocs.bareRepository(dir, Map.of(
                "orders/orders.md", "# Orders\n\nOrders are placed at checkout.\n",
                "orders/order-service.yaml", ORDER_SPEC,
                "payments/payments.md", "# Payments\n",
                "payments/payment-service.yaml", PAYMENT_SPEC)));
        // Tracker settings are stored per repository id, and the task tools test depends on them
        // to reach the tracker.
        TestDocs.client(app).post().uri("/git/" + TestDocs.REPOSITORY_ID + "/tracker-settings")
                .contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("trackerType", "KANBOARD", "baseUrl", kanboard.url(), "projectId", "1",
                        "projectName", "Docs", "authData", Map.of("username", "admin", "apiToken", "secret")))
                .retrieve().toBodilessEntity();
    }

    @AfterAll
    static void stop() {
        // app stays null if the start failed, and the check keeps stop from throwing on it.
        if (app != null) {
            app.close();
        }
        kanboard.close();
    }

    /**
     * Opens a fresh MCP client on the port read from local.server.port at each call, so a client
     * made after the restart reaches the new context. initialize performs the MCP handshake, which
     * must come before any tool call; callers close the client with try-with-resources.
     */
    static McpSyncClient mcp() {
        McpSyncClient client = McpClient.sync(HttpClientStreamableHttpTransport
                .builder("http://localhost:" + app.getEnvironment().getProperty("local.server.port")).build()).build();
        client.initialize();
        return client;
    }

    @Test
    void graphToolsReadTheGraphOfTheSpecsAlsoAfterARestart() throws Exception {
        try (McpSyncClient client = mcp()) {
            // The glossaries come back as JSON arrays in a fixed order; orders.created is the only
            // topic because both specs name the same one.
            assertThat(TestDocs.callTool(client, "getGlossaryForServices")).isEqualTo("[\"OrderService\",\"PaymentService\"]");
            assertThat(TestDocs.callTool(client, "getGlossaryForTopics")).isEqualTo("[\"orders.created\"]");

            JsonNode service = JSON.readTree(TestDocs.callTool(client, "getServiceInfo", "serviceName", "OrderService"));
            assertThat(service.get("description").asText()).isEqualTo("Accepts orders");
            // documentationPaths holds the markdown page in the spec's folder, not the spec file
            // itself.
            assertThat(service.get("documentationPaths").toString()).isEqualTo("[\"orders/orders.md\"]");
            assertThat(service.get("httpApiUsed").asBoolean()).isTrue();
            // listenBrokers is true for OrderService although its only broker entry is the
            // x-outgoing one.
            assertThat(service.get("listenBrokers").asBoolean()).isTrue();
            assertThat(service.get("events").toString()).contains("CreateOrder", "OrderCreated");

            // Without uriMethodPath both operations of /orders are returned. The paths field is
            // itself a JSON string, so it is parsed again, and the pointer /~1orders escapes the
            // slash of the key as JSON Pointer requires.
            JsonNode all = JSON.readTree(TestDocs.callTool(client, "getServiceHttpMethods", "serviceName", "OrderService"));
            assertThat(JSON.readTree(all.get("paths").asText()).at("/~1orders").fieldNames()).toIterable()
                    .containsExactlyInAnyOrder("get", "post");
            // With uriMethodPath set to POST /orders only the post operation is left.
            JsonNode post = JSON.readTree(TestDocs.callTool(client, "getServiceHttpMethods", "serviceName", "OrderService",
                    "uriMethodPath", "POST /orders"));
            assertThat(JSON.readTree(post.get("paths").asText()).at("/~1orders").fieldNames()).toIterable()
                    .containsExactly("post");

            // Each listener row is flattened to service, direction, event and broker;
            // orders.created yields one produce and one consume row for the same event.
            JsonNode listeners = JSON.readTree(TestDocs.callTool(client, "getTopicListeners", "topic", "orders.created"));
            assertThat(listeners).extracting(l -> l.get("service").asText() + " " + l.get("listenType").asText() + " "
                    + l.get("eventName").asText() + " " + l.get("brokerType").asText()).containsExactlyInAnyOrder(
                    "OrderService produce OrderCreated KAFKA", "PaymentService consume OrderCreated KAFKA");
            // Filtering by KAFKA gives the same rows, and a broker with no topics gives an empty
            // JSON array rather than an error.
            assertThat(JSON.readTree(TestDocs.callTool(client, "getBrokerTopicListeners", "brokerType", "KAFKA")))
                    .containsExactlyInAnyOrderElementsOf(listeners);
            assertThat(TestDocs.callTool(client, "getBrokerTopicListeners", "brokerType", "JMS")).isEqualTo("[]");

            // OrderCreated is declared in both specs, so both services are listed; no path uses
            // it, so httpMethods is empty.
            JsonNode event = JSON.readTree(TestDocs.callTool(client, "getEventInfo", "eventName", "OrderCreated"));
            assertThat(event.get("services").toString()).contains("OrderService", "PaymentService");
            assertThat(event.get("topics").toString()).isEqualTo("[\"orders.created\"]");
            assertThat(event.get("httpMethods")).isEmpty();
            // The schema of CreateOrder is read from the OrderService spec and checked through its
            // amount property.
            assertThat(JSON.readTree(TestDocs.callTool(client, "getEventJsonSchema", "serviceName", "OrderService",
                    "eventName", "CreateOrder")).at("/properties/amount/type").asText()).isEqualTo("number");

            // Unknown names do not fail the call: the tool answers with text starting with ERROR:
            // followed by a message naming the missing item.
            assertThat(TestDocs.callTool(client, "getServiceInfo", "serviceName", "NoService")).isEqualTo("ERROR: Не найден сервис NoService");
            assertThat(TestDocs.callTool(client, "getTopicListeners", "topic", "no.topic")).isEqualTo("ERROR: Не найден топик no.topic");
            assertThat(TestDocs.callTool(client, "getEventInfo", "eventName", "NoEvent")).isEqualTo("ERROR: Событие NoEvent не найдено");
        }

        // A start on the clone that is already there builds the same graph.
        app.close();
        // No new repository is given, so the graph has to be built again from the files in dir;
        // reassigning app lets stop close this context.
        app = TestDocs.start(dir, null);
        try (McpSyncClient client = mcp()) {
            assertThat(TestDocs.callTool(client, "getGlossaryForServices")).isEqualTo("[\"OrderService\",\"PaymentService\"]");
            // Here uriMethodPath is a bare path with no method, and the result still holds the
            // post operation.
            assertThat(TestDocs.callTool(client, "getServiceHttpMethods", "serviceName", "OrderService", "uriMethodPath", "/orders"))
                    .contains("post");
        }
    }

    @Test
    void docContentReadsPagesOfTheRepositoryOnly() {
        try (McpSyncClient client = mcp()) {
            assertThat(TestDocs.callTool(client, "getDocContent", "pathForDoc", "docs:///orders/orders.md"))
                    .isEqualTo("\"# Orders\\n\\nOrders are placed at checkout.\\n\"");
            // A relative path that climbs out of the repository towards the database file yields
            // an ERROR: text and no content.
            assertThat(TestDocs.callTool(client, "getDocContent", "pathForDoc", "../db/axenapi.mv.db"))
                    .isEqualTo("ERROR: Документация не найдена: ../db/axenapi.mv.db");
        }
    }

    @Test
    void taskToolsWorkThroughTheTrackerAndThePages() throws Exception {
        try (McpSyncClient client = mcp()) {
            // The active documentation repository is the one TestDocs registered, so the page
            // links below go to it.
            assertThat(JSON.readTree(TestDocs.callTool(client, "getActiveDocumentationRepository")).get("id").asText())
                    .isEqualTo(TestDocs.REPOSITORY_ID);

            // Tags are passed as one comma-separated string; the returned id is the tracker's task
            // id, which every later call uses.
            JsonNode created = JSON.readTree(TestDocs.callTool(client, "createTaskInTracker", "name", "Describe events",
                    "description", "All of them", "tags", "docs, events"));
            String id = created.get("id").asText();
            // The task url is built from the tracker base url, the task id and the project id 1
            // from the tracker settings.
            assertThat(created.get("url").asText()).isEqualTo(
                    kanboard.url() + "/?controller=TaskViewController&action=show&task_id=" + id + "&project_id=1");
            assertThat(JSON.readTree(TestDocs.callTool(client, "getTaskFromTracker", "taskId", id)).get("description").asText())
                    .isEqualTo("All of them");
            assertThat(JSON.readTree(TestDocs.callTool(client, "updateTaskInTracker", "taskId", id, "title", "Describe all events"))
                    .get("name").asText()).isEqualTo("Describe all events");

            // Linking needs the project and tracker type besides the task id; success is the JSON
            // string Done.
            assertThat(TestDocs.callTool(client, "linkTaskToPage", "pagePath", "orders/orders.md", "externalTaskId", id,
                    "externalProjectId", "1", "trackerType", "KANBOARD")).isEqualTo("\"Done\"");
            // displayTitle is # and the id followed by the title given at creation, not the one
            // set by the update above.
            assertThat(JSON.readTree(TestDocs.callTool(client, "getTasksForPage", "relativePath", "orders/orders.md"))
                    .findValuesAsText("displayTitle")).containsExactly("#" + id + " Describe events");
            assertThat(TestDocs.callTool(client, "getPagesLinkedToTask", "taskId", id)).isEqualTo("[\"orders/orders.md\"]");
            assertThat(TestDocs.callTool(client, "unlinkTaskFromPage", "pagePath", "orders/orders.md", "taskId", id))
                    .isEqualTo("\"Done\"");
            assertThat(TestDocs.callTool(client, "getTasksForPage", "relativePath", "orders/orders.md")).isEqualTo("[]");

            // After deletion, reading the task gives an ERROR: text rather than failing the call.
            assertThat(TestDocs.callTool(client, "deleteTaskFromTracker", "taskId", id)).isEqualTo("\"Done\"");
            assertThat(TestDocs.callTool(client, "getTaskFromTracker", "taskId", id)).startsWith("ERROR: ");
        }
    }
}
