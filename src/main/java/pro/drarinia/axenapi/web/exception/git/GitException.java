/*
 * AxenApiException subtype carrying its own message, an AppCodeMessageKey and the HttpStatus a
 * handler can answer with. Lombok getters expose the message and the status.
 */
package pro.drarinia.axenapi.web.exception.git;

import lombok.Getter;

import org.springframework.http.HttpStatus;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;

public class GitException extends AxenApiException {
  @Getter
  private final String message;
  @Getter
  private final HttpStatus httpStatus;

  public GitException(String msg, AppCodeMessageKey appCodeMessageKey, HttpStatus httpStatus) {
    super(appCodeMessageKey);
    message = msg;
    this.httpStatus = httpStatus;
  }
}
