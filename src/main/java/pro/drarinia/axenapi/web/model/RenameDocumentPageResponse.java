/*
 * Returns a single relativePath string after a page rename, set through either the chainable
 * method or the setter and serialized under that name.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RenameDocumentPageResponse {

  private String relativePath;

  public RenameDocumentPageResponse() {
  }

  public RenameDocumentPageResponse relativePath(String relativePath) {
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
