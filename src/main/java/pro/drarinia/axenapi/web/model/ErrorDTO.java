/*
 * Value object describing one error: a file name, a message and optional node, link and event
 * UUIDs. Equality and hashing cover all five fields, so two errors with the same contents compare
 * equal and collapse into one entry in a hash set. Instances come from the no-arg constructor with
 * chained fluent setters, or from the nested Builder.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

public class ErrorDTO {

  private String fileName;

  private String errorMessage;

  private UUID nodeId;

  private UUID linkId;

  private UUID eventId;

  public ErrorDTO() {
  }

  public ErrorDTO fileName(String fileName) {
    this.fileName = fileName;
    return this;
  }

  @JsonProperty("fileName")
  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public ErrorDTO errorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
    return this;
  }

  @JsonProperty("errorMessage")
  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public ErrorDTO nodeId(UUID nodeId) {
    this.nodeId = nodeId;
    return this;
  }

  @JsonProperty("nodeId")
  public UUID getNodeId() {
    return nodeId;
  }

  public void setNodeId(UUID nodeId) {
    this.nodeId = nodeId;
  }

  public ErrorDTO linkId(UUID linkId) {
    this.linkId = linkId;
    return this;
  }

  @JsonProperty("linkId")
  public UUID getLinkId() {
    return linkId;
  }

  public void setLinkId(UUID linkId) {
    this.linkId = linkId;
  }

  public ErrorDTO eventId(UUID eventId) {
    this.eventId = eventId;
    return this;
  }

  @JsonProperty("eventId")
  public UUID getEventId() {
    return eventId;
  }

  public void setEventId(UUID eventId) {
    this.eventId = eventId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means a subclass instance never equals a
    // plain ErrorDTO, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ErrorDTO errorDTO = (ErrorDTO) o;
    // Objects.equals treats two nulls as equal, so two errors that both lack, for example, a
    // linkId still match on that field.
    return Objects.equals(this.fileName, errorDTO.fileName) &&
        Objects.equals(this.errorMessage, errorDTO.errorMessage) &&
        Objects.equals(this.nodeId, errorDTO.nodeId) &&
        Objects.equals(this.linkId, errorDTO.linkId) &&
        Objects.equals(this.eventId, errorDTO.eventId);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal errors always share a hash; changing a
    // field while the object sits in a hash-based collection leaves it stored under its old hash.
    return Objects.hash(fileName, errorMessage, nodeId, linkId, eventId);
  }

  /**
   * Mutates one ErrorDTO created up front, and build returns that same object, so builder calls
   * made after build alter the error already returned.
   */
  public static class Builder {

    private ErrorDTO instance = new ErrorDTO();

    public Builder fileName(String fileName) {
      this.instance.fileName(fileName);
      return this;
    }

    public Builder errorMessage(String errorMessage) {
      this.instance.errorMessage(errorMessage);
      return this;
    }

    public Builder nodeId(UUID nodeId) {
      this.instance.nodeId(nodeId);
      return this;
    }

    public Builder linkId(UUID linkId) {
      this.instance.linkId(linkId);
      return this;
    }

    public Builder eventId(UUID eventId) {
      this.instance.eventId(eventId);
      return this;
    }

    public ErrorDTO build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
