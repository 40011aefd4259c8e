/*
 * Enumerates change kinds: ADDED, DELETED, MODIFIED, RENAMED, COPIED.
 */
package pro.drarinia.axenapi.web.model;

public enum FileChangeType {
  ADDED, DELETED, MODIFIED, RENAMED, COPIED
}
