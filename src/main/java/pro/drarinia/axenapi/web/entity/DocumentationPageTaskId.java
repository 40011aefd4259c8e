/*
 * A composite key whose Lombok equality covers both UUIDs, so two keys match only when both the
 * page ids and the task ids are equal, nulls included.
 */
package pro.drarinia.axenapi.web.entity;

import java.io.Serializable;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Key of a page-to-task link: the page id and the task id.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class DocumentationPageTaskId implements Serializable {
    private UUID pageId;

    private UUID taskId;
}
