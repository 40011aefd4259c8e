/*
 * Reports the outcome of a revert: a status of OK or PARTIAL, the names of restored files, a count
 * of restored hunks and a message. It can be filled through chainable methods, setters or the
 * static builder(), and every field stays null until set.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RevertChangesResponse {

  private RevertChangesResultStatus status;

  private List<String> restoredFiles;

  /**
   * A separate count, not derived from restoredFiles or from any list of hunks, so each must be
   * set by the caller.
   */
  private Integer restoredHunks;

  private String message;

  public RevertChangesResponse() {
  }

  public RevertChangesResponse status(RevertChangesResultStatus status) {
    this.status = status;
    return this;
  }

  @JsonProperty("status")
  public RevertChangesResultStatus getStatus() {
    return status;
  }

  public void setStatus(RevertChangesResultStatus status) {
    this.status = status;
  }

  public RevertChangesResponse restoredFiles(List<String> restoredFiles) {
    this.restoredFiles = restoredFiles;
    return this;
  }

  @JsonProperty("restoredFiles")
  public List<String> getRestoredFiles() {
    return restoredFiles;
  }

  public void setRestoredFiles(List<String> restoredFiles) {
    this.restoredFiles = restoredFiles;
  }

  public RevertChangesResponse restoredHunks(Integer restoredHunks) {
    this.restoredHunks = restoredHunks;
    return this;
  }

  @JsonProperty("restoredHunks")
  public Integer getRestoredHunks() {
    return restoredHunks;
  }

  public void setRestoredHunks(Integer restoredHunks) {
    this.restoredHunks = restoredHunks;
  }

  public RevertChangesResponse message(String message) {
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

  public static class Builder {

    /**
     * The Builder fills one instance made when the Builder is created; build() returns it without
     * copying, so a Builder used again after build() alters the response already returned.
     */
    private RevertChangesResponse instance = new RevertChangesResponse();

    public Builder status(RevertChangesResultStatus status) {
      this.instance.status(status);
      return this;
    }

    public Builder restoredFiles(List<String> restoredFiles) {
      this.instance.restoredFiles(restoredFiles);
      return this;
    }

    public Builder restoredHunks(Integer restoredHunks) {
      this.instance.restoredHunks(restoredHunks);
      return this;
    }

    public Builder message(String message) {
      this.instance.message(message);
      return this;
    }

    public RevertChangesResponse build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
