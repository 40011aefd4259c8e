/*
 * Reports a successful conflict operation as an operation UUID plus a message, and the UUID is
 * written in its standard string form under operationId. Both fields start as null and can be set
 * through setters or through chainable methods that return this.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class GitConflictOperationSuccess {

  private UUID operationId;

  private String message;

  public GitConflictOperationSuccess() {
  }

  public GitConflictOperationSuccess operationId(UUID operationId) {
    this.operationId = operationId;
    return this;
  }

  @JsonProperty("operationId")
  public UUID getOperationId() {
    return operationId;
  }

  public void setOperationId(UUID operationId) {
    this.operationId = operationId;
  }

  public GitConflictOperationSuccess message(String message) {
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
