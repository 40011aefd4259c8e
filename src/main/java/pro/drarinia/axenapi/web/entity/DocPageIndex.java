/*
 * Maps one page uuid to its file path. updatedAt is an Instant, a point in time with no zone, and
 * fields left out of the builder are null.
 */
package pro.drarinia.axenapi.web.entity;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A page uuid and the file it lives in (table doc_page_index).
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DocPageIndex {
    private UUID pageUuid;

    private String filePath;

    private Instant updatedAt;
}
