/*
 * Unchecked exception carrying only a message, with no cause or extra fields.
 */
package pro.drarinia.axenapi.web.exception.git;

public class GitRebaseException extends RuntimeException {

  public GitRebaseException(String msg) {
    super(msg);
  }

}
