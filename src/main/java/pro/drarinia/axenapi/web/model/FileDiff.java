/*
 * Holds one file's change as a JSON body: its path, a diff text and a list of LineChange entries,
 * each under the JSON name given on its getter. The fields can be set three ways: plain setters,
 * fluent methods that return this, or the nested Builder, which calls those fluent methods on the
 * one instance it owns.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FileDiff {

  private String filePath;

  private String diff;

  private List<LineChange> lineChanges;

  public FileDiff() {
  }

  public FileDiff filePath(String filePath) {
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

  public FileDiff diff(String diff) {
    this.diff = diff;
    return this;
  }

  @JsonProperty("diff")
  public String getDiff() {
    return diff;
  }

  public void setDiff(String diff) {
    this.diff = diff;
  }

  public FileDiff lineChanges(List<LineChange> lineChanges) {
    this.lineChanges = lineChanges;
    return this;
  }

  @JsonProperty("lineChanges")
  public List<LineChange> getLineChanges() {
    return lineChanges;
  }

  public void setLineChanges(List<LineChange> lineChanges) {
    this.lineChanges = lineChanges;
  }

  /**
   * build returns the same object every time, so a builder call made after build changes a
   * FileDiff that was already handed out.
   */
  public static class Builder {

    private FileDiff instance = new FileDiff();

    public Builder filePath(String filePath) {
      this.instance.filePath(filePath);
      return this;
    }

    public Builder diff(String diff) {
      this.instance.diff(diff);
      return this;
    }

    public Builder lineChanges(List<LineChange> lineChanges) {
      this.instance.lineChanges(lineChanges);
      return this;
    }

    public FileDiff build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
