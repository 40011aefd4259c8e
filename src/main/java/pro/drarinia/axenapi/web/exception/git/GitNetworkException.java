/*
 * AxenApiException subtype that keeps its own message, exposed by a Lombok getMessage(), with the
 * AppCodeMessageKey sent to the superclass.
 */
package pro.drarinia.axenapi.web.exception.git;

import lombok.Getter;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;

public class GitNetworkException extends AxenApiException {

  @Getter
  private final String message;

  public GitNetworkException(String msg, AppCodeMessageKey appCodeMessageKey) {
    super(appCodeMessageKey);
    message = msg;
  }
}
