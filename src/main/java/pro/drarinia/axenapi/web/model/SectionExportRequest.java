package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Запрос на экспорт документации по разделам. Разделы выбираются по путям страниц дерева документации репозитория. 
 **/

@Schema(name = "SectionExportRequest", description = "Запрос на экспорт документации по разделам. Разделы выбираются по путям страниц дерева документации репозитория. ")
public class SectionExportRequest {

  @Valid
  private List<String> sections = new ArrayList<>();

  @Valid
  private List<String> serviceFilter = new ArrayList<>();

  /**
   * Constructs a new <code>SectionExportRequest</code> instance.
   */
  public SectionExportRequest() {
  }

  /**
   * Constructs a new <code>SectionExportRequest</code> instance.
   * @param sections Пути разделов дерева документации (например '/demo-scenarios'). Каждый раздел экспортируется вместе со всеми подстраницами и вложениями. 
   */
  public SectionExportRequest(List<String> sections) {
    // serviceFilter keeps its default empty list here, not null.
    this.sections = sections;
  }

  /**
   * Constructs a new <code>SectionExportRequest</code> instance.
   * @param sections Пути разделов дерева документации (например '/demo-scenarios'). Каждый раздел экспортируется вместе со всеми подстраницами и вложениями. 
   * @param serviceFilter Опционально. Пути страниц, для которых строить приложение «Спецификации API» (сервисы, связанные с этими страницами). По умолчанию — значения из sections. 
   */
  public SectionExportRequest(List<String> sections, List<String> serviceFilter) {
    this.sections = sections;
    this.serviceFilter = serviceFilter;
  }

  /**
   * Stores the given list itself, not a copy. Later changes to the caller's list show up here.
   * addSectionsItem then also changes the caller's list, or throws UnsupportedOperationException
   * if that list is unmodifiable.
   */
  public SectionExportRequest sections(List<String> sections) {
    this.sections = sections;
    return this;
  }

  public SectionExportRequest addSectionsItem(String sectionsItem) {
    // Sections can become null through a setter or constructor. The list is re-created so that
    // adding still works.
    if (this.sections == null) {
      this.sections = new ArrayList<>();
    }
    this.sections.add(sectionsItem);
    return this;
  }

  /**
   * Пути разделов дерева документации (например '/demo-scenarios'). Каждый раздел экспортируется вместе со всеми подстраницами и вложениями. 
   * @return sections
   */
  @NotNull 
  @Schema(name = "sections", example = "[\"/demo-scenarios\"]", description = "Пути разделов дерева документации (например '/demo-scenarios'). Каждый раздел экспортируется вместе со всеми подстраницами и вложениями. ", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("sections")
  public List<String> getSections() {
    return sections;
  }

  @JsonProperty("sections")
  public void setSections(List<String> sections) {
    this.sections = sections;
  }

  public SectionExportRequest serviceFilter(List<String> serviceFilter) {
    this.serviceFilter = serviceFilter;
    return this;
  }

  public SectionExportRequest addServiceFilterItem(String serviceFilterItem) {
    if (this.serviceFilter == null) {
      this.serviceFilter = new ArrayList<>();
    }
    this.serviceFilter.add(serviceFilterItem);
    return this;
  }

  /**
   * Опционально. Пути страниц, для которых строить приложение «Спецификации API» (сервисы, связанные с этими страницами). По умолчанию — значения из sections. 
   * @return serviceFilter
   */

  @Schema(name = "serviceFilter", description = "Опционально. Пути страниц, для которых строить приложение «Спецификации API» (сервисы, связанные с этими страницами). По умолчанию — значения из sections. ", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("serviceFilter")
  public List<String> getServiceFilter() {
    return serviceFilter;
  }

  @JsonProperty("serviceFilter")
  public void setServiceFilter(List<String> serviceFilter) {
    this.serviceFilter = serviceFilter;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SectionExportRequest sectionExportRequest = (SectionExportRequest) o;
    // An empty list and null are not equal here. A request with serviceFilter [] differs from one
    // with serviceFilter null.
    return Objects.equals(this.sections, sectionExportRequest.sections) &&
        Objects.equals(this.serviceFilter, sectionExportRequest.serviceFilter);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sections, serviceFilter);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class SectionExportRequest {\n");
    sb.append("    sections: ").append(toIndentedString(sections)).append("\n");
    sb.append("    serviceFilter: ").append(toIndentedString(serviceFilter)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces (except the first line).
   */
  private String toIndentedString(@Nullable Object o) {
    // Null prints as "null". If an element's text spans several lines, each line after the first
    // is indented by four spaces.
    return o == null ? "null" : o.toString().replace("\n", "\n    ");
  }
  
  /**
    * Create a builder with no initialized field.
    */
  public static class Builder {
  
    private SectionExportRequest instance;
    
    public Builder() {
      this(new SectionExportRequest());
    }

    protected Builder(SectionExportRequest instance) {
      this.instance = instance;
    }
    
    protected Builder copyOf(SectionExportRequest value) { 
        // Copies list references, so the built copy shares both lists with the source. Adding an
        // item to one shows in the other.
        this.instance.setSections(value.sections);
        this.instance.setServiceFilter(value.serviceFilter);
      return this;
    }

    public Builder sections(List<String> sections) {
      this.instance.sections(sections);
      return this;
    }
    
    public Builder serviceFilter(List<String> serviceFilter) {
      this.instance.serviceFilter(serviceFilter);
      return this;
    }
    
    /**
    * returns a built SectionExportRequest instance.
    *
    * The builder is not reusable (NullPointerException)
    */
    public SectionExportRequest build() {
      // The finally clause clears the field only after the return value is taken. A second build()
      // therefore returns null, and later builder calls throw NullPointerException.
      try {
        return this.instance;
      } finally {
        // ensure that this.instance is not reused
        this.instance = null;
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
    Builder builder = new Builder();
    return builder.copyOf(this);
  }

}
