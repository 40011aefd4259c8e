package pro.drarinia.axenapi.web.entity;

import java.sql.Blob;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Represents a DOCX specification associated with a graph.
 */
@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DocxSpecification {

    /**
     * Unique identifier of the specification.
     */
    private String id;

    /**
     * Name of the corresponding graph.
     */
    private String graphName;

    /**
     * The DOCX file content.
     */
    private Blob docxFile;

    /**
     * Timestamp indicating when the specification was created.
     */
    private Instant createdAt;
}
