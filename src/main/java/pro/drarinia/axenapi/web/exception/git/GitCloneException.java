/*
 * Unchecked exception carrying only a message, with no cause or extra fields.
 */
package pro.drarinia.axenapi.web.exception.git;

public class GitCloneException extends RuntimeException {

  public GitCloneException(String msg) {
    super(msg);
  }

}
