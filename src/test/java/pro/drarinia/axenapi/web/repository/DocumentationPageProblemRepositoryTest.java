/*
 * Checks that record keeps one row per repository, page and problem type, overwriting its details
 * on a repeat, and that replace clears pages that are not in the list it is given. The ids are
 * random per run, so the test never depends on rows left by other tests.
 */
package pro.drarinia.axenapi.web.repository;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.JdbcTest;
import org.springframework.context.annotation.Import;

import pro.drarinia.axenapi.web.entity.PageProblemType;

import static org.assertj.core.api.Assertions.assertThat;

@JdbcTest
@Import(DocumentationPageProblemRepository.class)
class DocumentationPageProblemRepositoryTest {

    @Autowired
    private DocumentationPageProblemRepository repository;

    @Test
    void recordUpdatesTheSameProblemAndReplaceClearsPagesNoLongerAffected() {
        UUID fixed = UUID.randomUUID();
        UUID broken = UUID.randomUUID();
        repository.record("repo", fixed, PageProblemType.ENCODING_NOT_UTF8, "windows-1251");
        // Second record for the same page and type: the details become koi8-r and no second row
        // appears.
        repository.record("repo", fixed, PageProblemType.ENCODING_NOT_UTF8, "koi8-r");
        // Details may be null; the broken page still gets a row.
        repository.record("repo", broken, PageProblemType.ENCODING_NOT_UTF8, null);

        assertThat(repository.findByPage("repo", fixed)).singleElement().satisfies(entry -> {
            assertThat(entry.details()).isEqualTo("koi8-r");
            assertThat(entry.detectedAt()).isNotNull();
        });

        // Only broken is still affected, so replace must delete the ENCODING_NOT_UTF8 row of
        // fixed.
        repository.replace("repo", PageProblemType.ENCODING_NOT_UTF8, List.of(broken));
        // findTypesByPages returns a map keyed by page id with no entry for a page that has no
        // problems, so fixed is absent.
        assertThat(repository.findTypesByPages("repo", List.of(fixed, broken)))
                .containsOnlyKeys(broken);
    }
}
