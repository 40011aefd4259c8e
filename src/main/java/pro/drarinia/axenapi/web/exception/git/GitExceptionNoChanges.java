package pro.drarinia.axenapi.web.exception.git;

import lombok.Getter;

import org.springframework.http.HttpStatus;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;

/**
 * Same shape as GitException, with getStatus() added to expose the status as an int.
 */
public class GitExceptionNoChanges extends AxenApiException {
  @Getter
  private final String message;
  /**
   * -- GETTER --
   *  Gets the HTTP status associated with this exception.
   *
   * @return The HTTP status
   */
  @Getter
  private final HttpStatus httpStatus;

  /**
   * Constructs a new GitExceptionNoChanges with the given message and HTTP status.
   *
   * @param msg The error message
   * @param appCodeMessageKey The application code message key
   * @param httpStatus The HTTP status
   */
  public GitExceptionNoChanges(String msg, AppCodeMessageKey appCodeMessageKey, HttpStatus httpStatus) {
    super(appCodeMessageKey);
    message = msg;
    this.httpStatus = httpStatus;
  }

  /**
   * Gets the HTTP status code.
   *
   * @return The HTTP status code as an integer
   */
  public int getStatus() {
    // Requires a non-null httpStatus, otherwise this throws NullPointerException. For example,
    // HttpStatus.CONFLICT gives 409.
    return httpStatus.value();
  }
}
