/*
 * Unchecked exception carrying only a message, with no cause or extra fields.
 */
package pro.drarinia.axenapi.web.exception.file;

public class FileException extends RuntimeException {

  public FileException(final String message) {
    super(message);
  }
}
