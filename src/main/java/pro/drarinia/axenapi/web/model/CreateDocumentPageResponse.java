/*
 * Response body holding one relative path, null until set; the fluent relativePath method and the
 * setter write the same field, and the fluent form returns this for chaining.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreateDocumentPageResponse {

  private String relativePath;

  public CreateDocumentPageResponse() {
  }

  public CreateDocumentPageResponse relativePath(String relativePath) {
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
