/*
 * JSON response holding one relative file path, built either through the fluent setter or through
 * the nested builder.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AddFileDocumentPageResponse {

  private String relativeFilePath;

  public AddFileDocumentPageResponse() {
  }

  public AddFileDocumentPageResponse relativeFilePath(String relativeFilePath) {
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

  /**
   * The builder wraps a single instance, so build returns the same object on every call, and later
   * builder calls change an object already handed out.
   */
  public static class Builder {

    private AddFileDocumentPageResponse instance = new AddFileDocumentPageResponse();

    public Builder relativeFilePath(String relativeFilePath) {
      this.instance.relativeFilePath(relativeFilePath);
      return this;
    }

    public AddFileDocumentPageResponse build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
