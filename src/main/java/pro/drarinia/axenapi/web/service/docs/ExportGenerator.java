/*
 * Contract for producing a string export for a task id, from an event graph with service ids or
 * from documentation section names.
 */
package pro.drarinia.axenapi.web.service.docs;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import pro.drarinia.axenapi.web.graph.EventGraphFacade;

public interface ExportGenerator {
    /**
     * Delegates to the three-argument form with an immutable empty id collection.
     */
    default String generate(@NotNull String taskId, @NotNull EventGraphFacade eventGraph) {
        return generate(taskId, eventGraph, Collections.emptyList());
    }

    String generate(@NotNull String taskId, @NotNull EventGraphFacade eventGraph, @NotNull Collection<UUID> serviceIds);
    String generateSections(@NotNull String taskId, @NotNull Collection<String> sections);
}
