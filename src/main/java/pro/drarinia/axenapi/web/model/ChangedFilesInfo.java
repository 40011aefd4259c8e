/*
 * JSON summary of file paths grouped into eight named categories, each a separate list of path
 * strings, settable through fluent setters or the nested builder. The lists are independent:
 * nothing here removes duplicates, keeps a path in a single category, or turns null into an empty
 * list.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ChangedFilesInfo {

  /**
   * Each list is stored by reference, so a caller that keeps its list can still change this object
   * afterwards.
   */
  private List<String> changed;

  private List<String> modified;

  private List<String> added;

  private List<String> untracked;

  private List<String> removed;

  private List<String> missing;

  /**
   * Conflicting paths sit in their own list; nothing ties them to the other categories or stops a
   * path from appearing in both.
   */
  private List<String> conflicting;

  private List<String> untrackedFolders;

  public ChangedFilesInfo() {
  }

  public ChangedFilesInfo changed(List<String> changed) {
    this.changed = changed;
    return this;
  }

  @JsonProperty("changed")
  public List<String> getChanged() {
    return changed;
  }

  public void setChanged(List<String> changed) {
    this.changed = changed;
  }

  public ChangedFilesInfo modified(List<String> modified) {
    this.modified = modified;
    return this;
  }

  @JsonProperty("modified")
  public List<String> getModified() {
    return modified;
  }

  public void setModified(List<String> modified) {
    this.modified = modified;
  }

  public ChangedFilesInfo added(List<String> added) {
    this.added = added;
    return this;
  }

  @JsonProperty("added")
  public List<String> getAdded() {
    return added;
  }

  public void setAdded(List<String> added) {
    this.added = added;
  }

  public ChangedFilesInfo untracked(List<String> untracked) {
    this.untracked = untracked;
    return this;
  }

  @JsonProperty("untracked")
  public List<String> getUntracked() {
    return untracked;
  }

  public void setUntracked(List<String> untracked) {
    this.untracked = untracked;
  }

  public ChangedFilesInfo removed(List<String> removed) {
    this.removed = removed;
    return this;
  }

  @JsonProperty("removed")
  public List<String> getRemoved() {
    return removed;
  }

  public void setRemoved(List<String> removed) {
    this.removed = removed;
  }

  public ChangedFilesInfo missing(List<String> missing) {
    this.missing = missing;
    return this;
  }

  @JsonProperty("missing")
  public List<String> getMissing() {
    return missing;
  }

  public void setMissing(List<String> missing) {
    this.missing = missing;
  }

  public ChangedFilesInfo conflicting(List<String> conflicting) {
    this.conflicting = conflicting;
    return this;
  }

  @JsonProperty("conflicting")
  public List<String> getConflicting() {
    return conflicting;
  }

  public void setConflicting(List<String> conflicting) {
    this.conflicting = conflicting;
  }

  public ChangedFilesInfo untrackedFolders(List<String> untrackedFolders) {
    this.untrackedFolders = untrackedFolders;
    return this;
  }

  @JsonProperty("untrackedFolders")
  public List<String> getUntrackedFolders() {
    return untrackedFolders;
  }

  public void setUntrackedFolders(List<String> untrackedFolders) {
    this.untrackedFolders = untrackedFolders;
  }

  /**
   * The builder wraps one instance: build returns the same object each time, so builder calls made
   * after build change a summary already returned.
   */
  public static class Builder {

    private ChangedFilesInfo instance = new ChangedFilesInfo();

    /**
     * Passes the list through the fluent setter; a second call for the same category replaces the
     * list rather than appending to it.
     */
    public Builder changed(List<String> changed) {
      this.instance.changed(changed);
      return this;
    }

    public Builder modified(List<String> modified) {
      this.instance.modified(modified);
      return this;
    }

    public Builder added(List<String> added) {
      this.instance.added(added);
      return this;
    }

    public Builder untracked(List<String> untracked) {
      this.instance.untracked(untracked);
      return this;
    }

    public Builder removed(List<String> removed) {
      this.instance.removed(removed);
      return this;
    }

    public Builder missing(List<String> missing) {
      this.instance.missing(missing);
      return this;
    }

    public Builder conflicting(List<String> conflicting) {
      this.instance.conflicting(conflicting);
      return this;
    }

    public Builder untrackedFolders(List<String> untrackedFolders) {
      this.instance.untrackedFolders(untrackedFolders);
      return this;
    }

    /**
     * No defaults are applied, so any category that was never set stays null in the built object.
     */
    public ChangedFilesInfo build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
