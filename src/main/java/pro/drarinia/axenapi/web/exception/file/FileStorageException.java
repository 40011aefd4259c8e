/*
 * AxenApiException subtype keeping its own message, whose Lombok getter replaces
 * Throwable.getMessage(). The AppCodeMessageKey is handed to the superclass.
 */
package pro.drarinia.axenapi.web.exception.file;

import lombok.Getter;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;

public class FileStorageException extends AxenApiException {

  @Getter
  private final String message;

  public FileStorageException(final AppCodeMessageKey appCodeMessageKey, final String message) {
    super(appCodeMessageKey);
    this.message = message;
  }
}
