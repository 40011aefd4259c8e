/*
 * Enumerates bulk resolution choices, OURS or THEIRS, without the MANUAL option.
 */
package pro.drarinia.axenapi.web.model;

public enum ConflictResolveAllStrategy {
  OURS, THEIRS
}
