package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Информация об относительных путях страницы
 **/

@Schema(
  name = "PageMovePreviewResponse_page",
  description = "Текущий и новый относительные пути переносимой страницы"
)
@JsonTypeName("PageMovePreviewResponse_page")
public class PageMovePreviewResponsePage {

  /**
   * Both paths may stay null, for example when a JSON body omits them.
   */
  @Nullable
  private String relativePath;

  @Nullable
  private String targetRelativePath;

  /**
   * Constructs a new <code>PageMovePreviewResponsePage</code> instance.
   */
  public PageMovePreviewResponsePage() {
  }

  /**
   * Constructs a new <code>PageMovePreviewResponsePage</code> instance.
   *
   * @param relativePath       Текущий относительный путь переносимой страницы
   * @param targetRelativePath Новый относительный путь страницы после переноса
   */
  public PageMovePreviewResponsePage(@Nullable String relativePath, @Nullable String targetRelativePath) {
    this.relativePath = relativePath;
    this.targetRelativePath = targetRelativePath;
  }

  public PageMovePreviewResponsePage relativePath(@Nullable String relativePath) {
    this.relativePath = relativePath;
    return this;
  }

  /**
   * Текущий относительный путь переносимой страницы
   * @return relativePath
   */

  @Schema(name = "relativePath", example = "section2/qqq.md", description = "Текущий относительный путь переносимой страницы", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("relativePath")
  public @Nullable String getRelativePath() {
    return relativePath;
  }

  @JsonProperty("relativePath")
  public void setRelativePath(@Nullable String relativePath) {
    this.relativePath = relativePath;
  }

  public PageMovePreviewResponsePage targetRelativePath(@Nullable String targetRelativePath) {
    this.targetRelativePath = targetRelativePath;
    return this;
  }

  /**
   * Новый относительный путь страницы после переноса
   * @return targetRelativePath
   */

  @Schema(name = "targetRelativePath", example = "section3/qqq.md", description = "Новый относительный путь страницы после переноса", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("targetRelativePath")
  public @Nullable String getTargetRelativePath() {
    return targetRelativePath;
  }

  @JsonProperty("targetRelativePath")
  public void setTargetRelativePath(@Nullable String targetRelativePath) {
    this.targetRelativePath = targetRelativePath;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes means a subclass instance never equals an instance of this class,
    // even with the same paths.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PageMovePreviewResponsePage pageMovePreviewResponsePage = (PageMovePreviewResponsePage) o;
    return Objects.equals(this.relativePath, pageMovePreviewResponsePage.relativePath) &&
        Objects.equals(this.targetRelativePath, pageMovePreviewResponsePage.targetRelativePath);
  }

  @Override
  public int hashCode() {
    // Built from the same two fields as equals, so equal objects always share a hash code. Either
    // field may be null.
    return Objects.hash(relativePath, targetRelativePath);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PageMovePreviewResponsePage {\n");
    sb.append("    relativePath: ").append(toIndentedString(relativePath)).append("\n");
    sb.append("    targetRelativePath: ").append(toIndentedString(targetRelativePath)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(@Nullable Object o) {
    // A null value prints as "null". In a multi-line value every line after the first is indented,
    // so "a\nb" becomes "a\n    b".
    return o == null ? "null" : o.toString().replace("\n", "\n    ");
  }
  
  /**
    * Create a builder with no initialized field.
    */
  public static class Builder {
  
    private PageMovePreviewResponsePage instance;
    
    public Builder() {
      this(new PageMovePreviewResponsePage());
    }

    protected Builder(PageMovePreviewResponsePage instance) {
      this.instance = instance;
    }
    
    protected Builder copyOf(PageMovePreviewResponsePage value) { 
        // Copies field references, so the copy and the source share the same String objects, which
        // cannot change.
        this.instance.setRelativePath(value.relativePath);
        this.instance.setTargetRelativePath(value.targetRelativePath);
      return this;
    }

    public Builder relativePath(String relativePath) {
      this.instance.relativePath(relativePath);
      return this;
    }
    
    public Builder targetRelativePath(String targetRelativePath) {
      this.instance.targetRelativePath(targetRelativePath);
      return this;
    }
    
    /**
    * returns a built PageMovePreviewResponsePage instance.
    *
    * The builder is not reusable (NullPointerException)
    */
    public PageMovePreviewResponsePage build() {
      // The finally clause clears the field only after the return value is taken. A second build()
      // therefore returns null, and any setter called afterwards throws NullPointerException.
      try {
        return this.instance;
      } finally {
        // ensure that this.instance is not reused
        this.instance = null;
      }
    }

    @Override
    public String toString() {
      // After build() the instance is null, so this prints "=(null)".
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
    // The builder wraps a fresh instance, so changes made through it never touch this object.
    Builder builder = new Builder();
    return builder.copyOf(this);
  }

}
