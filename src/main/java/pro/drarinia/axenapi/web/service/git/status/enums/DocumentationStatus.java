/*
 * Two documentation states, each with a Russian display text read through getDescription; the
 * status service returns their names.
 */
package pro.drarinia.axenapi.web.service.git.status.enums;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Статус документации
 *
 * <p>{@link DocumentationStatus#ACTUAL}</p>
 * <p>{@link DocumentationStatus#OUTDATED}</p>
 *
 */
@Getter
@RequiredArgsConstructor
public enum DocumentationStatus {

    ACTUAL("Актуально"),
    OUTDATED("Устарело");

    private final String description;
}
