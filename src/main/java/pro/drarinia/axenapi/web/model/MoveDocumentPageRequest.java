/*
 * Carries a request to move one document page into another directory, optionally at a given
 * position there, as a mutable bean that Jackson maps by the getter property names.
 * destinationDirectory and page are required only through @NotNull on their getters, and @Valid
 * also sends validation into page; order may be absent. Instances are built through the
 * constructors, fluent methods, setters or the nested Builder. equals, hashCode and toString all
 * read the same three fields.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Objects;

import org.springframework.lang.Nullable;

public class MoveDocumentPageRequest {

  private String destinationDirectory;

  private DocumentPageRef page;

  /**
   * A boxed Integer, so an absent order stays null and is kept apart from 0; nothing here checks
   * its range.
   */
  @Nullable
  private Integer order;
  /**
   * Default constructor
   */
  public MoveDocumentPageRequest() {
    super();
  }

  /**
   * Constructor with only required parameters
   */
  public MoveDocumentPageRequest(String destinationDirectory, DocumentPageRef page) {
    // Sets only the two required fields; order stays null.
    this.destinationDirectory = destinationDirectory;
    this.page = page;
  }

  public MoveDocumentPageRequest(String destinationDirectory, DocumentPageRef page, @Nullable Integer order) {
    this.destinationDirectory = destinationDirectory;
    this.page = page;
    this.order = order;
  }

  public MoveDocumentPageRequest destinationDirectory(String destinationDirectory) {
    this.destinationDirectory = destinationDirectory;
    return this;
  }

  /**
   * Относительный путь каталога, куда переносится страница
   * @return destinationDirectory
   */
  @NotNull 
  @Schema(name = "destinationDirectory", example = "documentation/article/section2", description = "Относительный путь каталога, куда переносится страница", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("destinationDirectory")
  public String getDestinationDirectory() {
    return destinationDirectory;
  }

  public void setDestinationDirectory(String destinationDirectory) {
    this.destinationDirectory = destinationDirectory;
  }

  public MoveDocumentPageRequest page(DocumentPageRef page) {
    this.page = page;
    return this;
  }

  /**
   * Get page
   * @return page
   */
  @NotNull @Valid 
  @Schema(name = "page", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("page")
  public DocumentPageRef getPage() {
    return page;
  }

  public void setPage(DocumentPageRef page) {
    this.page = page;
  }

  public MoveDocumentPageRequest order(Integer order) {
    this.order = order;
    return this;
  }

  /**
   * Порядковый номер страницы в новом месте
   * @return order
   */
  
  @Schema(name = "order", example = "2", description = "Порядковый номер страницы в новом месте", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("order")
  public Integer getOrder() {
    return order;
  }

  public void setOrder(Integer order) {
    this.order = order;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MoveDocumentPageRequest moveDocumentPageRequest = (MoveDocumentPageRequest) o;
    // Two requests are equal only when directory, page and order all match; a null order matches
    // only another null order.
    return Objects.equals(this.destinationDirectory, moveDocumentPageRequest.destinationDirectory) &&
        Objects.equals(this.page, moveDocumentPageRequest.page) &&
        Objects.equals(this.order, moveDocumentPageRequest.order);
  }

  @Override
  public int hashCode() {
    return Objects.hash(destinationDirectory, page, order);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class MoveDocumentPageRequest {\n");
    sb.append("    destinationDirectory: ").append(toIndentedString(destinationDirectory)).append("\n");
    sb.append("    page: ").append(toIndentedString(page)).append("\n");
    sb.append("    order: ").append(toIndentedString(order)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Example: a page reference whose toString is "p\nq" becomes "p\n    q"; null fields print as
    // null.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * Mutates one instance made by the no-arg constructor, so every field starts null until a
   * builder method sets it.
   */
  public static class Builder {

    private MoveDocumentPageRequest instance;

    public Builder() {
      this(new MoveDocumentPageRequest());
    }

    protected Builder(MoveDocumentPageRequest instance) {
      this.instance = instance;
    }

    /**
     * Copies references, so the page object is shared with value and not cloned.
     */
    protected Builder copyOf(MoveDocumentPageRequest value) { 
      this.instance.setDestinationDirectory(value.destinationDirectory);
      this.instance.setPage(value.page);
      this.instance.setOrder(value.order);
      return this;
    }

    public Builder destinationDirectory(String destinationDirectory) {
      instance.destinationDirectory(destinationDirectory);
      return this;
    }
    
    public Builder page(DocumentPageRef page) {
      instance.page(page);
      return this;
    }
    
    public Builder order(Integer order) {
      instance.order(order);
      return this;
    }
    
    /**
    * returns a built MoveDocumentPageRequest instance.
    *
    * The builder instance must not be reused.
    */
    public MoveDocumentPageRequest build() {
      // The field is cleared in finally after the return value is captured, so later builder
      // setters throw NullPointerException and a second build returns null.
      try {
        return instance;
      } finally {
        // ensure that this.instance is not reused
        instance = null;
      }
    }

    @Override
    public String toString() {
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
    // The result shares its page reference with this object, so changes made through that page
    // object appear in both.
    Builder builder = new Builder();
    return builder.copyOf(this);
  }

}
