/*
 * JSON result of comparing two sides, each given as a revision string plus a commit hash, together
 * with a change count and per-file change entries. All fields are mutable and unchecked, and can
 * be set through fluent setters or the nested builder.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BranchCompareResult {

  /**
   * Source and target are each kept as a pair of revision string and commit hash; nothing here
   * checks that the two values of a pair agree.
   */
  private String sourceRev;

  private String sourceCommitHash;

  private String targetRev;

  private String targetCommitHash;

  /**
   * Set independently of files, so nothing here keeps it equal to the list size; a null files list
   * with a non-null count is possible.
   */
  private Integer totalChanges;

  /**
   * Stored by reference and not copied; null is allowed and is distinct from an empty list.
   */
  private List<FileChangeInfo> files;

  public BranchCompareResult() {
  }

  public BranchCompareResult sourceRev(String sourceRev) {
    this.sourceRev = sourceRev;
    return this;
  }

  @JsonProperty("sourceRev")
  public String getSourceRev() {
    return sourceRev;
  }

  public void setSourceRev(String sourceRev) {
    this.sourceRev = sourceRev;
  }

  public BranchCompareResult sourceCommitHash(String sourceCommitHash) {
    this.sourceCommitHash = sourceCommitHash;
    return this;
  }

  @JsonProperty("sourceCommitHash")
  public String getSourceCommitHash() {
    return sourceCommitHash;
  }

  public void setSourceCommitHash(String sourceCommitHash) {
    this.sourceCommitHash = sourceCommitHash;
  }

  public BranchCompareResult targetRev(String targetRev) {
    this.targetRev = targetRev;
    return this;
  }

  @JsonProperty("targetRev")
  public String getTargetRev() {
    return targetRev;
  }

  public void setTargetRev(String targetRev) {
    this.targetRev = targetRev;
  }

  public BranchCompareResult targetCommitHash(String targetCommitHash) {
    this.targetCommitHash = targetCommitHash;
    return this;
  }

  @JsonProperty("targetCommitHash")
  public String getTargetCommitHash() {
    return targetCommitHash;
  }

  public void setTargetCommitHash(String targetCommitHash) {
    this.targetCommitHash = targetCommitHash;
  }

  public BranchCompareResult totalChanges(Integer totalChanges) {
    this.totalChanges = totalChanges;
    return this;
  }

  @JsonProperty("totalChanges")
  public Integer getTotalChanges() {
    return totalChanges;
  }

  public void setTotalChanges(Integer totalChanges) {
    this.totalChanges = totalChanges;
  }

  public BranchCompareResult files(List<FileChangeInfo> files) {
    this.files = files;
    return this;
  }

  @JsonProperty("files")
  public List<FileChangeInfo> getFiles() {
    return files;
  }

  public void setFiles(List<FileChangeInfo> files) {
    this.files = files;
  }

  /**
   * The builder fills one instance and build returns that same instance each time, so reusing a
   * builder after build changes a result already handed out.
   */
  public static class Builder {

    private BranchCompareResult instance = new BranchCompareResult();

    public Builder sourceRev(String sourceRev) {
      this.instance.sourceRev(sourceRev);
      return this;
    }

    public Builder sourceCommitHash(String sourceCommitHash) {
      this.instance.sourceCommitHash(sourceCommitHash);
      return this;
    }

    public Builder targetRev(String targetRev) {
      this.instance.targetRev(targetRev);
      return this;
    }

    public Builder targetCommitHash(String targetCommitHash) {
      this.instance.targetCommitHash(targetCommitHash);
      return this;
    }

    public Builder totalChanges(Integer totalChanges) {
      this.instance.totalChanges(totalChanges);
      return this;
    }

    public Builder files(List<FileChangeInfo> files) {
      this.instance.files(files);
      return this;
    }

    public BranchCompareResult build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
