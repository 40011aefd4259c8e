/*
 * Two resolution states of a conflict file, serialised by Jackson under their constant names by
 * default.
 */
package pro.drarinia.axenapi.web.model;

public enum ConflictFileStatus {
  UNRESOLVED, RESOLVED
}
