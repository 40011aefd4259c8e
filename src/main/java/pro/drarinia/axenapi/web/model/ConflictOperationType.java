/*
 * Enumerates the operations a conflict can belong to: MERGE, REBASE, MERGE_STASH.
 */
package pro.drarinia.axenapi.web.model;

public enum ConflictOperationType {
  MERGE, REBASE, MERGE_STASH
}
