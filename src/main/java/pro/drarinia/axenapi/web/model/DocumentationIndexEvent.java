/*
 * Immutable message carrying a type string and three optional payload fields. It can only be built
 * through the three static factories because the constructor is private. Each factory fills the
 * type and just the payload fields that belong to it, leaving the rest null. There are no setters,
 * so an event never changes after creation.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Message sent over STOMP to {@code /topic/documentation.index.<repositoryId>} after indexing.
 */
public class DocumentationIndexEvent {

  private final String type;

  private final Integer changedPages;

  private final Integer problemsCount;

  private final String message;

  private DocumentationIndexEvent(String type, Integer changedPages, Integer problemsCount, String message) {
    this.type = type;
    this.changedPages = changedPages;
    this.problemsCount = problemsCount;
    this.message = message;
  }

  /**
   * For example, updated(3) yields type INDEX_UPDATED with changedPages 3, while problemsCount and
   * message are null; the int argument is boxed into the Integer field.
   */
  public static DocumentationIndexEvent updated(int changedPages) {
    return new DocumentationIndexEvent("INDEX_UPDATED", changedPages, null, null);
  }

  /**
   * Puts the reason into message and leaves both counts null.
   */
  public static DocumentationIndexEvent failed(String reason) {
    return new DocumentationIndexEvent("INDEX_UPDATE_FAILED", null, null, reason);
  }

  /**
   * Sets problemsCount and message together but leaves changedPages null.
   */
  public static DocumentationIndexEvent pageProblems(int problemsCount, String message) {
    return new DocumentationIndexEvent("INDEX_PAGE_PROBLEMS", null, problemsCount, message);
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @JsonProperty("changedPages")
  public Integer getChangedPages() {
    return changedPages;
  }

  @JsonProperty("problemsCount")
  public Integer getProblemsCount() {
    return problemsCount;
  }

  @JsonProperty("message")
  public String getMessage() {
    return message;
  }
}
