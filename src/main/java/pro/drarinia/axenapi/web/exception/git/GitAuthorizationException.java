/*
 * AxenApiException subtype that keeps its own message, exposed by a Lombok getMessage(). The
 * AppCodeMessageKey is passed to the superclass.
 */
package pro.drarinia.axenapi.web.exception.git;

import lombok.Getter;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;

public class GitAuthorizationException extends AxenApiException {

  @Getter
  private final String message;

  public GitAuthorizationException(String msg, AppCodeMessageKey appCodeMessageKey) {
    super(appCodeMessageKey);
    message = msg;
  }
}
