/*
 * Request body carrying one relativeFilePath string, null until set by the fluent method or the
 * setter, with the annotated getter fixing its JSON name.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeleteFileDocumentPageRequest {

  private String relativeFilePath;

  public DeleteFileDocumentPageRequest() {
  }

  public DeleteFileDocumentPageRequest relativeFilePath(String relativeFilePath) {
    this.relativeFilePath = relativeFilePath;
    return this;
  }

  @JsonProperty("relativeFilePath")
  public String getRelativeFilePath() {
    return relativeFilePath;
  }

  public void setRelativeFilePath(String relativeFilePath) {
    this.relativeFilePath = relativeFilePath;
  }
}
