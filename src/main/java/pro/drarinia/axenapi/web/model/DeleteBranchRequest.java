/*
 * Request body naming a branch, a DeleteBranchMode, a force flag and a remote name. Each field has
 * a fluent method that returns this for chaining, plus an annotated getter and a void setter used
 * by Jackson. Nothing here validates the combination, for example a remoteName sent with LOCAL
 * mode is simply kept.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeleteBranchRequest {

  private String branchName;

  private DeleteBranchMode deleteMode;

  /**
   * A Boolean wrapper, so a request that omits force leaves null rather than false; readers must
   * handle null, true and false, and unboxing a null throws NullPointerException.
   */
  private Boolean force;

  private String remoteName;

  public DeleteBranchRequest() {
  }

  public DeleteBranchRequest branchName(String branchName) {
    this.branchName = branchName;
    return this;
  }

  @JsonProperty("branchName")
  public String getBranchName() {
    return branchName;
  }

  public void setBranchName(String branchName) {
    this.branchName = branchName;
  }

  public DeleteBranchRequest deleteMode(DeleteBranchMode deleteMode) {
    this.deleteMode = deleteMode;
    return this;
  }

  @JsonProperty("deleteMode")
  public DeleteBranchMode getDeleteMode() {
    return deleteMode;
  }

  public void setDeleteMode(DeleteBranchMode deleteMode) {
    this.deleteMode = deleteMode;
  }

  public DeleteBranchRequest force(Boolean force) {
    this.force = force;
    return this;
  }

  @JsonProperty("force")
  public Boolean getForce() {
    return force;
  }

  public void setForce(Boolean force) {
    this.force = force;
  }

  public DeleteBranchRequest remoteName(String remoteName) {
    this.remoteName = remoteName;
    return this;
  }

  @JsonProperty("remoteName")
  public String getRemoteName() {
    return remoteName;
  }

  public void setRemoteName(String remoteName) {
    this.remoteName = remoteName;
  }
}
