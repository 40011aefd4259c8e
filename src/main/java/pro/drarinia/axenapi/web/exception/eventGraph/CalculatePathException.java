/*
 * Unchecked exception carrying only a message, with no cause or extra fields.
 */
package pro.drarinia.axenapi.web.exception.eventGraph;

public class CalculatePathException extends RuntimeException {

  public CalculatePathException(final String message) {
    super(message);
  }
}
