/*
 * Unchecked exception carrying the UUID of the node involved. It sets no message, so getMessage()
 * returns null and handlers must read getNodeId() instead.
 */
package pro.drarinia.axenapi.web.exception.eventGraph;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Getter;

@Getter
public class NotServiceNodeException extends RuntimeException {
    private final UUID nodeId;

  public NotServiceNodeException (final @NotNull @Valid UUID nodeId) {
      this.nodeId = nodeId;
    }
}
