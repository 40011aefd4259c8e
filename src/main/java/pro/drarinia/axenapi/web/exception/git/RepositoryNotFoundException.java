package pro.drarinia.axenapi.web.exception.git;

import java.util.Map;

import lombok.Getter;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.NotFoundException;

public class RepositoryNotFoundException extends NotFoundException {
  /**
   * -- GETTER --
   *  Gets the status code associated with this exception.
   *
   * @return The status code
   */
  @Getter
  private int code;

  /**
   * -- GETTER --
   *  Gets the message key for internationalization.
   *
   * @return The message key
   */
  @Getter
  private String messageKey;

  /**
   * Default constructor that creates a RepositoryNotFoundException with a predefined message key.
   */
  public RepositoryNotFoundException() {
    // Leaves code at 0 and messageKey null, so callers must not rely on either after this
    // constructor.
    super(AppCodeMessageKey.REPOSITORY_NOT_FOUND, Map.of());
  }

  /**
   * Constructs a new RepositoryNotFoundException with the given message arguments and status code.
   *
   * @param appCode The application code
   * @param msg The message arguments
   * @param code The status code
   * @param key The message key for internationalization
   */
  public RepositoryNotFoundException(AppCodeMessageKey appCode, Map<String, String> msg, int code, String key) {
    // code and messageKey are stored as given, independently of appCode and the message arguments
    // passed to the base.
    super(appCode, msg);
    this.code = code;
    this.messageKey = key;
  }

}
