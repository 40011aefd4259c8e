/*
 * Checks the event-graph features: JSON schema and example generation, the list of HTTP content
 * types, importing a graph file from a remote repository, and the graph built from the OpenAPI
 * specs in the documentation repository. start seeds the documentation remote with two service
 * specs and two other YAML files. It seeds two repositories for the gitlab server from Stubs, one
 * holding EventGraphService.GRAPH_FILE and one without it, then starts the application. The sync
 * test reads EventGraphStorage and calls LocalDocumentationProvider straight from the Spring
 * context, so it sees exactly what the syncs built. The import test uses snapshot to prove the
 * documentation clone is left untouched.
 */
package pro.drarinia.axenapi.web.graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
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
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.EventGraphService;
import pro.drarinia.axenapi.web.service.LocalDocumentationProvider;
import pro.drarinia.axenapi.web.util.EventGraphStorage;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * The event graph jobs from the program's start: JSON schema and example tools, HTTP content types,
 * importing a graph from a repository served by the GitLab stand-in, and the graph built from the
 * OpenAPI specs of the documentation repository (rendered back as specs through /generateSpec in
 * ExportTest).
 */
class EventGraphTest {

    /**
     * One shared mapper parses answer bodies, including the schemas and examples that arrive as
     * JSON text inside a JSON field.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The order service has one POST endpoint whose body is CreateOrderRequest, and it declares
     * through x-outgoing that OrderCreated is sent to orders.created. The payment spec reads the
     * same topic through x-incoming, which is what joins the two services through one topic node.
     */
    private static final String ORDER_SPEC = """
            openapi: 3.0.1
            info: {title: OrderService, description: Accepts orders, version: 1.0.0}
            paths:
              /orders:
                post:
                  tags: [orders]
                  parameters: [{name: X-Request-Id, in: header, required: false, schema: {type: string}}]
                  requestBody:
                    required: true
                    content: {application/json: {schema: {$ref: '#/components/schemas/CreateOrderRequest'}}}
                  responses: {'201': {description: Created}}
            components:
              schemas:
                CreateOrderRequest:
                  type: object
                  properties: {customerId: {type: string}, amount: {type: number}}
                OrderCreated:
                  type: object
                  properties: {orderId: {type: string, format: uuid}}
                  x-outgoing: [{topic: orders.created, brokerType: KAFKA, tags: [orders]}]
            """;

    private static final String PAYMENT_SPEC = """
            openapi: 3.0.1
            info: {title: PaymentService, version: 1.0.0}
            paths: {}
            components:
              schemas:
                OrderCreated:
                  type: object
                  properties: {orderId: {type: string, format: uuid}}
                  x-incoming: [{topic: orders.created, brokerType: KAFKA}]
            """;

    /**
     * The graph to import has one service, one HTTP node, one event and one link from the endpoint
     * to the service carrying that event; the import test checks these names and the event id.
     */
    private static final String GRAPH_JSON = """
            {"name":"shop","nodes":[
             {"id":"11111111-1111-1111-1111-111111111111","name":"OrderService","type":"SERVICE","belongsToGraph":["11111111-1111-1111-1111-111111111111"]},
             {"id":"33333333-3333-3333-3333-333333333333","name":"POST /orders","type":"HTTP","nodeUrl":"/orders","methodType":"POST",
              "belongsToGraph":["11111111-1111-1111-1111-111111111111"],
              "httpRequestBody":{"required":true,"content":[{"body":{"type":"application/json","eventId":"aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa"}}]},
              "httpResponses":[{"statusCode":"201","description":"Created"}]}],
             "events":[{"id":"aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa","name":"CreateOrderRequest","schema":"{\\"type\\":\\"object\\"}"}],
             "links":[{"id":"c0000000-0000-0000-0000-000000000001","fromId":"33333333-3333-3333-3333-333333333333",
              "toId":"11111111-1111-1111-1111-111111111111","eventId":"aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa"}]}
            """;

    @TempDir
    static Path dir;

    static ConfigurableApplicationContext app;
    static RestClient client;
    static Stubs gitlab;

    @BeforeAll
    static void start() throws Exception {
        // Besides the two service specs, misc holds a plain settings file and a spec without info
        // or components. Neither adds a service, since the sync test finds only OrderService and
        // PaymentService in getOpenAPI.
        Path bare = TestDocs.bareRepository(dir, Map.of(
                "orders/orders.md", "# Orders\n",
                "orders/order-service.yaml", ORDER_SPEC,
                "payments/payments.md", "# Payments\n",
                "payments/payment-service.yaml", PAYMENT_SPEC,
                "misc/settings.yaml", "retries: 3\n",
                "misc/broken.yaml", "openapi: 3.0.1\npaths: {}\n"));
        TestDocs.bareRepository(dir.resolve("gitlab/graph"), Map.of(EventGraphService.GRAPH_FILE, GRAPH_JSON));
        TestDocs.bareRepository(dir.resolve("gitlab/plain"), Map.of("README.md", "no graph here\n"));
        // Two tokens are accepted, the second bound to a user name, which is what lets the BASIC
        // login in the import test succeed.
        gitlab = Stubs.start("gitlab", "--repos", dir.resolve("gitlab").toString(), "--token", "secret", "--token", "s3cret=alice");
        app = TestDocs.start(dir, bare);
        client = TestDocs.client(app);
    }

    @AfterAll
    static void stop() {
        if (app != null) {
            app.close();
        }
        if (gitlab != null) {
            gitlab.close();
        }
    }

    private static ResponseEntity<String> post(String uri, Object body) {
        return client.post().uri(uri).contentType(MediaType.APPLICATION_JSON).body(body).retrieve().toEntity(String.class);
    }

    @Test
    void jsonSchemaAndExampleAreMadeFromEachOther() throws Exception {
        ResponseEntity<String> schema = post("/generateJsonSchema",
                Map.of("jsonInput", "{\"orderId\":\"x\",\"amount\":1.5,\"items\":[{\"sku\":\"a\",\"qty\":2}]}"));
        assertThat(schema.getStatusCode().value()).isEqualTo(200);
        // The schema comes back as text inside the answer, so it is parsed twice. Every input key
        // is listed as required in input order, and the whole number 2 becomes an integer type.
        JsonNode schemaNode = JSON.readTree(JSON.readTree(schema.getBody()).get("schema").asText());
        assertThat(schemaNode.get("$schema").asText()).isEqualTo("http://json-schema.org/draft-07/schema#");
        assertThat(schemaNode.at("/properties/items/items/properties/qty/type").asText()).isEqualTo("integer");
        assertThat(schemaNode.get("required").toString()).isEqualTo("[\"orderId\",\"amount\",\"items\"]");

        // Feeding the schema back yields placeholder values: strings become "string", numbers 0.0
        // and integers 0, and each array holds one item.
        ResponseEntity<String> example = post("/generateJsonExample", Map.of("jsonSchema", schemaNode.toString()));
        assertThat(example.getStatusCode().value()).isEqualTo(200);
        assertThat(JSON.readTree(JSON.readTree(example.getBody()).get("jsonExample").asText()))
                .isEqualTo(JSON.readTree("{\"orderId\":\"string\",\"amount\":0.0,\"items\":[{\"sku\":\"string\",\"qty\":0}]}"));
    }

    @Test
    void exampleTakesGivenValuesAndFollowsReferences() throws Exception {
        // The schema covers each case the example generator has to choose between: enum, a type
        // list with an example, a formatted string, allOf, oneOf and a reference to itself.
        String schema = """
                {"type":"object","definitions":{"Node":{"type":"object","properties":{"next":{"$ref":"#/definitions/Node"}}}},
                 "properties":{
                  "status":{"type":"string","enum":["NEW","DONE"]},
                  "count":{"type":["null","integer"],"example":7},
                  "when":{"type":"string","format":"date-time"},
                  "owner":{"allOf":[{"properties":{"id":{"type":"string","format":"uuid"}}},{"properties":{"mail":{"type":"string","format":"email"}}}]},
                  "pick":{"oneOf":[{"type":"boolean"},{"type":"string"}]},
                  "chain":{"$ref":"#/definitions/Node"}}}
                """;
        JsonNode example = JSON.readTree(JSON.readTree(post("/generateJsonExample", Map.of("jsonSchema", schema)).getBody())
                .get("jsonExample").asText());
        // An enum gives its first value and a given example wins over the type. allOf merges the
        // properties of both parts, formats such as uuid, email and date-time give fixed sample
        // values, and oneOf takes its first choice, here boolean true.
        assertThat(example.get("status").asText()).isEqualTo("NEW");
        assertThat(example.get("count").asInt()).isEqualTo(7);
        assertThat(example.get("when").asText()).isEqualTo("2024-01-01T00:00:00Z");
        assertThat(example.get("owner").toString())
                .isEqualTo("{\"id\":\"3fa85f64-5717-4562-b3fc-2c963f66afa6\",\"mail\":\"user@example.com\"}");
        assertThat(example.get("pick").asBoolean()).isTrue();
        // A reference to itself stops after ten steps.
        assertThat(example.at("/chain" + "/next".repeat(9)).isObject()).isTrue();
        assertThat(example.at("/chain" + "/next".repeat(10)).isNull()).isTrue();
    }

    @Test
    void malformedJsonAnswersAsCoded() throws Exception {
        // Truncated JSON in either direction answers 400 with code 1070, while a missing
        // jsonSchema field gets 1074.
        ResponseEntity<String> badInput = post("/generateJsonSchema", Map.of("jsonInput", "{\"orderId\":"));
        assertThat(badInput.getStatusCode().value()).isEqualTo(400);
        assertThat(JSON.readTree(badInput.getBody()).get("code").asInt()).isEqualTo(1070);

        ResponseEntity<String> badSchema = post("/generateJsonExample", Map.of("jsonSchema", "{\"type\":"));
        assertThat(badSchema.getStatusCode().value()).isEqualTo(400);
        assertThat(JSON.readTree(badSchema.getBody()).get("code").asInt()).isEqualTo(1070);

        ResponseEntity<String> noSchema = post("/generateJsonExample", Map.of());
        assertThat(noSchema.getStatusCode().value()).isEqualTo(400);
        assertThat(JSON.readTree(noSchema.getBody()).get("code").asInt()).isEqualTo(1074);
    }

    @Test
    void listsTheHttpContentTypes() throws Exception {
        ResponseEntity<String> response = client.get().uri("/availableHttpContentTypes").retrieve().toEntity(String.class);
        assertThat(response.getStatusCode().value()).isEqualTo(200);
        JsonNode items = JSON.readTree(response.getBody());
        // The list has 22 entries starting with application/EDI-X12, and only JSON and multipart
        // form data are marked supported, in that order.
        assertThat(items).hasSize(22);
        assertThat(items.get(0).get("contentType").asText()).isEqualTo("application/EDI-X12");
        assertThat(items.findParents("supported").stream().filter(i -> i.get("supported").asBoolean())
                .map(i -> i.get("contentType").asText())).containsExactly("application/json", "multipart/form-data");
    }

    @Test
    void importsTheGraphOfARepositoryWithEitherCredentials() throws Exception {
        // The snapshot is taken before importing and compared at the end, so any change to the
        // clone's origin, HEAD or files by an import fails the test.
        List<String> docsBefore = snapshot(dir.resolve("clone"));
        String graphRepo = gitlab.url() + "/graph/docs.git";

        // Token and BASIC login must yield the same graph, compared field by field after both are
        // read into EventGraphDTO.
        ResponseEntity<String> byToken = post("/importEventGraphFromRepo",
                Map.of("repository", graphRepo, "authType", "TOKEN", "token", "secret"));
        assertThat(byToken.getStatusCode().value()).isEqualTo(200);
        EventGraphDTO graph = JSON.readValue(byToken.getBody(), EventGraphDTO.class);
        assertThat(graph.getName()).isEqualTo("shop");
        assertThat(graph.getNodes()).extracting(NodeDTO::getName).containsExactly("OrderService", "POST /orders");
        assertThat(graph.getLinks()).extracting(LinkDTO::getEventId)
                .containsExactly(UUID.fromString("aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa"));

        ResponseEntity<String> byLogin = post("/importEventGraphFromRepo",
                Map.of("repository", graphRepo, "authType", "BASIC", "username", "alice", "password", "s3cret"));
        assertThat(byLogin.getStatusCode().value()).isEqualTo(200);
        assertThat(JSON.readValue(byLogin.getBody(), EventGraphDTO.class)).usingRecursiveComparison().isEqualTo(graph);

        // A repository read before is not handed out again to wrong credentials.
        ResponseEntity<String> wrongToken = post("/importEventGraphFromRepo",
                Map.of("repository", graphRepo, "authType", "TOKEN", "token", "wrong"));
        // Credentials are checked again even after a successful read of the same repository, so a
        // wrong token fails with 500 and the body holds none of the graph.
        assertThat(wrongToken.getStatusCode().value()).isEqualTo(500);
        assertThat(wrongToken.getBody()).doesNotContain("OrderService");

        ResponseEntity<String> noGraph = post("/importEventGraphFromRepo",
                Map.of("repository", gitlab.url() + "/plain/docs.git", "authType", "TOKEN", "token", "secret"));
        // A repository without the graph file answers 400 with the invalid_repo_format message.
        assertThat(noGraph.getStatusCode().value()).isEqualTo(400);
        assertThat(JSON.readTree(noGraph.getBody()).get("message").asText())
                .isEqualTo("invalid_repo_format: _eventgraph folder not found");

        assertThat(snapshot(dir.resolve("clone"))).isEqualTo(docsBefore);
    }

    /**
     * The documentation clone: its origin, HEAD and files with their sizes.
     */
    private static List<String> snapshot(Path clone) throws Exception {
        // Each entry is the origin URL, then the HEAD commit id, then path:size for every file
        // outside .git. The file entries are sorted, so the walk order does not matter.
        try (Git git = Git.open(clone.toFile()); Stream<Path> files = Files.walk(clone)) {
            return Stream.concat(
                    Stream.of(git.getRepository().getConfig().getString("remote", "origin", "url"),
                            git.getRepository().resolve("HEAD").name()),
                    files.filter(Files::isRegularFile).filter(f -> !clone.relativize(f).startsWith(".git"))
                            .map(f -> clone.relativize(f) + ":" + f.toFile().length()).sorted()).toList();
        }
    }

    @Test
    void syncBuildsTheGraphFromTheSpecs() throws Exception {
        // The storage bean is read directly rather than over HTTP, so the graph is exactly what
        // the startup sync built.
        EventGraphStorage storage = app.getBean(EventGraphStorage.class);
        EventGraphDTO graph = storage.getGraph();
        // Four nodes in this order. The topic node belongs to both services because one sends
        // OrderCreated to it and the other receives it.
        assertThat(graph.getNodes()).extracting(NodeDTO::getName)
                .containsExactly("OrderService", "orders.created", "POST /orders", "PaymentService");
        assertThat(graph.getEvents()).extracting(EventDTO::getName).containsExactly("CreateOrderRequest", "OrderCreated");
        NodeDTO orders = graph.getNodes().get(0);
        NodeDTO topic = graph.getNodes().get(1);
        NodeDTO payments = graph.getNodes().get(3);
        assertThat(topic.getBelongsToGraph()).containsExactly(orders.getId(), payments.getId());
        UUID orderCreated = graph.getEvents().get(1).getId();
        // Three links in order: OrderService to the topic carrying OrderCreated, POST /orders to
        // OrderService carrying CreateOrderRequest, and the topic to PaymentService carrying
        // OrderCreated.
        assertThat(graph.getLinks()).extracting(l -> List.of(l.getFromId(), l.getToId()), LinkDTO::getEventId).containsExactly(
                tuple(List.of(orders.getId(), topic.getId()), orderCreated),
                tuple(List.of(graph.getNodes().get(2).getId(), orders.getId()), graph.getEvents().get(0).getId()),
                tuple(List.of(topic.getId(), payments.getId()), orderCreated));
        // Only the order service has HTTP paths, and the payment spec has none, so it is absent
        // from getHttpMethods.
        assertThat(storage.getHttpMethods()).isEqualTo(Map.of("OrderService", Set.of("/orders")));
        assertThat(storage.getOpenAPI()).containsOnlyKeys("OrderService", "PaymentService");

        // The next sync reads the graph file back: what stays in a spec keeps its ids.
        // A link that another service made to an endpoint that stays is kept.
        Path graphFile = dir.resolve("clone").resolve(EventGraphService.GRAPH_FILE);
        // The stored graph file gets a link from PaymentService to POST /orders, and the order
        // spec gains a GET path, before the resync.
        ObjectNode file = (ObjectNode) JSON.readTree(graphFile.toFile());
        file.withArray("links").addObject().put("id", UUID.randomUUID().toString()).put("fromId", payments.getId().toString())
                .put("toId", graph.getNodes().get(2).getId().toString()).put("eventId", graph.getEvents().get(0).getId().toString());
        Files.writeString(graphFile, JSON.writeValueAsString(file));
        Files.writeString(dir.resolve("clone/orders/order-service.yaml"),
                ORDER_SPEC.replace("paths:\n", "paths:\n  /orders/{id}: {get: {responses: {'200': {description: OK}}}}\n"));
        // The resync is called on the provider bean directly, so it runs before the assertions
        // below.
        app.getBean(LocalDocumentationProvider.class).syncDocumentationIndex();
        EventGraphDTO synced = storage.getGraph();
        // The new GET endpoint is appended as the fifth node, and the first four are equal field
        // by field to before, ids included.
        assertThat(synced.getNodes()).extracting(NodeDTO::getName)
                .containsExactly("OrderService", "orders.created", "POST /orders", "PaymentService", "GET /orders/{id}");
        assertThat(synced.getNodes().subList(0, 4)).usingRecursiveFieldByFieldElementComparator().isEqualTo(graph.getNodes());
        // The three earlier links come first in the same order, and the link added by hand
        // survives among the five.
        assertThat(synced.getLinks()).hasSize(5).startsWith(graph.getLinks().toArray(LinkDTO[]::new))
                .anyMatch(l -> payments.getId().equals(l.getFromId()) && graph.getNodes().get(2).getId().equals(l.getToId()));
        // getHttpMethods now lists both paths of the order service.
        assertThat(storage.getHttpMethods()).isEqualTo(Map.of("OrderService", Set.of("/orders", "/orders/{id}")));
    }
}
