package pro.drarinia.axenapi.web.git;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ConfigurableApplicationContext;

import pro.drarinia.axenapi.web.TestDocs;

import static org.assertj.core.api.Assertions.assertThat;

class CloneAtStartTest {

    @TempDir
    Path dir;

    @Test
    void clonesTheRegisteredRepositoryAtStart() throws Exception {
        Path bare = TestDocs.bareRepository(dir, Map.of("guide/guide.md", "# Guide\n"));
        try (ConfigurableApplicationContext app = TestDocs.start(dir, bare)) {
            assertThat(dir.resolve("clone/guide/guide.md")).exists();
            String list = TestDocs.client(app).get().uri("/git").retrieve().body(String.class);
            assertThat(list).contains(TestDocs.REPOSITORY_ID).contains("\"enabled\":true");
        }
    }
}
