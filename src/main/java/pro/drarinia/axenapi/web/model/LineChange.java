/*
 * Describes one changed range of lines between an old and a new text: a change kind plus a start
 * and end line on each side. The nested TypeEnum reads and writes its constant name. Instances are
 * built either with the chainable setters or with the static builder(), whose Builder forwards
 * each call to the one LineChange it created up front and returns that same object from build().
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

public class LineChange {

  public enum TypeEnum {
    ADDED, DELETED, MODIFIED;

    @JsonValue
    public String getValue() {
      return name();
    }

    @JsonCreator
    public static TypeEnum fromValue(String value) {
      for (TypeEnum b : values()) {
        if (b.name().equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  private TypeEnum type;

  /**
   * Line fields are boxed and default to null; nothing here enforces start not exceeding end or
   * any relation between the old and new ranges.
   */
  private Integer oldStartLine;

  private Integer oldEndLine;

  private Integer newStartLine;

  private Integer newEndLine;

  public LineChange() {
  }

  public LineChange type(TypeEnum type) {
    this.type = type;
    return this;
  }

  @JsonProperty("type")
  public TypeEnum getType() {
    return type;
  }

  public void setType(TypeEnum type) {
    this.type = type;
  }

  public LineChange oldStartLine(Integer oldStartLine) {
    this.oldStartLine = oldStartLine;
    return this;
  }

  @JsonProperty("oldStartLine")
  public Integer getOldStartLine() {
    return oldStartLine;
  }

  public void setOldStartLine(Integer oldStartLine) {
    this.oldStartLine = oldStartLine;
  }

  public LineChange oldEndLine(Integer oldEndLine) {
    this.oldEndLine = oldEndLine;
    return this;
  }

  @JsonProperty("oldEndLine")
  public Integer getOldEndLine() {
    return oldEndLine;
  }

  public void setOldEndLine(Integer oldEndLine) {
    this.oldEndLine = oldEndLine;
  }

  public LineChange newStartLine(Integer newStartLine) {
    this.newStartLine = newStartLine;
    return this;
  }

  @JsonProperty("newStartLine")
  public Integer getNewStartLine() {
    return newStartLine;
  }

  public void setNewStartLine(Integer newStartLine) {
    this.newStartLine = newStartLine;
  }

  public LineChange newEndLine(Integer newEndLine) {
    this.newEndLine = newEndLine;
    return this;
  }

  @JsonProperty("newEndLine")
  public Integer getNewEndLine() {
    return newEndLine;
  }

  public void setNewEndLine(Integer newEndLine) {
    this.newEndLine = newEndLine;
  }

  public static class Builder {

    /**
     * Created once per Builder, so calling build() twice returns the same instance, and Builder
     * calls after build() still change the object already handed out.
     */
    private LineChange instance = new LineChange();

    public Builder type(TypeEnum type) {
      this.instance.type(type);
      return this;
    }

    public Builder oldStartLine(Integer oldStartLine) {
      this.instance.oldStartLine(oldStartLine);
      return this;
    }

    public Builder oldEndLine(Integer oldEndLine) {
      this.instance.oldEndLine(oldEndLine);
      return this;
    }

    public Builder newStartLine(Integer newStartLine) {
      this.instance.newStartLine(newStartLine);
      return this;
    }

    public Builder newEndLine(Integer newEndLine) {
      this.instance.newEndLine(newEndLine);
      return this;
    }

    public LineChange build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
