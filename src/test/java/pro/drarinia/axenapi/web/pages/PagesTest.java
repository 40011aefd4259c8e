/*
 * Builds a bare repository of markdown pages in nested folders, starts the application, registers
 * that repository over REST and clones it into docs under the working directory, then drives the
 * page endpoints. Results are checked three ways: the HTTP response, the file contents read
 * through read, and the git index of the clone read through status. All tests share one context
 * and one clone, and each test works on its own pages (api, old, guide/setup, lone, trash, keep,
 * media, linked, Draft), so they do not depend on each other's order. The clone lies outside the
 * temporary folder and is deleted after the class.
 */
package pro.drarinia.axenapi.web.pages;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.util.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClient;

import pro.drarinia.axenapi.web.TestDocs;
import pro.drarinia.axenapi.web.service.linkgraph.DocumentationEditLock;

import static java.util.Map.entry;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * Page editing on a documentation repository registered and cloned after the start: create, rename,
 * move, delete, attachments and links to the event graph.
 */
class PagesTest {

    /**
     * Holds only the bare repository; the clone goes to docs in the working directory.
     */
    @TempDir
    static Path dir;
    /**
     * Absolute path of the clone as returned by /cloneDocumentation; every file check resolves
     * against it.
     */
    static Path clone;
    static ConfigurableApplicationContext app;
    static RestClient client;

    @BeforeAll
    static void start() throws Exception {
        // A section is a folder holding a markdown file of the same name, while notes.md, old.md,
        // memo.md and links.md are file pages at the root. links.md already points at
        // Draft/Draft.md, which exists only once the last test creates it, so that test can check
        // that such a link follows the page when it is renamed and moved.
        Path bare = TestDocs.bareRepository(dir, Map.ofEntries(
                entry("notes.md", "# Notes\n\n[API](api/api.md)\n"),
                entry("api/api.md", "# API\n"),
                entry("old.md", "# Old\n"),
                entry("memo.md", "# Memo\n"),
                entry("guide/guide.md", "# Guide\n\n[Setup](setup/setup.md)\n"),
                entry("guide/setup/setup.md", "# Setup\n\n[Guide](../guide.md)\n"),
                entry("ref/ref.md", "# Ref\n"),
                entry("trash/trash.md", "# Trash\n"),
                entry("trash/bin/bin.md", "# Bin\n"),
                entry("lone/lone.md", "# Lone\n"),
                entry("lone/leaf/leaf.md", "# Leaf\n"),
                entry("keep/keep.md", "# Keep\n"),
                entry("keep/keep.v2.md", "# Keep, second draft\n"),
                entry("media/media.md", "# Media\n"),
                entry("linked/linked.md", "# Linked\n"),
                entry("links.md", "# Links\n\n[Draft](Draft/Draft.md)\n")));
        // The bare repository is not handed to TestDocs.start; it is registered below over REST
        // instead.
        app = TestDocs.start(dir, null);
        client = TestDocs.client(app);
        // registered without localPath and cloned after the start, as the README does it
        assertThat(post("/git", Map.of("service", "docs", "url", bare.toUri().toString(), "type", "DOCUMENTATION",
                "authType", "LOGIN", "login", "local", "password", "local", "status", "OK", "enabled", true))
                .getStatusCode().value()).isEqualTo(200);
        // The clone endpoint returns the clone path as plain text; the next lines tie it to docs
        // under the working directory and to the localPath now stored with the repository.
        clone = Path.of(client.post().uri("/cloneDocumentation").retrieve().body(String.class));
        assertThat(clone).isEqualTo(Path.of("docs").toAbsolutePath());
        assertThat(client.get().uri("/git").retrieve().body(String.class)).contains("\"localPath\":\"" + clone + "\"");
        // The link graph is built in the background after the clone; edits wait for it.
        DocumentationEditLock lock = app.getBean(DocumentationEditLock.class);
        // Awaitility polls the lock for up to 20 seconds; without this the first edit could run
        // while the background build still holds the clone.
        await().atMost(Duration.ofSeconds(20)).until(() -> !lock.isLocked(clone));
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
        // The clone is outside @TempDir, so it is removed here; SKIP_MISSING keeps this from
        // failing when no clone was made.
        FileUtils.delete(Path.of("docs").toFile(), FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
    }

    @Test
    void createsPagesOfEachKindAtTheRootInASectionAndUnderAFilePage() throws Exception {
        // Each row is target directory, page name, kind, expected path and expected start of
        // content. A dot targets the root, a section folder nests the page inside it, and a file
        // page such as memo.md is first turned into a section; every kind gets a folder named
        // after the page holding a file with the kind's extension.
        for (String[] page : new String[][] {
                {".", "RootDoc", "MARKDOWN", "RootDoc/RootDoc.md", "# RootDoc"},
                {".", "RootApi", "OPENAPI", "RootApi/RootApi.yaml", "title: RootApi"},
                {"guide", "SecUml", "PLANTUML", "guide/SecUml/SecUml.puml", "@startuml"},
                {"memo.md", "Child", "MARKDOWN", "memo/Child/Child.md", "# Child"}}) {
            ResponseEntity<String> created = post("/documentation/pages",
                    Map.of("targetDirectory", page[0], "pageName", page[1], "kind", page[2]));
            assertThat(created.getStatusCode().value()).as(page[1]).isEqualTo(201);
            // The Location header has no leading slash, while pagePath in the body starts with
            // one.
            assertThat(created.getHeaders().getLocation()).hasToString(page[3]);
            assertThat(created.getBody()).contains("\"title\":\"" + page[1] + "\"", "\"pagePath\":\"/" + page[3] + "\"");
            assertThat(read(page[3])).contains(page[4]);
        }
        // The file page became a section that holds its own file and the new page.
        assertThat(clone.resolve("memo.md")).doesNotExist();
        assertThat(read("memo/memo.md")).isEqualTo("# Memo\n");
        // _index.json records the new section memo together with its child page.
        assertThat(read("_index.json")).contains("\"dir_name\":\"memo\"", "\"title\":\"Child\"");

        // Creating SecUml in guide a second time meets the page made by the loop, giving 409 with
        // code 1087 and the message key.
        ResponseEntity<String> taken = post("/documentation/pages",
                Map.of("targetDirectory", "guide", "pageName", "SecUml", "kind", "PLANTUML"));
        assertThat(taken.getStatusCode().value()).isEqualTo(409);
        assertThat(taken.getBody()).contains("\"code\":1087", "axenapi.resp.page.conflict");
    }

    @Test
    void renamesASectionPageAndAFilePageWithTheirLinksAndStagesThem() throws Exception {
        // Renaming api/api.md renames both folder and file, rewrites the heading and fixes the
        // link in notes.md; Content-Location names the new folder.
        ResponseEntity<String> section = post("/documentation/pages/rename",
                Map.of("page", Map.of("relativePath", "api/api.md"), "newName", "Interface"));
        assertThat(section.getStatusCode().value()).isEqualTo(200);
        assertThat(section.getHeaders().getFirst("Content-Location")).isEqualTo("Interface");
        assertThat(clone.resolve("api")).doesNotExist();
        assertThat(read("Interface/Interface.md")).isEqualTo("# Interface\n");
        assertThat(read("notes.md")).contains("[API](Interface/Interface.md)");

        // A file page at the root becomes the section Fresh/Fresh.md when it is renamed.
        ResponseEntity<String> file = post("/documentation/pages/rename",
                Map.of("page", Map.of("relativePath", "old.md"), "newName", "Fresh"));
        assertThat(file.getStatusCode().value()).isEqualTo(200);
        assertThat(clone.resolve("old.md")).doesNotExist();
        assertThat(read("Fresh/Fresh.md")).isEqualTo("# Fresh\n");
        assertThat(read("_index.json")).contains("\"title\":\"Interface\"", "\"dir_name\":\"Interface\"",
                "\"title\":\"Fresh\"", "\"dir_name\":\"Fresh\"").doesNotContain("\"title\":\"API\"");

        // Renames are staged in git: new files as added, old ones as removed, and the page whose
        // links were rewritten as changed.
        Status status = status();
        assertThat(status.getAdded()).contains("Interface/Interface.md", "Fresh/Fresh.md");
        assertThat(status.getRemoved()).contains("api/api.md", "old.md");
        assertThat(status.getChanged()).contains("notes.md");
    }

    @Test
    void movesAPageToAnotherSectionRewritingTheLinksInItAndToIt() throws Exception {
        // Moving guide/setup into ref rewrites relative links both ways: setup's link to guide
        // gains one more level, and guide's link to setup now goes through ../ref.
        ResponseEntity<String> moved = post("/documentation/pages/move",
                Map.of("page", Map.of("relativePath", "guide/setup/setup.md"), "destinationDirectory", "ref"));
        assertThat(moved.getStatusCode().value()).as(moved.getBody()).isEqualTo(200);
        assertThat(moved.getHeaders().getFirst("Content-Location")).isEqualTo("ref/setup");
        assertThat(read("ref/setup/setup.md")).contains("[Guide](../../guide/guide.md)");
        assertThat(read("guide/guide.md")).contains("[Setup](../ref/setup/setup.md)");

        Status status = status();
        assertThat(status.getAdded()).contains("ref/setup/setup.md");
        assertThat(status.getRemoved()).contains("guide/setup/setup.md");
        assertThat(status.getChanged()).contains("guide/guide.md");
    }

    @Test
    void deletesAPageAndASection() throws Exception {
        // Deleting leaf, the only child of lone, reports in both the header and the body that lone
        // has no children left.
        ResponseEntity<String> page = delete("/documentation/pages", Map.of("relativePath", "lone/leaf/leaf.md"));
        assertThat(page.getStatusCode().value()).isEqualTo(200);
        assertThat(page.getHeaders().getFirst("X-Parent-Has-Children")).isEqualTo("false");
        assertThat(page.getBody()).contains("\"parentHasChildren\":false");
        assertThat(clone.resolve("lone/leaf")).doesNotExist();

        // Deleting the section trash removes its folder together with the nested bin page; the
        // root still has other children, so the header is true.
        ResponseEntity<String> section = delete("/documentation/pages", Map.of("relativePath", "trash"));
        assertThat(section.getStatusCode().value()).isEqualTo(200);
        assertThat(section.getHeaders().getFirst("X-Parent-Has-Children")).isEqualTo("true");
        assertThat(clone.resolve("trash")).doesNotExist();
        assertThat(read("_index.json")).doesNotContain("\"title\":\"Trash\"", "\"title\":\"Leaf\"");
        assertThat(status().getRemoved()).contains("lone/leaf/leaf.md", "trash/trash.md", "trash/bin/bin.md");

        // A second delete of the same section gives 404.
        assertThat(delete("/documentation/pages", Map.of("relativePath", "trash")).getStatusCode().value()).isEqualTo(404);

        // a file whose name only starts with its folder's name is deleted alone
        assertThat(delete("/documentation/pages", Map.of("relativePath", "keep/keep.v2.md")).getStatusCode().value()).isEqualTo(200);
        // Only keep.v2.md is removed; the folder and keep.md stay.
        assertThat(clone.resolve("keep/keep.v2.md")).doesNotExist();
        assertThat(read("keep/keep.md")).isEqualTo("# Keep\n");
    }

    @Test
    void attachesAFileToAPageAndDeletesIt() throws Exception {
        // Multipart body with the target folder and a file part; the anonymous resource overrides
        // getFilename because a ByteArrayResource has no name of its own, and the name gives the
        // part a filename.
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("targetFileDirectory", "/media");
        parts.add("file", new ByteArrayResource("scheme".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "scheme.txt";
            }
        });
        ResponseEntity<String> added = client.post().uri("/documentation/pages/file")
                .contentType(MediaType.MULTIPART_FORM_DATA).body(parts).retrieve().toEntity(String.class);
        assertThat(added.getStatusCode().value()).isEqualTo(201);
        // The file is stored in a files folder inside the page folder, and the returned path drops
        // the leading slash of targetFileDirectory.
        assertThat(added.getBody()).contains("\"relativeFilePath\":\"media/files/scheme.txt\"");
        assertThat(read("media/files/scheme.txt")).isEqualTo("scheme");
        assertThat(status().getAdded()).contains("media/files/scheme.txt");

        ResponseEntity<String> deleted = delete("/documentation/pages/file",
                Map.of("relativeFilePath", "media/files/scheme.txt"));
        assertThat(deleted.getStatusCode().value()).isEqualTo(200);
        assertThat(clone.resolve("media/files/scheme.txt")).doesNotExist();
        // After deletion the file is no longer staged as added, not only gone from disk.
        assertThat(status().getAdded()).doesNotContain("media/files/scheme.txt");
    }

    @Test
    void linksAPageToAnEventGraphObjectAndValidatesTheLinks() throws Exception {
        // A graph with one service node and no events or links travels with the request, and the
        // page is linked to that node's id.
        String service = "11111111-1111-1111-1111-111111111111";
        String graph = "{\"nodes\":[{\"id\":\"" + service + "\",\"name\":\"orders\",\"type\":\"SERVICE\"}],"
                + "\"events\":[],\"links\":[]}";
        ResponseEntity<String> linked = client.post().uri("/documentation/pages/link").contentType(MediaType.APPLICATION_JSON)
                .body("{\"eventGraph\":" + graph + ",\"pagePath\":\"/linked/linked.md\",\"objectId\":\"" + service
                        + "\",\"objectType\":\"SERVICE\"}")
                .retrieve().toEntity(String.class);
        assertThat(linked.getStatusCode().value()).as(linked.getBody()).isEqualTo(200);
        // The page id is generated into _index.json, so it is looked up by folder name.
        String pageId = idOf("linked");
        assertThat(linked.getBody()).contains("\"documentationFileLinks\":[\"linked/linked.md\"]",
                "\"relatedPages\":[\"" + pageId + "\"]");
        // The link is stored under the page id in _page_links.json, the graph copy in _eventgraph
        // records the page path, and both files are staged.
        assertThat(read("_page_links.json")).contains("\"" + pageId + "\" : [ \"" + service + "\" ]");
        assertThat(read("_eventgraph/eventgraph.json")).contains("linked/linked.md");
        assertThat(status().getAdded()).contains("_page_links.json", "_eventgraph/eventgraph.json");
        // The root level of the tree lists the linked object on the page entry.
        assertThat(post("/documentation/tree/level", Map.of("levelPath", ".")).getBody())
                .contains("\"linked_objects\":[{\"type\":\"SERVICE\",\"id\":\"" + service + "\"}]");

        // Validation counts the stored links against the graph; the one link made above is intact.
        ResponseEntity<String> valid = client.post().uri("/documentation/pages/links/validate").retrieve().toEntity(String.class);
        assertThat(valid.getStatusCode().value()).isEqualTo(200);
        assertThat(valid.getBody()).contains("\"totalLinks\":1", "\"brokenLinks\":0", "\"issues\":[]");

        // An objectId that is not among the graph's nodes, sent without objectType, is rejected
        // with 400.
        ResponseEntity<String> unknown = client.post().uri("/documentation/pages/link").contentType(MediaType.APPLICATION_JSON)
                .body("{\"eventGraph\":" + graph + ",\"pagePath\":\"/linked/linked.md\",\"objectId\":\""
                        + "22222222-2222-2222-2222-222222222222\"}")
                .retrieve().toEntity(String.class);
        assertThat(unknown.getStatusCode().value()).isEqualTo(400);
        // A body with only pagePath is rejected with error code 1082.
        assertThat(post("/documentation/pages/link", Map.of("pagePath", "/linked/linked.md")).getBody())
                .contains("\"code\":1082");
    }

    @Test
    void aCreatedPageCanBeRenamedAndThenMoved() throws Exception {
        // Draft is created, given a link to ref/ref.md and staged through /addDocumentation before
        // it is renamed and then moved.
        assertThat(post("/documentation/pages", Map.of("targetDirectory", ".", "pageName", "Draft", "kind", "MARKDOWN"))
                .getStatusCode().value()).isEqualTo(201);
        Files.writeString(clone.resolve("Draft/Draft.md"), "# Draft\n\n[Ref](../ref/ref.md)\n");
        assertThat(client.post().uri("/addDocumentation?docPath=Draft/Draft.md").retrieve().toEntity(String.class).getStatusCode().value()).isEqualTo(200);

        ResponseEntity<String> renamed = post("/documentation/pages/rename",
                Map.of("page", Map.of("relativePath", "Draft/Draft.md"), "newName", "Final"));
        assertThat(renamed.getStatusCode().value()).as(renamed.getBody()).isEqualTo(200);
        ResponseEntity<String> moved = post("/documentation/pages/move",
                Map.of("page", Map.of("relativePath", "Final/Final.md"), "destinationDirectory", "ref"));
        assertThat(moved.getStatusCode().value()).as(moved.getBody()).isEqualTo(200);
        // After the rename and the move the heading reads Final and the link to ref.md is
        // rewritten relative to the new folder; links.md, which pointed at Draft before the page
        // existed, now points at its final place.
        assertThat(read("ref/Final/Final.md")).isEqualTo("# Final\n\n[Ref](../ref.md)\n");
        assertThat(read("links.md")).contains("[Draft](ref/Final/Final.md)");
    }

    /**
     * Posts body as JSON and returns status, headers and text body for the assertions.
     */
    private static ResponseEntity<String> post(String uri, Object body) {
        return client.post().uri(uri).contentType(MediaType.APPLICATION_JSON).body(body).retrieve().toEntity(String.class);
    }

    /**
     * DELETE with a JSON body; RestClient's delete() offers no body, so the request is built
     * through method(HttpMethod.DELETE).
     */
    private static ResponseEntity<String> delete(String uri, Object body) {
        return client.method(HttpMethod.DELETE).uri(uri).contentType(MediaType.APPLICATION_JSON).body(body)
                .retrieve().toEntity(String.class);
    }

    /**
     * Reads a file of the clone as UTF-8; path is relative to the clone root.
     */
    private static String read(String path) throws Exception {
        return Files.readString(clone.resolve(path), StandardCharsets.UTF_8);
    }

    /**
     * Opens the clone with JGit for each call and closes it again, so the returned Status is a
     * snapshot of the index and work tree at that moment.
     */
    private static Status status() throws Exception {
        try (Git git = Git.open(clone.toFile())) {
            return git.status().call();
        }
    }

    /**
     * Finds the id of a page in _index.json by its dir_name, looking only at the root's direct
     * child_pages; returns null when none matches.
     */
    private static String idOf(String dirName) throws Exception {
        for (JsonNode page : new ObjectMapper().readTree(read("_index.json")).path("child_pages")) {
            if (dirName.equals(page.path("dir_name").asText())) {
                return page.path("id").asText();
            }
        }
        return null;
    }
}
