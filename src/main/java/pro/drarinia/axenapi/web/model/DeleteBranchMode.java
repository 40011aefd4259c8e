/*
 * Chooses whether deletion covers LOCAL only or LOCAL_AND_REMOTE.
 */
package pro.drarinia.axenapi.web.model;

public enum DeleteBranchMode {
  LOCAL, LOCAL_AND_REMOTE
}
