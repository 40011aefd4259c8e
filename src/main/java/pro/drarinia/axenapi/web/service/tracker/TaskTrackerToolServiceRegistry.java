package pro.drarinia.axenapi.web.service.tracker;

import jakarta.annotation.PostConstruct;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskLinkBuilder;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskTitleBuilder;

/**
 * Registry for task tracker clients and builders.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class TaskTrackerToolServiceRegistry {

    private final List<TaskTrackerClient> clients;
    private final List<TaskLinkBuilder> linkBuilders;
    private final List<TaskTitleBuilder> titleBuilders;
    private final Map<TrackerType, TaskTrackerClient> clientRegistry = new EnumMap<>(TrackerType.class);
    private final Map<TrackerType, TaskLinkBuilder> linkBuilderRegistry = new EnumMap<>(TrackerType.class);
    private final Map<TrackerType, TaskTitleBuilder> titleBuilderRegistry = new EnumMap<>(TrackerType.class);

    /**
     * Initializes the registry by mapping all clients and builders to their respective tracker types.
     */
    @PostConstruct
    public void init() {
        // Register clients
        for (TaskTrackerClient client : clients) {
            // Null entries and null types are skipped so that EnumMap.put, which rejects null
            // keys, cannot abort startup.
            if (client != null) {
                TrackerType type = client.getSupportedType();
                if (type != null) {
                    // A later client with the same type overwrites an earlier one without a
                    // warning, so at most one client per type is kept.
                    clientRegistry.put(type, client);
                } else {
                    log.warn("Skipping client with null tracker type: {}", client.getClass().getName());
                }
            }
        }

        // Register link builders
        for (TaskLinkBuilder builder : linkBuilders) {
            if (builder != null) {
                TrackerType type = builder.getSupportedType();
                if (type != null) {
                    linkBuilderRegistry.put(type, builder);
                } else {
                    log.warn("Skipping link builder with null tracker type: {}", builder.getClass().getName());
                }
            }
        }

        // Register title builders
        for (TaskTitleBuilder builder : titleBuilders) {
            if (builder != null) {
                TrackerType type = builder.getSupportedType();
                if (type != null) {
                    titleBuilderRegistry.put(type, builder);
                } else {
                    log.warn("Skipping title builder with null tracker type: {}", builder.getClass().getName());
                }
            }
        }

        // Logging the registered key sets at startup shows which tracker types will be rejected
        // later by the getters.
        log.info("Registered tracker clients: {}", clientRegistry.keySet());
        log.info("Registered link builders: {}", linkBuilderRegistry.keySet());
        log.info("Registered title builders: {}", titleBuilderRegistry.keySet());
    }

    /**
     * Gets the client for the specified tracker type.
     * 
     * @param type The tracker type
     * @return The client for the specified tracker type
     * @throws IllegalArgumentException if no client is registered for the specified tracker type
     */
    public TaskTrackerClient getClient(TrackerType type) {
        TaskTrackerClient client = clientRegistry.get(type);
        if (client == null) {
            // TrackerIntegrationService catches this IllegalArgumentException and reports it as an
            // unsupported tracker type.
            throw new IllegalArgumentException("Unsupported tracker type: " + type);
        }
        return client;
    }

    /**
     * Gets the link builder for the specified tracker type.
     * 
     * @param type The tracker type
     * @return The link builder for the specified tracker type
     * @throws IllegalArgumentException if no link builder is registered for the specified tracker type
     */
    public TaskLinkBuilder getLinkBuilder(TrackerType type) {
        TaskLinkBuilder builder = linkBuilderRegistry.get(type);
        if (builder == null) {
            // Unlike TaskBuilderRegistry, a missing builder fails fast here instead of returning
            // null.
            throw new IllegalArgumentException("No link builder found for tracker type: " + type);
        }
        return builder;
    }

    /**
     * Gets the title builder for the specified tracker type.
     * 
     * @param type The tracker type
     * @return The title builder for the specified tracker type
     * @throws IllegalArgumentException if no title builder is registered for the specified tracker type
     */
    public TaskTitleBuilder getTitleBuilder(TrackerType type) {
        TaskTitleBuilder builder = titleBuilderRegistry.get(type);
        if (builder == null) {
            throw new IllegalArgumentException("No title builder found for tracker type: " + type);
        }
        return builder;
    }
}
