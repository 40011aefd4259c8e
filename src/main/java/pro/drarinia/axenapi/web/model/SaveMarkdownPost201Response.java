/*
 * Holds the reply to a markdown save: a file path and a message, both nullable strings serialized
 * as filePath and message and set through chainable methods or plain setters.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SaveMarkdownPost201Response {

  private String filePath;

  private String message;

  public SaveMarkdownPost201Response() {
  }

  public SaveMarkdownPost201Response filePath(String filePath) {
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

  public SaveMarkdownPost201Response message(String message) {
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
}
