/*
 * Holds one row linking a page uuid to an object uuid and its type. objectType is free text, and
 * fields left unset by the builder stay null.
 */
package pro.drarinia.axenapi.web.entity;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A link from a documentation page to an event-graph object (table doc_page_graph_link).
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocPageGraphLink {
    private UUID pageUuid;

    private UUID objectUuid;

    private String objectType;
}
