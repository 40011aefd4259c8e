package pro.drarinia.axenapi.web.documentation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.client.RestClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import pro.drarinia.axenapi.web.TestDocs;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A repository of plain Markdown pages (no _index.json) is indexed after the clone at start and
 * again after a branch switch, which a STOMP subscriber hears of.
 */
class DocumentationIndexSyncTest {

    @TempDir
    Path dir;

    @Test
    void indexesMarkdownPagesAndAnnouncesTheSync() throws Exception {
        Path bare = TestDocs.bareRepository(dir, Map.of(
                "README.md", "# Сервис заказов\n",
                "orders/orders.md", "# Заказы\n\nЖизненный цикл заказа.\n",
                "orders/statuses.md", "# Статусы заказа\n",
                "orders/files/flow.png", "not really a picture"));
        try (Git git = Git.open(dir.resolve("seed").toFile())) {
            git.checkout().setCreateBranch(true).setName("release").call();
            TestDocs.writeFiles(dir.resolve("seed"), Map.of("payments/payments.md", "# Оплата\n"));
            git.add().addFilepattern(".").call();
            git.commit().setMessage("payments").setAuthor("test", "test@example.com").call();
            git.push().setPushAll().call();
        }
        try (ConfigurableApplicationContext app = TestDocs.start(dir, bare)) {
            assertThat(dir.resolve("clone/_index.json")).exists();
            RestClient client = TestDocs.client(app);
            JsonNode root = level(client, "");
            assertThat(root.get("pages").findValuesAsText("title")).containsExactly("Заказы");
            assertThat(level(client, "orders").get("pages").findValuesAsText("title")).containsExactly("Статусы заказа");

            WebSocketStompClient stomp = new WebSocketStompClient(new StandardWebSocketClient());
            StompSession session = stomp.connectAsync("ws://localhost:" + app.getEnvironment().getProperty("local.server.port")
                    + "/ws", new StompSessionHandlerAdapter() { }).get(10, TimeUnit.SECONDS);
            String topic = "/topic/documentation.index." + TestDocs.REPOSITORY_ID;
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            session.subscribe(topic, new StompFrameHandler() {
                @Override
                public Type getPayloadType(StompHeaders headers) {
                    return byte[].class;
                }

                @Override
                public void handleFrame(StompHeaders headers, Object payload) {
                    received.add(new String((byte[]) payload, StandardCharsets.UTF_8));
                }
            });
            // the simple broker sends no receipts: an echo of our own message shows the subscription stands
            String echo = null;
            for (int i = 0; i < 50 && echo == null; i++) {
                session.send(topic, "ping".getBytes(StandardCharsets.UTF_8));
                echo = received.poll(200, TimeUnit.MILLISECONDS);
            }
            assertThat(echo).isEqualTo("ping");

            assertThat(client.get().uri("/git/checkout/release").retrieve().toEntity(String.class)
                    .getStatusCode().value()).isEqualTo(200);
            JsonNode event = null;
            for (String message; event == null && (message = received.poll(20, TimeUnit.SECONDS)) != null; ) {
                if (message.contains("INDEX_UPDATED")) {
                    event = new ObjectMapper().readTree(message);
                }
            }
            assertThat(event).isNotNull();
            assertThat(event.get("changedPages").asInt()).isGreaterThanOrEqualTo(1);
            assertThat(level(client, "").get("pages").findValuesAsText("title")).containsExactly("Заказы", "Оплата");
            session.disconnect();
        }
    }

    private static JsonNode level(RestClient client, String levelPath) throws Exception {
        String body = client.post().uri("/documentation/tree/level").contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("levelPath", levelPath)).retrieve().body(String.class);
        return new ObjectMapper().readTree(body);
    }
}
