/*
 * Unchecked exception that replaces a null or blank message with a fallback text.
 */
package pro.drarinia.axenapi.web.exception.git;

public class GitRepositoryException extends RuntimeException {
  public GitRepositoryException(String message) {
    super(message != null && !message.isBlank() ? message : "Git repository operation failed");
  }

  /**
   * The message falls back to the cause's message, then to the default. For example, a null
   * message with a cause of "timeout" yields "timeout".
   */
  public GitRepositoryException(String message, Throwable cause) {
    super(message != null && !message.isBlank() ? message :
          cause != null && cause.getMessage() != null ? cause.getMessage() : "Git repository operation failed",
          cause);
  }

}
