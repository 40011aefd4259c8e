package pro.drarinia.axenapi.web.service.git.conflict;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.model.ConflictFileStatus;
import pro.drarinia.axenapi.web.model.ConflictOperation;
import pro.drarinia.axenapi.web.model.ConflictOperationType;
import pro.drarinia.axenapi.web.service.git.GitCommandService;

/**
 * In-memory реестр операций конфликта. Хранит каждую операцию, пока она не будет удалена.
 * Сохраняет и сами {@link ConflictOperation}, и множество
 * путей файлов, уже переведённых в {@code RESOLVED}.
 */
@Component
@RequiredArgsConstructor
public class GitConflictOperationRegistry {

    private final GitCommandService gitCommandService;

    private final Map<UUID, StoredOperation> byId = new ConcurrentHashMap<>();
    /**
     * Only one operation is active at a time. Register moves this id to the new operation, but the
     * earlier entry stays in byId until clear removes it.
     */
    private volatile UUID activeOperationId;

    /** Регистрация новой операции как активной. */
    public void register(ConflictOperation operation, Set<String> resolvedPaths) {
        UUID id = operation.getOperationId();
        // Set.copyOf rejects a null set or null paths. StoredOperation then copies the paths into
        // a concurrent set that markFileResolved can add to.
        byId.put(id, new StoredOperation(operation, Set.copyOf(resolvedPaths)));
        activeOperationId = id;
    }

    /** Поиск операции по id. */
    public Optional<ConflictOperation> find(UUID operationId) {
        StoredOperation stored = byId.get(operationId);
        return stored == null ? Optional.empty() : Optional.of(stored.operation());
    }

    /** Активная операция. Возвращает пусто если нет активного конфликта. */
    public Optional<ConflictOperation> findActive() {
        // The volatile field is read once, so the null check and the lookup see the same id.
        UUID id = activeOperationId;
        if (id == null) {
            return Optional.empty();
        }
        StoredOperation stored = byId.get(id);
        if (stored == null) {
            // Активная ссылка устарела — операцию уже убрали
            activeOperationId = null;
            return Optional.empty();
        }
        return Optional.of(stored.operation());
    }

    /** Проверяет, переведён ли уже файл в RESOLVED в рамках указанной операции. */
    public boolean isResolved(UUID operationId, String filePath) {
        StoredOperation stored = byId.get(operationId);
        return stored != null && stored.resolvedPaths().contains(filePath);
    }

    /** Помечает файл как разрешённый и пересчитывает счётчик {@code resolvedFiles}. */
    public void markFileResolved(UUID operationId, String filePath) {
        StoredOperation stored = byId.get(operationId);
        if (stored == null) {
            return;
        }
        // Paths outside the conflict list are still recorded, but they are not counted. Marking
        // the same path twice does not count it twice.
        stored.resolvedPaths().add(filePath);
        ConflictOperation op = stored.operation();
        // The count is rebuilt from the conflict list each time. Example: with conflicts a, b, c
        // and resolved {a, x}, resolvedFiles becomes 1.
        int resolved = (int) op.getConflicts().stream()
                .filter(f -> stored.resolvedPaths().contains(f.getPath()))
                .count();
        op.setResolvedFiles(resolved);
        // Обновляем статус файла в списке конфликтов операции
        op.getConflicts().stream()
                .filter(f -> filePath.equals(f.getPath()))
                .findFirst()
                .ifPresent(f -> f.setStatus(ConflictFileStatus.RESOLVED));
    }

    /**
     * Удаляет операцию из registry. Если операция имеет тип MERGE_STASH — также удаляет
     * stash с именем из sourceBranch. Если операция была активной — обнуляет
     * активную ссылку.
     */
    public void clear(UUID operationId) {
        // A null id throws from ConcurrentHashMap.remove before any state changes. An unknown id
        // only resets the active reference if it matches.
        StoredOperation stored = byId.remove(operationId);
        if (operationId.equals(activeOperationId)) {
            activeOperationId = null;
        }
        if (stored != null) {
            ConflictOperation operation = stored.operation();
            if (operation.getType() == ConflictOperationType.MERGE_STASH) {
                // For MERGE_STASH, sourceBranch holds the stash name, not a branch.
                dropStash(operation.getSourceBranch());
            }
        }
    }

    /** Очищает активную операцию, если она есть. */
    public void clearActive() {
        UUID id = activeOperationId;
        if (id != null) {
            clear(id);
        }
    }

    private void dropStash(String stashName) {
        // Failures are swallowed, so clear always finishes after the entry has been removed.
        try {
            gitCommandService.dropStash(stashName);
        } catch (Exception ignored) {
            // Ошибки удаления stash игнорируются
        }
    }

    private static final class StoredOperation {
        private final ConflictOperation operation;
        private final Set<String> resolvedPaths = ConcurrentHashMap.newKeySet();

        private StoredOperation(ConflictOperation operation, Set<String> initialResolved) {
            this.operation = operation;
            this.resolvedPaths.addAll(initialResolved);
        }

        ConflictOperation operation() {
            return operation;
        }

        Set<String> resolvedPaths() {
            return resolvedPaths;
        }
    }
}
