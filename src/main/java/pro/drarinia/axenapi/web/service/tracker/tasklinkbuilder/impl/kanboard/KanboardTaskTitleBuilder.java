/*
 * Formats a task heading for the KANBOARD tracker type by putting the task number, with a hash,
 * before the title.
 */
package pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.impl.kanboard;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskTitleBuilder;

@Component
public class KanboardTaskTitleBuilder implements TaskTitleBuilder {
    @Override
    public TrackerType getSupportedType() {
        return TrackerType.KANBOARD;
    }

    @Override
    public String buildTitle(String taskId, String title) {
        // For example, taskId "42" and title "Fix login" give "#42 Fix login". A null argument
        // prints as "null".
        return "#%s %s".formatted(taskId, title);
    }
}
