/*
 * Enumerates how one conflict is resolved: OURS, THEIRS or MANUAL.
 */
package pro.drarinia.axenapi.web.model;

public enum ConflictResolutionStrategy {
  OURS, THEIRS, MANUAL
}
