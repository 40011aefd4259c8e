/*
 * Unchecked exception that carries only a caller-supplied message and no further state.
 */
package pro.drarinia.axenapi.web.exception.docs;

public class AllPdfGenerationException extends RuntimeException {

  public AllPdfGenerationException(String message) {
    super(message);
  }
}
