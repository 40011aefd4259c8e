/*
 * Carries the result of a page move preview as a JSON data object: an optional page description,
 * the links pointing into the moved page (inbound), the links leaving it (outbound), the files
 * that would move, and warnings. The link lists hold PageMoveLinkImpact entries, and the nested
 * @Valid markers make Bean Validation cascade into each element. The four lists start empty and
 * grow through the add…Item methods, which recreate a list if it was set to null. The nested
 * Builder fills a single instance and hands it out once, and toBuilder copies list references, so
 * the copy and the source share lists.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.lang.Nullable;

/**
 * Результат предпросмотра переноса страницы (без изменения файлов).
 */

@Schema(name = "PageMovePreviewResponse", description = "Результат предпросмотра переноса страницы (без изменения файлов)")

public class PageMovePreviewResponse {

  @Nullable
  private PageMovePreviewResponsePage page;

  @Valid
  private List<@Valid PageMoveLinkImpact> inbound = new ArrayList<>();

  @Valid
  private List<@Valid PageMoveLinkImpact> outbound = new ArrayList<>();

  @Valid
  private List<String> files = new ArrayList<>();

  @Valid
  private List<String> warnings = new ArrayList<>();

  /**
   * Construct a new {@link PageMovePreviewResponse} with defaults
   */
  public PageMovePreviewResponse() {
    // Assigns fresh empty lists, so after this constructor each list getter returns an empty list
    // rather than null, and Jackson writes [] for each list.
    this.page = null;
    this.inbound = new ArrayList<>();
    this.outbound = new ArrayList<>();
    this.files = new ArrayList<>();
    this.warnings = new ArrayList<>();
  }

  /**
   * Construct a new {@link PageMovePreviewResponse} with all required parameters
   */
  public PageMovePreviewResponse(@Nullable PageMovePreviewResponsePage page, List<@Valid PageMoveLinkImpact> inbound, List<@Valid PageMoveLinkImpact> outbound, List<String> files, List<String> warnings) {
    // Stores the given lists as they are, without copying or null checks. Later changes to the
    // caller's lists show up here, and a null argument leaves that getter returning null until an
    // add…Item call replaces it.
    this.page = page;
    this.inbound = inbound;
    this.outbound = outbound;
    this.files = files;
    this.warnings = warnings;
  }

  public PageMovePreviewResponse page(@Nullable PageMovePreviewResponsePage page) {
    this.page = page;
    return this;
  }



  /**
   * Get page
   * @return page
   */
  @Valid 
  @Schema(name = "page", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("page")
  public @Nullable PageMovePreviewResponsePage getPage() {
    return page;
  }

  @JsonProperty("page")
  public void setPage(@Nullable PageMovePreviewResponsePage page) {
    this.page = page;
  }

  /**
   * Replaces the whole list reference. Null is accepted here, and addInboundItem later replaces it
   * with a new list.
   */
  public PageMovePreviewResponse inbound(List<@Valid PageMoveLinkImpact> inbound) {
    this.inbound = inbound;
    return this;
  }

  public PageMovePreviewResponse addInboundItem(PageMoveLinkImpact inboundItem) {
    // Recreates the list when the constructor, setter or fluent method left it null, so adding
    // never fails on a null list; after inbound(null), addInboundItem(x) leaves a one-element
    // list. A list passed in that does not support add, such as one from List.of, makes add throw
    // UnsupportedOperationException.
    if (this.inbound == null) {
      this.inbound = new ArrayList<>();
    }
    this.inbound.add(inboundItem);
    return this;
  }

  /**
   * Связи, входящие в переносимую страницу (страницы, чьи ссылки будут обновлены)
   * @return inbound
   */
  @Valid 
  @Schema(name = "inbound", description = "Связи, входящие в переносимую страницу (страницы, чьи ссылки будут обновлены)", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("inbound")
  public List<@Valid PageMoveLinkImpact> getInbound() {
    // Returns the live list rather than a copy, so a caller that adds to it changes this response.
    return inbound;
  }

  @JsonProperty("inbound")
  public void setInbound(List<@Valid PageMoveLinkImpact> inbound) {
    this.inbound = inbound;
  }

  public PageMovePreviewResponse outbound(List<@Valid PageMoveLinkImpact> outbound) {
    this.outbound = outbound;
    return this;
  }

  public PageMovePreviewResponse addOutboundItem(PageMoveLinkImpact outboundItem) {
    if (this.outbound == null) {
      this.outbound = new ArrayList<>();
    }
    this.outbound.add(outboundItem);
    return this;
  }

  /**
   * Исходящие связи переносимой страницы (ссылки, которые будут пересчитаны)
   * @return outbound
   */
  @Valid 
  @Schema(name = "outbound", description = "Исходящие связи переносимой страницы (ссылки, которые будут пересчитаны)", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("outbound")
  public List<@Valid PageMoveLinkImpact> getOutbound() {
    return outbound;
  }

  @JsonProperty("outbound")
  public void setOutbound(List<@Valid PageMoveLinkImpact> outbound) {
    this.outbound = outbound;
  }

  public PageMovePreviewResponse files(List<String> files) {
    this.files = files;
    return this;
  }

  public PageMovePreviewResponse addFilesItem(String filesItem) {
    if (this.files == null) {
      this.files = new ArrayList<>();
    }
    this.files.add(filesItem);
    return this;
  }

  /**
   * Относительные пути файлов страницы, которые будут перенесены (включая files/)
   * @return files
   */
  
  @Schema(name = "files", description = "Относительные пути файлов страницы, которые будут перенесены (включая files/)", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("files")
  public List<String> getFiles() {
    return files;
  }

  @JsonProperty("files")
  public void setFiles(List<String> files) {
    this.files = files;
  }

  public PageMovePreviewResponse warnings(List<String> warnings) {
    this.warnings = warnings;
    return this;
  }

  public PageMovePreviewResponse addWarningsItem(String warningsItem) {
    if (this.warnings == null) {
      this.warnings = new ArrayList<>();
    }
    this.warnings.add(warningsItem);
    return this;
  }

  /**
   * Предупреждения о невозможности/неполноте обновления ссылок
   * @return warnings
   */
  
  @Schema(name = "warnings", description = "Предупреждения о невозможности/неполноте обновления ссылок", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("warnings")
  public List<String> getWarnings() {
    return warnings;
  }

  @JsonProperty("warnings")
  public void setWarnings(List<String> warnings) {
    this.warnings = warnings;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PageMovePreviewResponse pageMovePreviewResponse = (PageMovePreviewResponse) o;
    // The lists compare with List.equals, element by element and in order, using
    // PageMoveLinkImpact.equals, so the same links in a different order make two responses
    // unequal.
    return Objects.equals(this.page, pageMovePreviewResponse.page) &&
        Objects.equals(this.inbound, pageMovePreviewResponse.inbound) &&
        Objects.equals(this.outbound, pageMovePreviewResponse.outbound) &&
        Objects.equals(this.files, pageMovePreviewResponse.files) &&
        Objects.equals(this.warnings, pageMovePreviewResponse.warnings);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal responses always share a hash
    // code.
    return Objects.hash(page, inbound, outbound, files, warnings);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PageMovePreviewResponse {\n");
    sb.append("    page: ").append(toIndentedString(page)).append("\n");
    // A list prints through its own toString, and toIndentedString shifts the lines of each nested
    // PageMoveLinkImpact four extra spaces under its label.
    sb.append("    inbound: ").append(toIndentedString(inbound)).append("\n");
    sb.append("    outbound: ").append(toIndentedString(outbound)).append("\n");
    sb.append("    files: ").append(toIndentedString(files)).append("\n");
    sb.append("    warnings: ").append(toIndentedString(warnings)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(@Nullable Object o) {
    return (o == null) ? "null" : o.toString().replace("\n", "\n    ");
  }

  /**
   * Create a builder with no initialized field.
   */
  public static class Builder {

    /**
     * The single response under construction. build hands it over and then nulls this field, so
     * later builder calls throw NullPointerException.
     */
    private PageMovePreviewResponse instance;

    public Builder() {
      this(new PageMovePreviewResponse());
    }

    protected Builder(PageMovePreviewResponse instance) {
      this.instance = instance;
    }

    /**
     * Copies the page reference and the four list references, not their contents. A builder made
     * by toBuilder therefore shares lists with the source, and addInboundItem on the built copy
     * also changes the original.
     */
    protected Builder copyOf(PageMovePreviewResponse value) { 
      this.instance.setPage(value.page);
      this.instance.setInbound(value.inbound);
      this.instance.setOutbound(value.outbound);
      this.instance.setFiles(value.files);
      this.instance.setWarnings(value.warnings);
      return this;
    }

    public Builder page(PageMovePreviewResponsePage page) {
      this.instance.page(page);
      return this;
    }
    
    public Builder inbound(List<PageMoveLinkImpact> inbound) {
      this.instance.inbound(inbound);
      return this;
    }
    
    public Builder outbound(List<PageMoveLinkImpact> outbound) {
      this.instance.outbound(outbound);
      return this;
    }
    
    public Builder files(List<String> files) {
      this.instance.files(files);
      return this;
    }
    
    public Builder warnings(List<String> warnings) {
      this.instance.warnings(warnings);
      return this;
    }
    
    /**
    * returns a built PageMovePreviewResponse instance.
    *
    * The builder is not reusable (NullPointerException)
    */
    public PageMovePreviewResponse build() {
      // The finally block clears the instance after the return value has been taken, so a second
      // build returns null.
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
    // The builder's methods replace whole lists on the copy without touching the source; only
    // in-place edits of a shared list reach both objects.
    Builder builder = new Builder();
    return builder.copyOf(this);
  }


}
