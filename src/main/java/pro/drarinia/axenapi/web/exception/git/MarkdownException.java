/*
 * Unchecked exception pairing a message with the HttpStatus a handler can send, read via
 * getHttpStatus().
 */
package pro.drarinia.axenapi.web.exception.git;

import lombok.Getter;

import org.springframework.http.HttpStatus;

public class MarkdownException extends RuntimeException {
  @Getter
  private final HttpStatus httpStatus;
  public MarkdownException(String message, HttpStatus httpStatus) {
    super(message);
    this.httpStatus = httpStatus;
  }
}
