/*
 * Not-found body made of a status string, a message and the UUID concerned. All three stay null
 * until set. Fluent methods return this for chaining, and the annotated getters and void setters
 * serve Jackson.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class DocumentationPageUuid404Response {

  private String status;

  private String message;

  private UUID uuid;

  public DocumentationPageUuid404Response() {
  }

  public DocumentationPageUuid404Response status(String status) {
    this.status = status;
    return this;
  }

  @JsonProperty("status")
  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public DocumentationPageUuid404Response message(String message) {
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

  public DocumentationPageUuid404Response uuid(UUID uuid) {
    this.uuid = uuid;
    return this;
  }

  @JsonProperty("uuid")
  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }
}
