/*
 * Lists the two outcomes a revert can report, OK or PARTIAL, used as the status of
 * RevertChangesResponse.
 */
package pro.drarinia.axenapi.web.model;

public enum RevertChangesResultStatus {
  OK, PARTIAL
}
