/*
 * Checks that GitRepository.save inserts a repository that has no id and updates one that has, and
 * that findFirstByTypeAndEnabled matches on both type and enabled flag. The test builds a disabled
 * documentation repository, enables it through a second save, and then finds it again.
 */
package pro.drarinia.axenapi.web.repository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.jdbc.JdbcTest;
import org.springframework.context.annotation.Import;

import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.GitRepoAuthType;
import pro.drarinia.axenapi.web.entity.GitRepoType;
import pro.drarinia.axenapi.web.mapper.GitRepositoryMapper;

import static org.assertj.core.api.Assertions.assertThat;

@JdbcTest
@Import({GitRepository.class, GitRepositoryMapper.class})
class GitRepositoryTest {

    @Autowired
    private GitRepository repository;

    @Test
    void saveInsertsThenUpdatesAndFindsTheEnabledDocumentationRepository() {
        // On an empty table the finder returns null rather than an empty Optional, while findById
        // returns an empty Optional.
        assertThat(repository.findFirstByTypeAndEnabled(GitRepoType.DOCUMENTATION, true)).isNull();
        assertThat(repository.findById("3f1c2a4e-0000-4000-8000-000000000001")).isEmpty();

        // The first save has no id, so it inserts; the returned object carries the new id that
        // later assertions compare against.
        GitRepo repo = repository.save(GitRepo.builder().service("docs").url("file:///srv/git/docs.git")
                .authType(GitRepoAuthType.LOGIN).type(GitRepoType.DOCUMENTATION).enabled(false).build());
        repo.setEnabled(true);
        repo.setStatus("OK");
        // Saving the same object again updates its row: findAll still holds exactly one entry.
        repository.save(repo);

        assertThat(repository.findAll()).hasSize(1);
        GitRepo found = repository.findFirstByTypeAndEnabled(GitRepoType.DOCUMENTATION, true);
        assertThat(found.getId()).isEqualTo(repo.getId());
        assertThat(found.getAuthType()).isEqualTo(GitRepoAuthType.LOGIN);
        assertThat(found.getStatus()).isEqualTo("OK");
        // The type filter applies: an enabled repository of type DOCUMENTATION is not found as
        // CODE.
        assertThat(repository.findFirstByTypeAndEnabled(GitRepoType.CODE, true)).isNull();
    }
}
