/*
 * Response describing a branch deletion: the branch and mode, the localDeleted and remoteDeleted
 * flags, whether a switch away from the deleted branch took place, the branch checked out
 * afterwards and a message. Values are filled either by chained fluent methods on a new instance
 * or through the nested Builder. The Builder's methods forward to those same fluent methods on one
 * shared instance. All fields stay null until set.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeleteBranchResponse {

  private String branchName;

  private DeleteBranchMode deleteMode;

  /**
   * The flags are Boolean wrappers, so an unset flag serializes as null, which is distinct from
   * false, and must not be unboxed without a null check.
   */
  private Boolean localDeleted;

  private Boolean remoteDeleted;

  private Boolean switchedFromDeletedBranch;

  private String checkoutBranch;

  private String message;

  public DeleteBranchResponse() {
  }

  public DeleteBranchResponse branchName(String branchName) {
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

  public DeleteBranchResponse deleteMode(DeleteBranchMode deleteMode) {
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

  public DeleteBranchResponse localDeleted(Boolean localDeleted) {
    this.localDeleted = localDeleted;
    return this;
  }

  @JsonProperty("localDeleted")
  public Boolean getLocalDeleted() {
    return localDeleted;
  }

  public void setLocalDeleted(Boolean localDeleted) {
    this.localDeleted = localDeleted;
  }

  public DeleteBranchResponse remoteDeleted(Boolean remoteDeleted) {
    this.remoteDeleted = remoteDeleted;
    return this;
  }

  @JsonProperty("remoteDeleted")
  public Boolean getRemoteDeleted() {
    return remoteDeleted;
  }

  public void setRemoteDeleted(Boolean remoteDeleted) {
    this.remoteDeleted = remoteDeleted;
  }

  public DeleteBranchResponse switchedFromDeletedBranch(Boolean switchedFromDeletedBranch) {
    this.switchedFromDeletedBranch = switchedFromDeletedBranch;
    return this;
  }

  @JsonProperty("switchedFromDeletedBranch")
  public Boolean getSwitchedFromDeletedBranch() {
    return switchedFromDeletedBranch;
  }

  public void setSwitchedFromDeletedBranch(Boolean switchedFromDeletedBranch) {
    this.switchedFromDeletedBranch = switchedFromDeletedBranch;
  }

  public DeleteBranchResponse checkoutBranch(String checkoutBranch) {
    this.checkoutBranch = checkoutBranch;
    return this;
  }

  @JsonProperty("checkoutBranch")
  public String getCheckoutBranch() {
    return checkoutBranch;
  }

  public void setCheckoutBranch(String checkoutBranch) {
    this.checkoutBranch = checkoutBranch;
  }

  public DeleteBranchResponse message(String message) {
    this.message = message;
    return this;
  }

  @JsonProperty("message")
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Creates one DeleteBranchResponse up front and mutates it in place; every builder method
   * forwards to the matching fluent method and returns the builder for chaining.
   */
  public static class Builder {

    private DeleteBranchResponse instance = new DeleteBranchResponse();

    public Builder branchName(String branchName) {
      this.instance.branchName(branchName);
      return this;
    }

    public Builder deleteMode(DeleteBranchMode deleteMode) {
      this.instance.deleteMode(deleteMode);
      return this;
    }

    public Builder localDeleted(Boolean localDeleted) {
      this.instance.localDeleted(localDeleted);
      return this;
    }

    public Builder remoteDeleted(Boolean remoteDeleted) {
      this.instance.remoteDeleted(remoteDeleted);
      return this;
    }

    public Builder switchedFromDeletedBranch(Boolean switchedFromDeletedBranch) {
      this.instance.switchedFromDeletedBranch(switchedFromDeletedBranch);
      return this;
    }

    public Builder checkoutBranch(String checkoutBranch) {
      this.instance.checkoutBranch(checkoutBranch);
      return this;
    }

    public Builder message(String message) {
      this.instance.message(message);
      return this;
    }

    /**
     * Returns the builder's own instance rather than a copy, so builder calls made after build
     * change the object already handed out, and calling build twice yields the same object.
     */
    public DeleteBranchResponse build() {
      return this.instance;
    }
  }

  /**
   * Each call starts a fresh Builder with its own new response, so separate builder() chains never
   * share state.
   */
  public static Builder builder() {
    return new Builder();
  }
}
