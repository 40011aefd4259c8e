/*
 * Unchecked exception that pairs a message with an AppCodeMessageKey, which Lombok's @Getter
 * exposes so a handler can read the application code.
 */
package pro.drarinia.axenapi.web.exception.docs;

import lombok.Getter;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

@Getter
public class DocsGenerationException extends RuntimeException {

  private final AppCodeMessageKey appCodeMessageKey;

  public DocsGenerationException(AppCodeMessageKey appCodeMessageKey, String message) {
    super(message);
    this.appCodeMessageKey = appCodeMessageKey;
  }
}
