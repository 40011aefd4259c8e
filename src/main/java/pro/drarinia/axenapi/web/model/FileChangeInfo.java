/*
 * Describes one changed file: its path, a FileChangeType, additions and deletions counts, and old
 * and new paths. The counts and paths are wrapper or reference types and stay null when not set.
 * Values come from chained fluent methods on a new instance or from the nested Builder, which
 * forwards to those same methods.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FileChangeInfo {

  private String filePath;

  private FileChangeType changeType;

  /**
   * Integer wrappers let a count be absent (null) rather than zero, so unboxing an unset count
   * throws NullPointerException.
   */
  private Integer additions;

  private Integer deletions;

  /**
   * oldPath and newPath sit beside filePath with nothing here keeping them in step, so setting one
   * leaves the others unchanged.
   */
  private String oldPath;

  private String newPath;

  public FileChangeInfo() {
  }

  public FileChangeInfo filePath(String filePath) {
    this.filePath = filePath;
    return this;
  }

  @JsonProperty("filePath")
  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public FileChangeInfo changeType(FileChangeType changeType) {
    this.changeType = changeType;
    return this;
  }

  @JsonProperty("changeType")
  public FileChangeType getChangeType() {
    return changeType;
  }

  public void setChangeType(FileChangeType changeType) {
    this.changeType = changeType;
  }

  public FileChangeInfo additions(Integer additions) {
    this.additions = additions;
    return this;
  }

  @JsonProperty("additions")
  public Integer getAdditions() {
    return additions;
  }

  public void setAdditions(Integer additions) {
    this.additions = additions;
  }

  public FileChangeInfo deletions(Integer deletions) {
    this.deletions = deletions;
    return this;
  }

  @JsonProperty("deletions")
  public Integer getDeletions() {
    return deletions;
  }

  public void setDeletions(Integer deletions) {
    this.deletions = deletions;
  }

  public FileChangeInfo oldPath(String oldPath) {
    this.oldPath = oldPath;
    return this;
  }

  @JsonProperty("oldPath")
  public String getOldPath() {
    return oldPath;
  }

  public void setOldPath(String oldPath) {
    this.oldPath = oldPath;
  }

  public FileChangeInfo newPath(String newPath) {
    this.newPath = newPath;
    return this;
  }

  @JsonProperty("newPath")
  public String getNewPath() {
    return newPath;
  }

  public void setNewPath(String newPath) {
    this.newPath = newPath;
  }

  /**
   * Holds one FileChangeInfo created up front and mutates it in place; each method forwards to the
   * matching fluent setter and returns the builder.
   */
  public static class Builder {

    private FileChangeInfo instance = new FileChangeInfo();

    public Builder filePath(String filePath) {
      this.instance.filePath(filePath);
      return this;
    }

    public Builder changeType(FileChangeType changeType) {
      this.instance.changeType(changeType);
      return this;
    }

    public Builder additions(Integer additions) {
      this.instance.additions(additions);
      return this;
    }

    public Builder deletions(Integer deletions) {
      this.instance.deletions(deletions);
      return this;
    }

    public Builder oldPath(String oldPath) {
      this.instance.oldPath(oldPath);
      return this;
    }

    public Builder newPath(String newPath) {
      this.instance.newPath(newPath);
      return this;
    }

    /**
     * Returns the builder's own instance, not a copy, so further builder calls change the object
     * already returned.
     */
    public FileChangeInfo build() {
      return this.instance;
    }
  }

  /**
   * Each call gives a fresh Builder with its own new FileChangeInfo.
   */
  public static Builder builder() {
    return new Builder();
  }
}
