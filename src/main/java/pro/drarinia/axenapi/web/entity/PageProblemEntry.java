package pro.drarinia.axenapi.web.entity;

import java.time.Instant;
import java.util.UUID;

/**
 * Record представляющий проблему на странице документации
 */
public record PageProblemEntry(
    UUID pageId,
    PageProblemType type,
    String details,
    Instant detectedAt
) {}
