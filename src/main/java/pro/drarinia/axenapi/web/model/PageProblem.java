/*
 * Describes one problem found on a page: a free-form type string, a severity of ERROR or WARNING,
 * a blocking flag, cause and remedy texts and optional details. Severity is written as its
 * constant name and parsed back by exact name. Details uses JsonNullable so that a value that was
 * never given can be told apart from an explicit null.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import org.openapitools.jackson.nullable.JsonNullable;

public class PageProblem {

  public enum SeverityEnum {
    ERROR, WARNING;

    @JsonValue
    public String getValue() {
      return name();
    }

    @JsonCreator
    public static SeverityEnum fromValue(String value) {
      for (SeverityEnum b : values()) {
        if (b.name().equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  private String type;

  private SeverityEnum severity;

  /**
   * Independent of severity: nothing here forces a WARNING to be non-blocking or an ERROR to be
   * blocking.
   */
  private Boolean blocking;

  private String cause;

  private String remedy;

  /**
   * Starts as JsonNullable.undefined(), meaning no value was given, which differs from
   * JsonNullable.of(null), an explicit null; isPresent() tells the two apart.
   */
  private JsonNullable<String> details = JsonNullable.undefined();

  public PageProblem() {
  }

  public PageProblem type(String type) {
    this.type = type;
    return this;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public PageProblem severity(SeverityEnum severity) {
    this.severity = severity;
    return this;
  }

  @JsonProperty("severity")
  public SeverityEnum getSeverity() {
    return severity;
  }

  public void setSeverity(SeverityEnum severity) {
    this.severity = severity;
  }

  public PageProblem blocking(Boolean blocking) {
    this.blocking = blocking;
    return this;
  }

  @JsonProperty("blocking")
  public Boolean getBlocking() {
    return blocking;
  }

  public void setBlocking(Boolean blocking) {
    this.blocking = blocking;
  }

  public PageProblem cause(String cause) {
    this.cause = cause;
    return this;
  }

  @JsonProperty("cause")
  public String getCause() {
    return cause;
  }

  public void setCause(String cause) {
    this.cause = cause;
  }

  public PageProblem remedy(String remedy) {
    this.remedy = remedy;
    return this;
  }

  @JsonProperty("remedy")
  public String getRemedy() {
    return remedy;
  }

  public void setRemedy(String remedy) {
    this.remedy = remedy;
  }

  /**
   * Replaces the wrapper itself; a plain null argument stores a null reference, not
   * JsonNullable.undefined(), so getDetails() then returns null.
   */
  public PageProblem details(JsonNullable<String> details) {
    this.details = details;
    return this;
  }

  @JsonProperty("details")
  public JsonNullable<String> getDetails() {
    return details;
  }

  public void setDetails(JsonNullable<String> details) {
    this.details = details;
  }
}
