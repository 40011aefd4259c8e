/*
 * Names one block of lines by a start and end line, both nullable Integers serialized as startLine
 * and endLine. No code here ties endLine to startLine, so an inverted or missing range passes
 * through unchanged.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RestoreHunk {

  private Integer startLine;

  private Integer endLine;

  public RestoreHunk() {
  }

  public RestoreHunk startLine(Integer startLine) {
    this.startLine = startLine;
    return this;
  }

  @JsonProperty("startLine")
  public Integer getStartLine() {
    return startLine;
  }

  public void setStartLine(Integer startLine) {
    this.startLine = startLine;
  }

  public RestoreHunk endLine(Integer endLine) {
    this.endLine = endLine;
    return this;
  }

  @JsonProperty("endLine")
  public Integer getEndLine() {
    return endLine;
  }

  public void setEndLine(Integer endLine) {
    this.endLine = endLine;
  }
}
