/*
 * Unchecked exception carrying only a message, with no cause or extra fields.
 */
package pro.drarinia.axenapi.web.exception.git;

public class CloneBranchNotFoundException extends RuntimeException {

  public CloneBranchNotFoundException(String msg) {
    super(msg);
  }

}
