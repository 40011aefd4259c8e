/*
 * Carries one markdown link affected by a page move as a JSON data object: the page that holds the
 * link, whether the link points out of or into the moved page, the file and line where it sits,
 * its original text, the path it resolved to before the move, and its target. Jackson maps each
 * field to a JSON property of the same name. The nested enum turns the direction into the
 * lowercase strings "outgoing" and "incoming" in both directions. Instances are filled through the
 * all-argument constructor, the setters, the chaining methods that return this, or the nested
 * Builder, which hands out its single instance once and then drops it.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.Objects;
import java.util.UUID;

import org.springframework.lang.Nullable;

/**
 * Одна затронутая переносом ссылка (строка в markdown-файле).
 */

@Schema(name = "PageMoveLinkImpact", description = "Одна затронутая переносом ссылка (строка в markdown-файле)")

public class PageMoveLinkImpact {

  /**
   * Every field may stay null and none is marked required in the schema, so consumers must handle
   * an absent value for each one.
   */
  @Nullable
  private UUID pageUuid;

  /**
   * Направление связи относительно переносимой страницы
   */
  public enum DirectionEnum {
    /**
     * Each constant stores its exact wire string, and Jackson reads and writes that string rather
     * than the constant name, so OUTGOING appears as "outgoing" in JSON.
     */
    OUTGOING("outgoing"),
    
    INCOMING("incoming");

    /**
     * Never null, because both constants pass a string literal; toString and fromValue rely on
     * this.
     */
    private final String value;

    DirectionEnum(String value) {
      this.value = value;
    }

    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      // Returns the wire string as well, so logging and string concatenation show "incoming"
      // rather than INCOMING.
      return String.valueOf(value);
    }

    /**
     * Jackson calls this to deserialize a direction. It scans the constants in declaration order
     * and matches case-sensitively, so "incoming" yields INCOMING, while "Incoming" or null falls
     * through to the exception.
     */
    @JsonCreator
    public static DirectionEnum fromValue(String value) {
      for (DirectionEnum b : DirectionEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      // Any unmatched input, including null, ends here; for example "sideways" gives the message
      // Unexpected value 'sideways', and the exception aborts deserialization.
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  @Nullable
  private DirectionEnum direction;

  @Nullable
  private String sourceFilePath;

  /**
   * Boxed Integer, so an unknown line can be null instead of 0.
   */
  @Nullable
  private Integer lineNumber;

  @Nullable
  private String originalText;

  @Nullable
  private String oldResolvedPath;

  @Nullable
  private String linkTarget;

  /**
   * Construct a new {@link PageMoveLinkImpact} with defaults
   */
  public PageMoveLinkImpact() {
    // The explicit nulls match the field defaults. Jackson uses this no-argument constructor, then
    // calls the @JsonProperty setters, because the other constructor carries no @JsonCreator.
    this.pageUuid = null;
    this.direction = null;
    this.sourceFilePath = null;
    this.lineNumber = null;
    this.originalText = null;
    this.oldResolvedPath = null;
    this.linkTarget = null;
  }

  /**
   * Construct a new {@link PageMoveLinkImpact} with all required parameters
   */
  public PageMoveLinkImpact(@Nullable UUID pageUuid, @Nullable DirectionEnum direction, @Nullable String sourceFilePath, @Nullable Integer lineNumber, @Nullable String originalText, @Nullable String oldResolvedPath, @Nullable String linkTarget) {
    // Assigns all seven values as given, with no checks, so any of them may be null.
    this.pageUuid = pageUuid;
    this.direction = direction;
    this.sourceFilePath = sourceFilePath;
    this.lineNumber = lineNumber;
    this.originalText = originalText;
    this.oldResolvedPath = oldResolvedPath;
    this.linkTarget = linkTarget;
  }

  /**
   * Fluent setter that sets the field and returns this, so calls chain, e.g. new
   * PageMoveLinkImpact().pageUuid(id).lineNumber(12). The same pattern holds for the other fluent
   * methods, and the Builder delegates to them.
   */
  public PageMoveLinkImpact pageUuid(@Nullable UUID pageUuid) {
    this.pageUuid = pageUuid;
    return this;
  }



  /**
   * UUID страницы, в которой находится ссылка
   * @return pageUuid
   */
  @Valid
  @Schema(name = "pageUuid", description = "UUID страницы, в которой находится ссылка", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("pageUuid")
  public @Nullable UUID getPageUuid() {
    return pageUuid;
  }

  @JsonProperty("pageUuid")
  public void setPageUuid(@Nullable UUID pageUuid) {
    this.pageUuid = pageUuid;
  }

  public PageMoveLinkImpact direction(@Nullable DirectionEnum direction) {
    this.direction = direction;
    return this;
  }



  /**
   * Направление связи относительно переносимой страницы
   * @return direction
   */
  
  @Schema(name = "direction", description = "Направление связи относительно переносимой страницы", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("direction")
  public @Nullable DirectionEnum getDirection() {
    return direction;
  }

  @JsonProperty("direction")
  public void setDirection(@Nullable DirectionEnum direction) {
    this.direction = direction;
  }

  public PageMoveLinkImpact sourceFilePath(@Nullable String sourceFilePath) {
    this.sourceFilePath = sourceFilePath;
    return this;
  }



  /**
   * Относительный путь markdown-файла, содержащего ссылку
   * @return sourceFilePath
   */
  
  @Schema(name = "sourceFilePath", description = "Относительный путь markdown-файла, содержащего ссылку", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("sourceFilePath")
  public @Nullable String getSourceFilePath() {
    return sourceFilePath;
  }

  @JsonProperty("sourceFilePath")
  public void setSourceFilePath(@Nullable String sourceFilePath) {
    this.sourceFilePath = sourceFilePath;
  }

  public PageMoveLinkImpact lineNumber(@Nullable Integer lineNumber) {
    this.lineNumber = lineNumber;
    return this;
  }



  /**
   * Номер строки со ссылкой в файле
   * @return lineNumber
   */
  
  @Schema(name = "lineNumber", description = "Номер строки со ссылкой в файле", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("lineNumber")
  public @Nullable Integer getLineNumber() {
    return lineNumber;
  }

  @JsonProperty("lineNumber")
  public void setLineNumber(@Nullable Integer lineNumber) {
    this.lineNumber = lineNumber;
  }

  public PageMoveLinkImpact originalText(@Nullable String originalText) {
    this.originalText = originalText;
    return this;
  }



  /**
   * Исходный текст ссылки в markdown до пересчёта
   * @return originalText
   */
  
  @Schema(name = "originalText", description = "Исходный текст ссылки в markdown до пересчёта", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("originalText")
  public @Nullable String getOriginalText() {
    return originalText;
  }

  @JsonProperty("originalText")
  public void setOriginalText(@Nullable String originalText) {
    this.originalText = originalText;
  }

  public PageMoveLinkImpact oldResolvedPath(@Nullable String oldResolvedPath) {
    this.oldResolvedPath = oldResolvedPath;
    return this;
  }



  /**
   * Разрешённый путь, на который ссылка указывала до переноса
   * @return oldResolvedPath
   */
  
  @Schema(name = "oldResolvedPath", description = "Разрешённый путь, на который ссылка указывала до переноса", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("oldResolvedPath")
  public @Nullable String getOldResolvedPath() {
    return oldResolvedPath;
  }

  @JsonProperty("oldResolvedPath")
  public void setOldResolvedPath(@Nullable String oldResolvedPath) {
    this.oldResolvedPath = oldResolvedPath;
  }

  public PageMoveLinkImpact linkTarget(@Nullable String linkTarget) {
    this.linkTarget = linkTarget;
    return this;
  }



  /**
   * Текст ссылки (link target) в markdown
   * @return linkTarget
   */
  
  @Schema(name = "linkTarget", description = "Текст ссылки (link target) в markdown", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("linkTarget")
  public @Nullable String getLinkTarget() {
    return linkTarget;
  }

  @JsonProperty("linkTarget")
  public void setLinkTarget(@Nullable String linkTarget) {
    this.linkTarget = linkTarget;
  }

  @Override
  public boolean equals(Object o) {
    // Identity check that skips the field comparison when both references are the same object.
    if (this == o) {
      return true;
    }
    // Compares exact classes rather than using instanceof, so a subclass instance never equals a
    // base instance even when all fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PageMoveLinkImpact pageMoveLinkImpact = (PageMoveLinkImpact) o;
    // Compares all seven fields in a null-safe way, so two objects whose fields are all null are
    // equal.
    return Objects.equals(this.pageUuid, pageMoveLinkImpact.pageUuid) &&
        Objects.equals(this.direction, pageMoveLinkImpact.direction) &&
        Objects.equals(this.sourceFilePath, pageMoveLinkImpact.sourceFilePath) &&
        Objects.equals(this.lineNumber, pageMoveLinkImpact.lineNumber) &&
        Objects.equals(this.originalText, pageMoveLinkImpact.originalText) &&
        Objects.equals(this.oldResolvedPath, pageMoveLinkImpact.oldResolvedPath) &&
        Objects.equals(this.linkTarget, pageMoveLinkImpact.linkTarget);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal objects always get equal hash
    // codes and work as HashSet or HashMap keys.
    return Objects.hash(pageUuid, direction, sourceFilePath, lineNumber, originalText, oldResolvedPath, linkTarget);
  }

  @Override
  public String toString() {
    // Emits one line per field, e.g. "    lineNumber: 12", and null fields print as the word null.
    StringBuilder sb = new StringBuilder();
    sb.append("class PageMoveLinkImpact {\n");
    sb.append("    pageUuid: ").append(toIndentedString(pageUuid)).append("\n");
    sb.append("    direction: ").append(toIndentedString(direction)).append("\n");
    sb.append("    sourceFilePath: ").append(toIndentedString(sourceFilePath)).append("\n");
    sb.append("    lineNumber: ").append(toIndentedString(lineNumber)).append("\n");
    sb.append("    originalText: ").append(toIndentedString(originalText)).append("\n");
    sb.append("    oldResolvedPath: ").append(toIndentedString(oldResolvedPath)).append("\n");
    sb.append("    linkTarget: ").append(toIndentedString(linkTarget)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(@Nullable Object o) {
    // Indents the continuation lines of a multi-line value by four spaces so they nest under its
    // label; "a\nb" becomes "a\n    b" and the first line stays as it is.
    return (o == null) ? "null" : o.toString().replace("\n", "\n    ");
  }

  /**
   * Create a builder with no initialized field.
   */
  public static class Builder {

    /**
     * The single object under construction. Each builder method mutates it directly, and build
     * hands it over and then sets this field to null.
     */
    private PageMoveLinkImpact instance;

    public Builder() {
      // Starts from a fresh instance with every field null.
      this(new PageMoveLinkImpact());
    }

    protected Builder(PageMoveLinkImpact instance) {
      this.instance = instance;
    }

    /**
     * Copies all seven fields from value into the builder's instance, reading value's private
     * fields directly because the Builder is nested in the class.
     */
    protected Builder copyOf(PageMoveLinkImpact value) { 
      this.instance.setPageUuid(value.pageUuid);
      this.instance.setDirection(value.direction);
      this.instance.setSourceFilePath(value.sourceFilePath);
      this.instance.setLineNumber(value.lineNumber);
      this.instance.setOriginalText(value.originalText);
      this.instance.setOldResolvedPath(value.oldResolvedPath);
      this.instance.setLinkTarget(value.linkTarget);
      return this;
    }

    /**
     * Each builder method forwards to the matching fluent method on the instance; once build has
     * run the instance is null, so these calls throw NullPointerException.
     */
    public Builder pageUuid(UUID pageUuid) {
      this.instance.pageUuid(pageUuid);
      return this;
    }
    
    public Builder direction(DirectionEnum direction) {
      this.instance.direction(direction);
      return this;
    }
    
    public Builder sourceFilePath(String sourceFilePath) {
      this.instance.sourceFilePath(sourceFilePath);
      return this;
    }
    
    public Builder lineNumber(Integer lineNumber) {
      this.instance.lineNumber(lineNumber);
      return this;
    }
    
    public Builder originalText(String originalText) {
      this.instance.originalText(originalText);
      return this;
    }
    
    public Builder oldResolvedPath(String oldResolvedPath) {
      this.instance.oldResolvedPath(oldResolvedPath);
      return this;
    }
    
    public Builder linkTarget(String linkTarget) {
      this.instance.linkTarget(linkTarget);
      return this;
    }
    
    /**
    * returns a built PageMoveLinkImpact instance.
    *
    * The builder is not reusable (NullPointerException)
    */
    public PageMoveLinkImpact build() {
      // The finally block runs after the return value has been taken, so the caller receives the
      // instance while the builder loses it; a second build returns null rather than throwing.
      try {
        return this.instance;
      } finally {
        // ensure that this.instance is not reused
        this.instance = null;
      }
    }

    @Override
    public String toString() {
      // After build, this prints the instance as null.
      return getClass() + "=(" + instance + ")";
    }
  }

  /**
   * Create a builder with no initialized field (except for the default values).
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Create a builder with a shallow copy of this instance.
   */
  public Builder toBuilder() {
    // Copies this object's values into a new builder. Every field here is an immutable value
    // (UUID, String, Integer, enum), so changes made through the builder never reach this object.
    Builder builder = new Builder();
    return builder.copyOf(this);
  }


}
