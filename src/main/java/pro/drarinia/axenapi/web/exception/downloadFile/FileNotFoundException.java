/*
 * Unchecked exception carrying a message and a file id. It is unrelated to the checked
 * java.io.FileNotFoundException.
 */
package pro.drarinia.axenapi.web.exception.downloadFile;

import lombok.Getter;

@Getter
public class FileNotFoundException extends RuntimeException {

  private final String fileId;

  public FileNotFoundException(final String fileId, final String message) {
    super(message);
    this.fileId = fileId;
  }
}
