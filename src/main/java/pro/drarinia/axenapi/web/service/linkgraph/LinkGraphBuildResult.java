/*
 * Immutable value, filled through the Lombok builder and read through generated getters. A result
 * built without errors or warnings gets empty immutable lists rather than null.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Outcome of a full or incremental link-graph build.
 */
@Getter
@Builder
public class LinkGraphBuildResult {
    private final boolean success;
    private final long durationMs;
    private final int totalPages;
    private final int totalLinks;
    private final int totalAttachments;
    @Builder.Default
    private final List<String> errors = List.of();
    @Builder.Default
    private final List<String> warnings = List.of();
}
