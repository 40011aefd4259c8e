/*
 * AxenApiException subtype that holds its own message and, through the longer constructor, the
 * EventGraphDTO and file name involved. The AppCodeMessageKey goes to the superclass.
 */
package pro.drarinia.axenapi.web.exception.eventGraph;

import lombok.Getter;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;
import pro.drarinia.axenapi.web.model.EventGraphDTO;

@Getter
public class OpenAPISpecParseException extends AxenApiException {

  private String fileName;
  private EventGraphDTO eventGraphDTO;

  /**
   * The Lombok getter for this field overrides Throwable.getMessage(), so the text passed here is
   * what callers see.
   */
  private String message;

  /**
   * In this short form fileName and eventGraphDTO stay null, so handlers reading them must allow
   * for null.
   */
  public OpenAPISpecParseException(
      final String message,
      final AppCodeMessageKey appCodeMessageKey
  ) {
    super(appCodeMessageKey);
    this.message = message;
  }

  public OpenAPISpecParseException(
      final String message,
      final EventGraphDTO eventGraphDTO,
      final String fileName,
      final AppCodeMessageKey appCodeMessageKey
  ) {
    super(appCodeMessageKey);
    this.eventGraphDTO = eventGraphDTO;
    this.message = message;
    this.fileName = fileName;
  }
}
