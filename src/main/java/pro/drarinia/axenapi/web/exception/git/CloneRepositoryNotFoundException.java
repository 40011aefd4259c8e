/*
 * Unchecked exception carrying only a message, with no cause or extra fields.
 */
package pro.drarinia.axenapi.web.exception.git;

public class CloneRepositoryNotFoundException extends RuntimeException {

  public CloneRepositoryNotFoundException(String msg) {
    super(msg);
  }

}
