/*
 * Builds the browser URL of a task for the KANBOARD tracker type, and reports that type through
 * getSupportedType.
 */
package pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.impl.kanboard;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskLinkBuilder;

@Component
public class KanboardTaskLinkBuilder implements TaskLinkBuilder {
    @Override
    public TrackerType getSupportedType() {
        return TrackerType.KANBOARD;
    }

    @Override
    public String buildLink(String baseUrl, String projectId, String taskId) {
        return String.format("%s/?controller=TaskViewController&action=show&task_id=%s&project_id=%s",
                baseUrl,
                taskId,
                projectId
        );
    }
}
