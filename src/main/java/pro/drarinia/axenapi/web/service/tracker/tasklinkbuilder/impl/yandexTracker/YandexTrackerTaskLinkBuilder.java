/*
 * Builds a web link to a task for the YANDEX_TRACKER tracker type on a fixed host; the baseUrl
 * argument is not used. A task ID that already carries a queue prefix is appended as is. Otherwise
 * the project ID is joined in front of it with a hyphen. A missing value throws
 * IllegalArgumentException.
 */
package pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.impl.yandexTracker;

import org.springframework.stereotype.Component;

import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder.TaskLinkBuilder;

@Component
public class YandexTrackerTaskLinkBuilder implements TaskLinkBuilder {

    @Override
    public TrackerType getSupportedType() {
        return TrackerType.YANDEX_TRACKER;
    }

    @Override
    public String buildLink(String baseUrl, String projectId, String taskId) {
        if (taskId == null || taskId.isBlank()) {
            throw new IllegalArgumentException("Task ID is required for Yandex Tracker link");
        }

        String webInterfaceUrl = "https://tracker.yandex.ru";
        
        // If taskId already contains queue key (format: PROJECT-123), use it directly
        if (taskId.contains("-") && !taskId.startsWith("-") && !taskId.endsWith("-")) {
            // Example: taskId "ABC-12" gives the host plus "/ABC-12". Because of the checks above,
            // "-12" and "12-" skip this branch and need a project ID.
            return webInterfaceUrl + "/" + taskId;
        }
        
        // Otherwise, need projectId (queue key) to construct full task ID
        if (projectId == null || projectId.isBlank()) {
            throw new IllegalArgumentException("Project ID (queue key) is required for Yandex Tracker link when task ID doesn't contain queue key");
        }
        
        // Example: projectId "ABC" with taskId "12" gives the host plus "/ABC-12".
        return webInterfaceUrl + "/" + projectId + "-" + taskId;
    }
}
