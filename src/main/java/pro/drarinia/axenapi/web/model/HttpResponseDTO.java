/*
 * Describes one HTTP response as a mutable bean that Jackson reads and writes by the getter
 * property names: a status code, an optional description, header parameters and content entries
 * for each media type. Only statusCode is marked required, through @NotNull on its getter, which
 * Bean Validation checks; no constructor or setter rejects null itself. The fluent methods,
 * setters, add...Item methods and the nested Builder all store references without copying. equals,
 * hashCode and toString read the same four fields.
 */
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
 * Описание HTTP ответа
 */

@Schema(name = "HttpResponseDTO", description = "Описание HTTP ответа")
public class HttpResponseDTO {

  private HttpStatusCodeEnum statusCode;

  @Nullable
  private String description;

  /**
   * Both lists default to empty, so a response built with only a status code serializes headers
   * and content as empty arrays.
   */
  @Valid
  private List<@Valid HttpParameterDTO> headers = new ArrayList<>();

  @Valid
  private List<@Valid HttpContentDTO> content = new ArrayList<>();
  /**
   * Default constructor
   */
  public HttpResponseDTO() {
    super();
  }

  /**
   * Constructor with only required parameters
   */
  public HttpResponseDTO(HttpStatusCodeEnum statusCode) {
    // Leaves description null and keeps the empty default lists for headers and content.
    this.statusCode = statusCode;
  }

  /**
   * Replaces the default lists with the given references, so a null argument leaves a null field.
   */
  public HttpResponseDTO(HttpStatusCodeEnum statusCode, @Nullable String description, List<@Valid HttpParameterDTO> headers, List<@Valid HttpContentDTO> content) {
    this.statusCode = statusCode;
    this.description = description;
    this.headers = headers;
    this.content = content;
  }

  public HttpResponseDTO statusCode(HttpStatusCodeEnum statusCode) {
    this.statusCode = statusCode;
    return this;
  }

  /**
   * Код статуса HTTP ответа
   * @return statusCode
   */
  @NotNull @Valid 
  @Schema(name = "statusCode", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("statusCode")
  public HttpStatusCodeEnum getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(HttpStatusCodeEnum statusCode) {
    this.statusCode = statusCode;
  }

  public HttpResponseDTO description(String description) {
    this.description = description;
    return this;
  }

  /**
   * Описание ответа
   * @return description
   */
  
  @Schema(name = "description", example = "Успешное создание пользователя", description = "Описание ответа", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public HttpResponseDTO headers(List<@Valid HttpParameterDTO> headers) {
    this.headers = headers;
    return this;
  }

  /**
   * Заголовки ответа
   * @return headers
   */
  @Valid
  @Schema(name = "headers", description = "Заголовки ответа", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("headers")
  public List<@Valid HttpParameterDTO> getHeaders() {
    return headers;
  }

  public void setHeaders(List<@Valid HttpParameterDTO> headers) {
    this.headers = headers;
  }

  public HttpResponseDTO content(List<@Valid HttpContentDTO> content) {
    this.content = content;
    return this;
  }

  /**
   * Содержимое ответа для различных media types
   * @return content
   */
  @Valid
  @Schema(name = "content", description = "Содержимое ответа для различных media types", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("content")
  public List<@Valid HttpContentDTO> getContent() {
    return content;
  }

  public void setContent(List<@Valid HttpContentDTO> content) {
    this.content = content;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HttpResponseDTO httpResponseDTO = (HttpResponseDTO) o;
    // A null description equals only another null description, and the two lists must hold equal
    // elements in the same order.
    return Objects.equals(this.statusCode, httpResponseDTO.statusCode) &&
        Objects.equals(this.description, httpResponseDTO.description) &&
        Objects.equals(this.headers, httpResponseDTO.headers) &&
        Objects.equals(this.content, httpResponseDTO.content);
  }

  @Override
  public int hashCode() {
    return Objects.hash(statusCode, description, headers, content);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class HttpResponseDTO {\n");
    sb.append("    statusCode: ").append(toIndentedString(statusCode)).append("\n");
    sb.append("    description: ").append(toIndentedString(description)).append("\n");
    sb.append("    headers: ").append(toIndentedString(headers)).append("\n");
    sb.append("    content: ").append(toIndentedString(content)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A nested value that prints as "x\ny", such as a content entry, comes out as "x\n    y" so it
    // lines up under its label.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * Works on one live instance made by the no-arg constructor, so statusCode starts null and the
   * lists start empty.
   */
  public static class Builder {

    private HttpResponseDTO instance;

    public Builder() {
      this(new HttpResponseDTO());
    }

    protected Builder(HttpResponseDTO instance) {
      this.instance = instance;
    }

    /**
     * Shallow: the headers and content lists become shared between value and the builder's
     * instance.
     */
    protected Builder copyOf(HttpResponseDTO value) { 
      this.instance.setStatusCode(value.statusCode);
      this.instance.setDescription(value.description);
      this.instance.setHeaders(value.headers);
      this.instance.setContent(value.content);
      return this;
    }

    public Builder statusCode(HttpStatusCodeEnum statusCode) {
      instance.statusCode(statusCode);
      return this;
    }
    
    public Builder description(String description) {
      instance.description(description);
      return this;
    }
    
    public Builder headers(List<HttpParameterDTO> headers) {
      instance.headers(headers);
      return this;
    }
    
    public Builder content(List<HttpContentDTO> content) {
      instance.content(content);
      return this;
    }
    
    /**
    * returns a built HttpResponseDTO instance.
    *
    * The builder instance must not be reused.
    */
    public HttpResponseDTO build() {
      // The field is cleared after the return value is captured, so later setter calls on this
      // builder throw NullPointerException and a second build returns null.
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
    // Gives a separate HttpResponseDTO object whose lists are the same objects as this one's, so
    // addHeadersItem or addContentItem on either object changes both.
    Builder builder = new Builder();
    return builder.copyOf(this);
  }

  /**
   * Makes an empty list only when the field was set to null, then appends the item without
   * checking for duplicates or null.
   */
  public HttpResponseDTO addHeadersItem(HttpParameterDTO headersItem) {
    if (this.headers == null) {
      this.headers = new ArrayList<>();
    }
    this.headers.add(headersItem);
    return this;
  }

  

  /**
   * Content entries follow the same rule: create the list only if it is null, then append.
   */
  public HttpResponseDTO addContentItem(HttpContentDTO contentItem) {
    if (this.content == null) {
      this.content = new ArrayList<>();
    }
    this.content.add(contentItem);
    return this;
  }

  
}
