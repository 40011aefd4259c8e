/*
 * Checks, in a JDBC test slice holding only the repository and its row mapper, that upsert keys a
 * link on the page and object pair, so a repeated pair replaces the type instead of adding a row,
 * and that deleteByPage then removes that row.
 */
package pro.drarinia.axenapi.web.repository;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.JdbcTest;
import org.springframework.context.annotation.Import;

import pro.drarinia.axenapi.web.mapper.DocPageGraphLinkRowMapper;

import static org.assertj.core.api.Assertions.assertThat;

@JdbcTest
@Import({DocPageGraphLinkRepository.class, DocPageGraphLinkRowMapper.class})
class DocPageGraphLinkRepositoryTest {

    @Autowired
    private DocPageGraphLinkRepository repository;

    @Test
    void upsertKeepsOneLinkPerPageAndObject() {
        UUID page = UUID.randomUUID();
        UUID object = UUID.randomUUID();
        repository.upsert(page, object, "SERVICE");
        // Same page and object with a new type, so the single stored row must now carry the later
        // type, TOPIC.
        repository.upsert(page, object, "TOPIC");

        assertThat(repository.findByPage(page)).singleElement().satisfies(link -> {
            assertThat(link.getObjectUuid()).isEqualTo(object);
            assertThat(link.getObjectType()).isEqualTo("TOPIC");
        });
        // deleteByPage returns the number of rows it removed, 1 here because the two upserts left
        // a single row.
        assertThat(repository.deleteByPage(page)).isEqualTo(1);
        assertThat(repository.findByPage(page)).isEmpty();
    }
}
