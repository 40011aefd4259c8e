/*
 * Returns a single relativePath string after a document page move, set through either the
 * chainable method or the plain setter and serialized under that name.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MoveDocumentPageResponse {

  private String relativePath;

  public MoveDocumentPageResponse() {
  }

  public MoveDocumentPageResponse relativePath(String relativePath) {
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
