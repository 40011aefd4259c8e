/*
 * Unchecked exception that carries a whole GenerateSpecPost200Response, read through
 * getResponse(). No message is passed up, so getMessage() returns null.
 */
package pro.drarinia.axenapi.web.exception.docs;

import lombok.Getter;

import pro.drarinia.axenapi.web.model.GenerateSpecPost200Response;

@Getter
public class SpecGenerationException extends RuntimeException {

  private final GenerateSpecPost200Response response;

  public SpecGenerationException(GenerateSpecPost200Response response) {
    this.response = response;
  }
}
