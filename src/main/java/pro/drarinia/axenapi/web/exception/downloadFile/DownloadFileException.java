/*
 * AxenApiException subtype recording the id of the file a download failed for, plus a message. The
 * AppCodeMessageKey is handed to the superclass.
 */
package pro.drarinia.axenapi.web.exception.downloadFile;

import lombok.Getter;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;

@Getter
public class DownloadFileException extends AxenApiException {

  private final String fileId;

  /**
   * Lombok generates getMessage() for this field, so callers get this message rather than
   * Throwable's own.
   */
  @Getter
  private final String message;

  public DownloadFileException(
      final String fileId,
      final String message,
      final AppCodeMessageKey appCodeMessageKey
  ) {
    super(appCodeMessageKey);
    this.fileId = fileId;
    this.message = message;
  }
}
