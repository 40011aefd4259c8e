/*
 * Formats a display title for YANDEX_TRACKER tasks as "taskId: title". Without a task ID it
 * returns the bare title, or a fixed placeholder string when the title is null too.
 */
package pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.impl.yandexTracker;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskTitleBuilder;

@Component
public class YandexTrackerTaskTitleBuilder implements TaskTitleBuilder {

    @Override
    public TrackerType getSupportedType() {
        return TrackerType.YANDEX_TRACKER;
    }

    @Override
    public String buildTitle(String taskId, String title) {
        if (taskId == null || taskId.isBlank()) {
            return title != null ? title : "Без названия";
        }
        // Example: ("ABC-12", null) gives "ABC-12: ", with a trailing space.
        return taskId + ": " + (title != null ? title : "");
    }
}
