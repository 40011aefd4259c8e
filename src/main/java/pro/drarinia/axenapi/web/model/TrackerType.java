/*
 * Names the supported trackers; JSON carries each by its constant name.
 */
package pro.drarinia.axenapi.web.model;

public enum TrackerType {
  KANBOARD, JIRA, GITHUB, GITLAB, TRELLO, ASANA, YANDEX_TRACKER, TASKCAFE
}
