/*
 * Reads and writes rows of the gitrepo table through JdbcTemplate, turning each row into a GitRepo
 * with the injected GitRepositoryMapper and storing enum fields by their name(). Finders that
 * expect one row use queryForObject and turn an empty result into Optional.empty(). save chooses
 * between insert and update by first calling findById. Every select, insert and update lists the
 * same eleven columns, so a new column has to be added to all of them and to the mapper together.
 */
package pro.drarinia.axenapi.web.repository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import pro.drarinia.axenapi.web.entity.GitRepo;
import pro.drarinia.axenapi.web.entity.GitRepoType;
import pro.drarinia.axenapi.web.mapper.GitRepositoryMapper;

@Repository
@RequiredArgsConstructor
public class GitRepository {

    private final JdbcTemplate jdbcTemplate;
    private final GitRepositoryMapper gitRepositoryMapper;


    /**
     * Returns one matching row, or null when none match. The query has limit 1 and no order by, so
     * when several rows match, the database decides which one comes back. A null type throws
     * NullPointerException before any query runs, because type.name() is called on it.
     */
    public GitRepo findFirstByTypeAndEnabled(GitRepoType type, Boolean enabled) {
        List<GitRepo> list = jdbcTemplate.query(
                "select id, service, url, auth_type, token, login, password, status, type, enabled, local_path from gitrepo where type = ? and enabled = ? limit 1",
                gitRepositoryMapper, type.name(), enabled);
        return list.isEmpty() ? null : list.getFirst();
    }


    public List<GitRepo> findAll() {
        return jdbcTemplate.query(
                "select id, service, url, auth_type, token, login, password, status, type, enabled, local_path from gitrepo",
                gitRepositoryMapper);
    }

    /**
     * queryForObject throws EmptyResultDataAccessException when no row has this id, and that is
     * turned into Optional.empty().
     */
    public Optional<GitRepo> findById(String id) {
        try {
            GitRepo repo = jdbcTemplate.queryForObject(
                    "select id, service, url, auth_type, token, login, password, status, type, enabled, local_path from gitrepo where id = ?",
                    gitRepositoryMapper, id);
            return Optional.of(repo);
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }


    public void deleteById(String id) {
        jdbcTemplate.update("delete from gitrepo where id = ?", id);
    }

    /**
     * An entity whose id is set and already stored is updated in place. Otherwise a row is
     * inserted, keeping a caller-supplied id or generating a random UUID string. For example, a
     * GitRepo with a null id is inserted under a new UUID, and that id is set on the same object
     * before it is returned.
     */
    public GitRepo save(GitRepo gitRepo) {
        if (gitRepo.getId() != null && findById(gitRepo.getId()).isPresent()) {
            return update(gitRepo);
        } else {
            String newId = gitRepo.getId() != null ? gitRepo.getId() : UUID.randomUUID().toString();
            jdbcTemplate.update(
                    "insert into gitrepo(id, service, url, auth_type, token, login, password, status, type, enabled, local_path) values (?,?,?,?,?,?,?,?,?,?,?)",
                    newId,
                    gitRepo.getService(),
                    gitRepo.getUrl(),
                    gitRepo.getAuthType() == null ? null : gitRepo.getAuthType().name(),
                    gitRepo.getToken(),
                    gitRepo.getLogin(),
                    gitRepo.getPassword(),
                    gitRepo.getStatus(),
                    gitRepo.getType() == null ? null : gitRepo.getType().name(),
                    gitRepo.getEnabled(),
                    gitRepo.getLocalPath()
            );
            gitRepo.setId(newId);
            return gitRepo;
        }
    }

    public int updateEnabled(String id, boolean enabled) {
        return jdbcTemplate.update(
                "update gitrepo set enabled=? where id=?",
                enabled, id
        );
    }

    /**
     * Returns the number of rows changed. With a null type the where clause compares type to NULL,
     * which is never true in SQL, so nothing is updated and 0 is returned.
     */
    public int updateEnabledByType(GitRepoType type, boolean enabled) {
        return jdbcTemplate.update(
                "update gitrepo set enabled=? where type=?",
                enabled, type == null ? null : type.name()
        );
    }

    /**
     * A null path returns false without running a query. Boolean.TRUE.equals also turns a null
     * query result into false.
     */
    public boolean existsByLocalPath(String localPath) {
        if (localPath == null) return false;
        Boolean exists = jdbcTemplate.queryForObject(
                "select exists(select 1 from gitrepo where local_path = ?)",
                Boolean.class,
                localPath
        );
        return Boolean.TRUE.equals(exists);
    }

    public boolean existsByUrl(String url) {
        if (url == null) return false;
        Boolean exists = jdbcTemplate.queryForObject(
                "select exists(select 1 from gitrepo where url = ?)",
                Boolean.class,
                url
        );
        return Boolean.TRUE.equals(exists);
    }

    /**
     * Writes every column from the entity, so null fields overwrite stored values. An id that
     * matches no row changes nothing, and the object is still returned as given.
     */
    public GitRepo update(GitRepo gitRepo) {
        jdbcTemplate.update(
                "update gitrepo set service=?, url=?, auth_type=?, token=?, login=?, password=?, status=?, type=?, enabled=?, local_path=? where id=?",
                gitRepo.getService(),
                gitRepo.getUrl(),
                gitRepo.getAuthType() == null ? null : gitRepo.getAuthType().name(),
                gitRepo.getToken(),
                gitRepo.getLogin(),
                gitRepo.getPassword(),
                gitRepo.getStatus(),
                gitRepo.getType() == null ? null : gitRepo.getType().name(),
                gitRepo.getEnabled(),
                gitRepo.getLocalPath(),
                gitRepo.getId()
        );
        return gitRepo;
    }

    public void deleteAll() {
        jdbcTemplate.update("delete from gitrepo");
    }

    /**
     * type is bound as a plain string here rather than taken from an enum's name(). More than one
     * matching row makes queryForObject throw IncorrectResultSizeDataAccessException, which is not
     * caught.
     */
    public Optional<GitRepo> findByServiceAndType(String service, String type) {
        try {
            GitRepo repo = jdbcTemplate.queryForObject(
                    "SELECT id, service, url, auth_type, token, login, password, status, type, enabled, local_path " +
                            "FROM gitrepo " +
                            "WHERE service = ? AND type = ?",
                    gitRepositoryMapper,
                    service,
                    type
            );

            return Optional.of(repo);
        } catch (EmptyResultDataAccessException e) {
            return Optional.empty();
        }
    }
}
