package pro.drarinia.axenapi.web.entity;

import java.sql.Clob;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Represents a Markdown specification associated with a graph.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class MarkdownSpecification {

    /**
     * Unique identifier of the specification.
     */
    private String id;

    /**
     * Name of the corresponding graph.
     */
    private String graphName;

    /**
     * The Markdown text.
     */
    private Clob markdownFile;

    /**
     * Timestamp indicating when the specification was created.
     */
    private Instant createdAt;
}
