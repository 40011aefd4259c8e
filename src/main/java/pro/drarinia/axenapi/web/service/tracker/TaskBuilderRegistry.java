/*
 * Indexes the injected link and title builders by the tracker type each one reports, so that
 * callers can look up the builder for a given type.
 */
package pro.drarinia.axenapi.web.service.tracker;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskLinkBuilder;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskTitleBuilder;

@Component
public class TaskBuilderRegistry {
    private final Map<TrackerType, TaskLinkBuilder> linkBuilders = new EnumMap<>(TrackerType.class);
    private final Map<TrackerType, TaskTitleBuilder> titleBuilders = new EnumMap<>(TrackerType.class);

    public TaskBuilderRegistry(List<TaskLinkBuilder> linkBuilderList, List<TaskTitleBuilder> titleBuilderList) {
        for (TaskLinkBuilder builder : linkBuilderList) {
            // When two builders report the same type, the later one in the list replaces the
            // earlier one; a null type makes EnumMap.put throw a NullPointerException.
            linkBuilders.put(builder.getSupportedType(), builder);
        }
        for (TaskTitleBuilder builder : titleBuilderList) {
            titleBuilders.put(builder.getSupportedType(), builder);
        }
    }

    public TaskLinkBuilder getLinkBuilder(TrackerType type) {
        // Returns null instead of throwing when no builder is registered for the type.
        return linkBuilders.get(type);
    }

    public TaskTitleBuilder getTitleBuilder(TrackerType type) {
        return titleBuilders.get(type);
    }
}
