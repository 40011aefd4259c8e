/*
 * Request body with one relativePath string, null until set through the fluent method or the
 * setter, and read by Jackson through the annotated getter.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeleteDocumentPageRequest {

  private String relativePath;

  public DeleteDocumentPageRequest() {
  }

  public DeleteDocumentPageRequest relativePath(String relativePath) {
    this.relativePath = relativePath;
    return this;
  }

  @JsonProperty("relativePath")
  public String getRelativePath() {
    return relativePath;
  }

  public void setRelativePath(String relativePath) {
    this.relativePath = relativePath;
  }
}
