/*
 * JSON request body holding one commit message string; nothing here rejects a null or empty
 * message.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CommitDocumentationPostRequest {

  private String message;

  public CommitDocumentationPostRequest() {
  }

  public CommitDocumentationPostRequest message(String message) {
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
