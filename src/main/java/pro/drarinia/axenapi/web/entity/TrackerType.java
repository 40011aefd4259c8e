/*
 * Enumerates the supported issue trackers, each carrying a display label and a reference link that
 * Lombok exposes through getters.
 */
package pro.drarinia.axenapi.web.entity;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum TrackerType {
    KANBOARD("KanBoard", "https://github.com/kanboard/kanboard"),
    JIRA("Jira", "https://www.atlassian.com/software/jira"),
    GITHUB("GitHub Issues", "https://github.com"),
    GITLAB("GitLab Issues", "https://gitlab.com"),
    TRELLO("Trello", "https://trello.com"),
    ASANA("Asana", "https://asana.com"),
    YANDEX_TRACKER("Яндекс.Трекер", "https://tracker.yandex.ru"),
    TASKCAFE("TaskCafe", "https://github.com/JordanKnott/taskcafe");

    /**
     * The generated constructor takes both values in field order, label first and then link, so
     * each constant lists them that way.
     */
    private final String displayName;
    private final String url;
}
