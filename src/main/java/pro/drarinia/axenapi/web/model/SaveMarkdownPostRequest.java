/*
 * Carries markdown text and a target file path for a save, serialized as markdown and filePath.
 * Both are nullable strings stored as given, with chainable methods and plain setters.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SaveMarkdownPostRequest {

  private String markdown;

  private String filePath;

  public SaveMarkdownPostRequest() {
  }

  public SaveMarkdownPostRequest markdown(String markdown) {
    this.markdown = markdown;
    return this;
  }

  @JsonProperty("markdown")
  public String getMarkdown() {
    return markdown;
  }

  public void setMarkdown(String markdown) {
    this.markdown = markdown;
  }

  public SaveMarkdownPostRequest filePath(String filePath) {
    this.filePath = filePath;
    return this;
  }

  @JsonProperty("filePath")
  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }
}
