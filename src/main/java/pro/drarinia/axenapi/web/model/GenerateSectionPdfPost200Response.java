/*
 * Holds the reply body of a successful section-PDF request: a numeric code, a message, a status
 * and a map of download links, each bound to JSON through the @JsonProperty getters and setters.
 * Values can be set through plain setters, through fluent methods that return this, or through the
 * nested Builder, which fills one instance and hands it out once. equals, hashCode, toString and
 * the Builder's copyOf each cover the same four fields, so a new field has to be added to all of
 * them.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.lang.Nullable;

@JsonTypeName("_generateSectionPdf_post_200_response")
public class GenerateSectionPdfPost200Response {

  private @Nullable Integer code;

  private @Nullable String message;

  private @Nullable String status;

  /**
   * Starts as an empty HashMap, so getDownloadLinks returns a non-null map unless the constructor,
   * a setter or downloadLinks(...) stores null.
   */
  @Valid
  private Map<String, String> downloadLinks = new HashMap<>();

  public GenerateSectionPdfPost200Response() {
    super();
  }

  public GenerateSectionPdfPost200Response(@Nullable Integer code, @Nullable String message, @Nullable String status, Map<String, String> downloadLinks) {
    this.code = code;
    this.message = message;
    this.status = status;
    // The map is stored by reference, not copied, so later changes made by the caller show up here
    // and in equals and hashCode.
    this.downloadLinks = downloadLinks;
  }

  /**
   * Fluent setter that returns this so calls chain, e.g. new
   * GenerateSectionPdfPost200Response().code(200).status("OK").
   */
  public GenerateSectionPdfPost200Response code(@Nullable Integer code) {
    this.code = code;
    return this;
  }

  /**
   * Message code
   * @return code
   */
  
  @Schema(name = "code", example = "50001", description = "Message code", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("code")
  public @Nullable Integer getCode() {
    return code;
  }

  @JsonProperty("code")
  public void setCode(@Nullable Integer code) {
    this.code = code;
  }

  public GenerateSectionPdfPost200Response message(@Nullable String message) {
    this.message = message;
    return this;
  }

  /**
   * Get message
   * @return message
   */
  
  @Schema(name = "message", example = "PDF documentation successfully generated.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("message")
  public @Nullable String getMessage() {
    return message;
  }

  @JsonProperty("message")
  public void setMessage(@Nullable String message) {
    this.message = message;
  }

  public GenerateSectionPdfPost200Response status(@Nullable String status) {
    this.status = status;
    return this;
  }

  /**
   * Get status
   * @return status
   */
  
  @Schema(name = "status", example = "OK", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("status")
  public @Nullable String getStatus() {
    return status;
  }

  @JsonProperty("status")
  public void setStatus(@Nullable String status) {
    this.status = status;
  }

  public GenerateSectionPdfPost200Response downloadLinks(Map<String, String> downloadLinks) {
    this.downloadLinks = downloadLinks;
    return this;
  }

  /**
   * Adds one link under its key; a key already present has its link replaced, as Map.put does.
   */
  public GenerateSectionPdfPost200Response putDownloadLinksItem(String key, String downloadLinksItem) {
    // Recreates the map when null was stored earlier, so adding an item still works after
    // setDownloadLinks(null).
    if (this.downloadLinks == null) {
      this.downloadLinks = new HashMap<>();
    }
    this.downloadLinks.put(key, downloadLinksItem);
    return this;
  }

  /**
   * Get downloadLinks
   * @return downloadLinks
   */
  
  @Schema(name = "downloadLinks", example = "{\"README.pdf\":\"http://localhost:8080/generateSectionPdf/output-abc123/documentation.pdf\"}", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("downloadLinks")
  public Map<String, String> getDownloadLinks() {
    return downloadLinks;
  }

  @JsonProperty("downloadLinks")
  public void setDownloadLinks(Map<String, String> downloadLinks) {
    this.downloadLinks = downloadLinks;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass instead of using instanceof means a subclass instance never equals a
    // plain one, even when all four fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GenerateSectionPdfPost200Response generateSectionPdfPost200Response = (GenerateSectionPdfPost200Response) o;
    return Objects.equals(this.code, generateSectionPdfPost200Response.code) &&
        Objects.equals(this.message, generateSectionPdfPost200Response.message) &&
        Objects.equals(this.status, generateSectionPdfPost200Response.status) &&
        Objects.equals(this.downloadLinks, generateSectionPdfPost200Response.downloadLinks);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal objects get equal hashes;
    // changing the shared map afterwards changes the hash.
    return Objects.hash(code, message, status, downloadLinks);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class GenerateSectionPdfPost200Response {\n");
    sb.append("    code: ").append(toIndentedString(code)).append("\n");
    sb.append("    message: ").append(toIndentedString(message)).append("\n");
    sb.append("    status: ").append(toIndentedString(status)).append("\n");
    sb.append("    downloadLinks: ").append(toIndentedString(downloadLinks)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(@Nullable Object o) {
    // Indents every line after the first, so a field whose own toString spans several lines stays
    // nested under its label; null prints as the text null.
    return o == null ? "null" : o.toString().replace("\n", "\n    ");
  }


  public static class Builder {

    /**
     * The single object this builder fills; build() sets it to null, after which any further
     * setter call on the same builder throws NullPointerException.
     */
    private GenerateSectionPdfPost200Response instance;

    public Builder() {
      this(new GenerateSectionPdfPost200Response());
    }

    protected Builder(GenerateSectionPdfPost200Response instance) {
      this.instance = instance;
    }

    /**
     * Shallow copy: the downloadLinks map is shared with value, so a later put through either
     * object is seen by both.
     */
    protected Builder copyOf(GenerateSectionPdfPost200Response value) { 
      this.instance.setCode(value.code);
      this.instance.setMessage(value.message);
      this.instance.setStatus(value.status);
      this.instance.setDownloadLinks(value.downloadLinks);
      return this;
    }

    public GenerateSectionPdfPost200Response.Builder code(Integer code) {
      this.instance.code(code);
      return this;
    }
    
    public GenerateSectionPdfPost200Response.Builder message(String message) {
      this.instance.message(message);
      return this;
    }
    
    public GenerateSectionPdfPost200Response.Builder status(String status) {
      this.instance.status(status);
      return this;
    }
    
    public GenerateSectionPdfPost200Response.Builder downloadLinks(Map<String, String> downloadLinks) {
      this.instance.downloadLinks(downloadLinks);
      return this;
    }
    
    /**
    * returns a built GenerateSectionPdfPost200Response instance.
    *
    * The builder is not reusable (NullPointerException)
    */
    public GenerateSectionPdfPost200Response build() {
      // The return value is taken before the finally block runs, so the caller still receives the
      // instance while the builder drops its own reference.
      try {
        return this.instance;
      } finally {
        // ensure that this.instance is not reused
        this.instance = null;
      }
    }

    @Override
    public String toString() {
      // After build() has run, this prints the instance as null.
      return getClass() + "=(" + instance + ")";
    }
  }

  /**
   * Create a builder with no initialized field.
   */
  public static GenerateSectionPdfPost200Response.Builder builder() {
    return new GenerateSectionPdfPost200Response.Builder();
  }

  /**
   * Create a builder with a shallow copy of this instance.
   */
  public GenerateSectionPdfPost200Response.Builder toBuilder() {
    // The copy goes into a fresh instance, so builder calls change that instance and not this one,
    // apart from the map both of them share.
    GenerateSectionPdfPost200Response.Builder builder = new GenerateSectionPdfPost200Response.Builder();
    return builder.copyOf(this);
  }

}
