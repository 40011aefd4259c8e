/*
 * Four merge request states, each with a Russian display text read through getDescription; the
 * status service maps GitLab merge request states onto their names.
 */
package pro.drarinia.axenapi.web.service.git.status.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Статус merge-request
 *
 * <p>{@link MergeRequestStatus#PENDING_PUBLISH}</p>
 * <p>{@link MergeRequestStatus#REJECTED}</p>
 * <p>{@link MergeRequestStatus#PUBLISHED}</p>
 * <p>{@link MergeRequestStatus#CONFLICTED}</p>
 *
 */
@Getter
@RequiredArgsConstructor
public enum MergeRequestStatus {

    PENDING_PUBLISH("Ожидает публикации"),
    REJECTED("Отклонено"),
    PUBLISHED("Опубликовано"),
    CONFLICTED("Конфликт");

    private final String description;
}
