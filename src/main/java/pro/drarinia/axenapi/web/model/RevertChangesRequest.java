/*
 * Pairs a path string with a list of RestoreHunk line ranges, both serialized under their field
 * names. The hunks list has no default and is stored as the caller's own list, so it is null until
 * set and reflects later changes to that list.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RevertChangesRequest {

  private String path;

  private List<RestoreHunk> hunks;

  public RevertChangesRequest() {
  }

  public RevertChangesRequest path(String path) {
    this.path = path;
    return this;
  }

  @JsonProperty("path")
  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public RevertChangesRequest hunks(List<RestoreHunk> hunks) {
    this.hunks = hunks;
    return this;
  }

  @JsonProperty("hunks")
  public List<RestoreHunk> getHunks() {
    return hunks;
  }

  public void setHunks(List<RestoreHunk> hunks) {
    this.hunks = hunks;
  }
}
