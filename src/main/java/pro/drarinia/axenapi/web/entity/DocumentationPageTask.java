/*
 * A row of the page-to-task link table, held only through its composite key.
 */
package pro.drarinia.axenapi.web.entity;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A link between a documentation page and a task (table documentation_page_tasks).
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocumentationPageTask {
    private DocumentationPageTaskId id;

    /**
     * Both getters read through the key and return null, rather than failing, when no key is set.
     */
    public UUID getPageId() {
        return id == null ? null : id.getPageId();
    }

    public UUID getTaskId() {
        return id == null ? null : id.getTaskId();
    }
}
