/*
 * Clones a seeded documentation repository through TestDocs.start and tests the browse routes:
 * tree levels, lookup by page path, pages by id, title search with paging, and raw file reads. The
 * root _index.json nests the pages. A page's dir_name decides whether its file sits in a folder of
 * its own. One page is committed in Windows-1251 so the server reports an encoding problem, and
 * one test edits the clone so a page shows a git status. The post and get helpers use the static
 * client set in start; they assert the status and then parse the body as JSON.
 */
package pro.drarinia.axenapi.web.documentation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClient;

import pro.drarinia.axenapi.web.TestDocs;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Browsing a cloned documentation repository whose root _index.json holds the page tree.
 */
class DocumentationBrowseTest {

    static final String ROOT = "0b7e2f7c-5a1d-4c55-9d8e-6f0a10000000";
    static final String GUIDE = "0b7e2f7c-5a1d-4c55-9d8e-6f0a10000001";
    static final String INSTALL = "0b7e2f7c-5a1d-4c55-9d8e-6f0a10000002";
    static final String FAQ = "0b7e2f7c-5a1d-4c55-9d8e-6f0a10000003";
    static final String API = "0b7e2f7c-5a1d-4c55-9d8e-6f0a10000004";
    static final String LEGACY = "0b7e2f7c-5a1d-4c55-9d8e-6f0a10000005";

    /**
     * Root page with three children. guide has two children: install, which has its own folder,
     * and faq, which has no dir_name, so its file is guide/faq.md inside the parent's folder. The
     * order fields set the listing order within each level.
     */
    static final String INDEX = """
            {"id": "%s", "title": "Документация", "file_content": "README.md", "tags": [], "child_pages": [
              {"id": "%s", "title": "Руководство", "dir_name": "guide", "file_content": "guide.md", "order": 1,
               "has_children": true, "tags": [], "child_pages": [
                {"id": "%s", "title": "Установка", "dir_name": "install", "file_content": "install.md", "order": 1,
                 "has_children": false, "tags": [], "child_pages": []},
                {"id": "%s", "title": "Вопросы и ответы", "file_content": "faq.md", "order": 2,
                 "has_children": false, "tags": [], "child_pages": []}]},
              {"id": "%s", "title": "API заказов", "dir_name": "api", "file_content": "api.md", "order": 2,
               "has_children": false, "tags": [], "child_pages": []},
              {"id": "%s", "title": "Старая страница", "dir_name": "legacy", "file_content": "legacy.md", "order": 3,
               "has_children": false, "tags": [], "child_pages": []}],
             "tasks": {}}
            """.formatted(ROOT, GUIDE, INSTALL, FAQ, API, LEGACY);

    /**
     * Small SVG written under guide/files and compared exactly when read back.
     */
    static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"/>";

    @TempDir
    static Path dir;
    static ConfigurableApplicationContext app;
    static RestClient client;
    static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void start() throws Exception {
        // TestDocs.bareRepository commits these files and leaves a working copy at seed.
        // legacy/legacy.md is left out here and committed below as raw bytes.
        Path bare = TestDocs.bareRepository(dir, Map.of(
                "_index.json", INDEX,
                "README.md", "# Документация\n\nСправочник по сервису заказов.\n",
                "guide/guide.md", "# Руководство\n\nС чего начать.\n",
                "guide/faq.md", "# Вопросы и ответы\n",
                "guide/install/install.md", "# Установка\n\nСкачайте архив.\n",
                "guide/files/schema.svg", SVG,
                "api/api.md", "# API заказов\n"));
        // a page saved by an old editor in Windows-1251
        try (Git git = Git.open(dir.resolve("seed").toFile())) {
            // Writing bytes keeps the Windows-1251 encoding that the server must flag as
            // ENCODING_NOT_UTF8. The commit is pushed before TestDocs.start, so the clone includes
            // it.
            Path legacy = dir.resolve("seed/legacy/legacy.md");
            Files.createDirectories(legacy.getParent());
            Files.write(legacy, "# Старая страница\n".getBytes(Charset.forName("windows-1251")));
            git.add().addFilepattern(".").call();
            git.commit().setMessage("legacy page").setAuthor("test", "test@example.com").call();
            git.push().call();
        }
        // The application works on a clone under dir/clone, which the first test edits directly.
        app = TestDocs.start(dir, bare);
        client = TestDocs.client(app);
    }

    @AfterAll
    static void stop() {
        app.close();
    }

    /**
     * Posts a JSON body and asserts the status, using the response body as the failure
     * description. It returns the body parsed, so error responses must be JSON too.
     */
    static JsonNode post(String uri, String body, int status) throws Exception {
        ResponseEntity<String> response = client.post().uri(uri).contentType(MediaType.APPLICATION_JSON)
                .body(body).retrieve().toEntity(String.class);
        assertThat(response.getStatusCode().value()).as(response.getBody()).isEqualTo(status);
        return JSON.readTree(response.getBody());
    }

    /**
     * variables fill the {q} placeholders and RestClient encodes them, so Cyrillic letters and
     * spaces reach the server intact.
     */
    static JsonNode get(String uri, int status, Object... variables) throws Exception {
        ResponseEntity<String> response = client.get().uri(uri, variables).retrieve().toEntity(String.class);
        assertThat(response.getStatusCode().value()).as(response.getBody()).isEqualTo(status);
        return JSON.readTree(response.getBody());
    }

    /**
     * findValuesAsText collects title fields at any depth, in document order.
     */
    static List<String> titles(JsonNode pages) {
        return pages.findValuesAsText("title");
    }

    @Test
    void browsesTheTreeWithGitStatusAndPageProblems() throws Exception {
        // The install page is edited in the clone without a commit, so the guide level lists it as
        // MODIFIED. faq is unchanged and has no gitStatus.
        Files.writeString(dir.resolve("clone/guide/install/install.md"), "# Установка\n\nСкачайте архив 2.0.\n");

        JsonNode root = post("/documentation/tree/level", "{\"levelPath\": \"\"}", 200);
        // An empty levelPath means the root, which is echoed back as ".".
        assertThat(root.get("levelPath").asText()).isEqualTo(".");
        assertThat(titles(root.get("pages"))).containsExactly("Руководство", "API заказов", "Старая страница");
        JsonNode legacy = root.get("pages").get(2);
        assertThat(legacy.get("id").asText()).isEqualTo(LEGACY);
        // The legacy page carries exactly one problem. The guide page has none and reports that it
        // has children.
        assertThat(legacy.get("problems")).hasSize(1).first().extracting(JsonNode::asText).isEqualTo("ENCODING_NOT_UTF8");
        assertThat(root.get("pages").get(0).get("problems")).isEmpty();
        assertThat(root.get("pages").get(0).get("has_children").asBoolean()).isTrue();

        JsonNode guide = post("/documentation/tree/level", "{\"levelPath\": \"guide\"}", 200);
        assertThat(guide.get("parentPageUUID").asText()).isEqualTo(GUIDE);
        assertThat(titles(guide.get("pages"))).containsExactly("Установка", "Вопросы и ответы");
        assertThat(guide.get("pages").get(0).get("pagePath").asText()).isEqualTo("/guide/install/install.md");
        assertThat(guide.get("pages").get(0).get("gitStatus").asText()).isEqualTo("MODIFIED");
        assertThat(guide.get("pages").get(1).path("gitStatus").asText(null)).isNull();

        // by-path returns every level from the root down to the page's folder: ".", "guide" and
        // "guide/install". levels[1] is the guide level.
        JsonNode byPath = post("/documentation/tree/by-path", "{\"pagePath\": \"/guide/install/install.md\"}", 200);
        assertThat(byPath.get("levels").findValuesAsText("levelPath")).containsExactly(".", "guide", "guide/install");
        assertThat(titles(byPath.get("levels").get(1).get("pages"))).containsExactly("Установка", "Вопросы и ответы");

        // An unknown level gives 404, and a path that climbs above the root with .. gives 400. A
        // pagePath naming a folder instead of a file gives 400, while an unknown file gives 404.
        post("/documentation/tree/level", "{\"levelPath\": \"nowhere\"}", 404);
        post("/documentation/tree/level", "{\"levelPath\": \"guide/../..\"}", 400);
        post("/documentation/tree/by-path", "{\"pagePath\": \"guide/nowhere/nowhere.md\"}", 404);
        post("/documentation/tree/by-path", "{\"pagePath\": \"guide/install\"}", 400);
    }

    @Test
    void opensAPageById() throws Exception {
        JsonNode page = get("/documentation/page/" + INSTALL, 200);
        assertThat(page.get("title").asText()).isEqualTo("Установка");
        assertThat(page.get("filePath").asText()).isEqualTo("guide/install/install.md");
        // faq has no dir_name, so it is resolved inside guide's folder.
        JsonNode faq = get("/documentation/page/" + FAQ, 200);
        assertThat(faq.get("filePath").asText()).isEqualTo("guide/faq.md");
        assertThat(get("/documentation/page/" + LEGACY, 200).get("problems").get(0).asText())
                .isEqualTo("ENCODING_NOT_UTF8");

        // A random UUID is not in the index. The 404 body still carries status ERROR, the uuid and
        // a message that does not start with "axenapi.".
        String unknown = UUID.randomUUID().toString();
        JsonNode missing = get("/documentation/page/" + unknown, 404);
        assertThat(missing.get("status").asText()).isEqualTo("ERROR");
        assertThat(missing.get("uuid").asText()).isEqualTo(unknown);
        assertThat(missing.get("message").asText()).isNotBlank().doesNotStartWith("axenapi.");
    }

    @Test
    void searchesPageTitlesPageByPage() throws Exception {
        // Matching ignores case: "СТ" and "ст" both hit the same three titles. With size 2, page 0
        // holds Руководство and Старая страница, and page 1 holds Установка, so totalPages is 2.
        JsonNode first = get("/documentation/search?query={q}&page=0&size=2", 200, "СТ");
        assertThat(titles(first.get("content"))).containsExactly("Руководство", "Старая страница");
        assertThat(first.get("totalElements").asLong()).isEqualTo(3);
        assertThat(first.get("totalPages").asInt()).isEqualTo(2);
        assertThat(first.get("first").asBoolean()).isTrue();
        assertThat(first.get("last").asBoolean()).isFalse();

        JsonNode second = get("/documentation/search?query={q}&page=1&size=2", 200, "ст");
        assertThat(titles(second.get("content"))).containsExactly("Установка");
        assertThat(second.get("content").get(0).get("pagePath").asText()).isEqualTo("/guide/install/install.md");
        assertThat(second.get("last").asBoolean()).isTrue();

        // A blank query and a 101-character query both give 400, yet the body is still a page with
        // no content.
        assertThat(get("/documentation/search?query={q}", 400, "  ").get("totalElements").asLong()).isZero();
        assertThat(get("/documentation/search?query={q}", 400, "а".repeat(101)).get("content")).isEmpty();
    }

    @Test
    void readsPageFilesAndAttachments() {
        // A leading slash in filePath is accepted, and the bytes come back unchanged as UTF-8
        // text.
        ResponseEntity<byte[]> page = client.get().uri("/documentation/pages/file?filePath=/guide/guide.md")
                .retrieve().toEntity(byte[].class);
        assertThat(page.getStatusCode().value()).isEqualTo(200);
        assertThat(new String(page.getBody(), StandardCharsets.UTF_8)).startsWith("# Руководство");

        // The attachment is served with content type image/svg+xml and its exact bytes.
        ResponseEntity<byte[]> svg = client.get().uri("/documentation/pages/file?filePath=guide/files/schema.svg")
                .retrieve().toEntity(byte[].class);
        assertThat(svg.getStatusCode().value()).isEqualTo(200);
        assertThat(svg.getHeaders().getContentType()).hasToString("image/svg+xml");
        assertThat(new String(svg.getBody(), StandardCharsets.UTF_8)).isEqualTo(SVG);

        assertThat(client.get().uri("/documentation/pages/file?filePath=guide/files/missing.png")
                .retrieve().toEntity(byte[].class).getStatusCode().value()).isEqualTo(404);
    }
}
