/*
 * JSON entry pairing one file path with its resolution status; both may be null, and with
 * Jackson's default enum handling an unknown status string fails deserialization.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConflictFile {

  private String path;

  private ConflictFileStatus status;

  public ConflictFile() {
  }

  public ConflictFile path(String path) {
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

  public ConflictFile status(ConflictFileStatus status) {
    this.status = status;
    return this;
  }

  @JsonProperty("status")
  public ConflictFileStatus getStatus() {
    return status;
  }

  public void setStatus(ConflictFileStatus status) {
    this.status = status;
  }
}
