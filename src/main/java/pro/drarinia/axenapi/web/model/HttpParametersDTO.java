/*
 * Holds the three lists of HTTP request parameters (path, query and header) as a mutable bean that
 * Jackson maps to and from JSON by the getter property names. Bean Validation cascades into each
 * list element through the @Valid marks. Values come in through the constructors, plain setters,
 * fluent methods that return this, the add...Item methods or the nested Builder, and each of these
 * stores the list reference it is given without copying it. equals, hashCode, toString and
 * Builder.copyOf all read the same three fields, so a new field has to be added to each of them.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Schema(name = "HttpParametersDTO", description = "Параметры HTTP запроса")
public class HttpParametersDTO {

  /**
   * Starts as an empty list so a new instance serializes as an empty array rather than null; the
   * all-args constructor or a setter can still replace it with null.
   */
  @Valid
  private List<@Valid HttpParameterDTO> pathParameters = new ArrayList<>();

  @Valid
  private List<@Valid HttpParameterDTO> queryParameters = new ArrayList<>();

  @Valid
  private List<@Valid HttpParameterDTO> headerParameters = new ArrayList<>();
  /**
   * Default constructor
   */
  public HttpParametersDTO() {
    super();
  }

  /**
   * Stores the three references as given, so null arguments leave null fields and later changes to
   * the caller's lists show up here.
   */
  public HttpParametersDTO(List<@Valid HttpParameterDTO> pathParameters, List<@Valid HttpParameterDTO> queryParameters, List<@Valid HttpParameterDTO> headerParameters) {
    this.pathParameters = pathParameters;
    this.queryParameters = queryParameters;
    this.headerParameters = headerParameters;
  }

  public HttpParametersDTO pathParameters(List<@Valid HttpParameterDTO> pathParameters) {
    this.pathParameters = pathParameters;
    return this;
  }

  /**
   * Параметры пути (path parameters)
   * @return pathParameters
   */
  @Valid
  @Schema(name = "pathParameters", description = "Параметры пути (path parameters)", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("pathParameters")
  public List<@Valid HttpParameterDTO> getPathParameters() {
    return pathParameters;
  }

  public void setPathParameters(List<@Valid HttpParameterDTO> pathParameters) {
    this.pathParameters = pathParameters;
  }

  public HttpParametersDTO queryParameters(List<@Valid HttpParameterDTO> queryParameters) {
    this.queryParameters = queryParameters;
    return this;
  }

  /**
   * Параметры запроса (query parameters)
   * @return queryParameters
   */
  @Valid
  @Schema(name = "queryParameters", description = "Параметры запроса (query parameters)", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("queryParameters")
  public List<@Valid HttpParameterDTO> getQueryParameters() {
    return queryParameters;
  }

  public void setQueryParameters(List<@Valid HttpParameterDTO> queryParameters) {
    this.queryParameters = queryParameters;
  }

  public HttpParametersDTO headerParameters(List<@Valid HttpParameterDTO> headerParameters) {
    this.headerParameters = headerParameters;
    return this;
  }

  /**
   * Заголовки запроса (header parameters)
   * @return headerParameters
   */
  @Valid
  @Schema(name = "headerParameters", description = "Заголовки запроса (header parameters)", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("headerParameters")
  public List<@Valid HttpParameterDTO> getHeaderParameters() {
    return headerParameters;
  }

  public void setHeaderParameters(List<@Valid HttpParameterDTO> headerParameters) {
    this.headerParameters = headerParameters;
  }

  /**
   * List.equals compares elements in order, so the same parameters in a different order are not
   * equal; getClass rather than instanceof means a subclass instance never equals a plain one.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HttpParametersDTO httpParametersDTO = (HttpParametersDTO) o;
    return Objects.equals(this.pathParameters, httpParametersDTO.pathParameters) &&
        Objects.equals(this.queryParameters, httpParametersDTO.queryParameters) &&
        Objects.equals(this.headerParameters, httpParametersDTO.headerParameters);
  }

  @Override
  public int hashCode() {
    return Objects.hash(pathParameters, queryParameters, headerParameters);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class HttpParametersDTO {\n");
    sb.append("    pathParameters: ").append(toIndentedString(pathParameters)).append("\n");
    sb.append("    queryParameters: ").append(toIndentedString(queryParameters)).append("\n");
    sb.append("    headerParameters: ").append(toIndentedString(headerParameters)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Example: a nested value that prints as "a\nb" becomes "a\n    b", so its continuation lines
    // sit under the field label; null prints as the word null instead of throwing.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * Fills one HttpParametersDTO in place and hands that same object out from build; the builder
   * keeps no copy.
   */
  public static class Builder {

    private HttpParametersDTO instance;

    public Builder() {
      this(new HttpParametersDTO());
    }

    protected Builder(HttpParametersDTO instance) {
      this.instance = instance;
    }

    /**
     * Copies field references only: the builder's instance shares the three List objects with
     * value, so items added to one appear in the other.
     */
    protected Builder copyOf(HttpParametersDTO value) { 
      this.instance.setPathParameters(value.pathParameters);
      this.instance.setQueryParameters(value.queryParameters);
      this.instance.setHeaderParameters(value.headerParameters);
      return this;
    }

    public Builder pathParameters(List<HttpParameterDTO> pathParameters) {
      instance.pathParameters(pathParameters);
      return this;
    }
    
    public Builder queryParameters(List<HttpParameterDTO> queryParameters) {
      instance.queryParameters(queryParameters);
      return this;
    }
    
    public Builder headerParameters(List<HttpParameterDTO> headerParameters) {
      instance.headerParameters(headerParameters);
      return this;
    }
    
    /**
    * returns a built HttpParametersDTO instance.
    *
    * The builder instance must not be reused.
    */
    public HttpParametersDTO build() {
      // The finally clause runs after the return value is taken, so the caller still gets the
      // instance while the builder's field becomes null; any later builder setter then throws
      // NullPointerException and a second build returns null.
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
    // Starts from a fresh default instance and overwrites all three fields from this object, so
    // its empty default lists are replaced by this object's lists, including any nulls.
    Builder builder = new Builder();
    return builder.copyOf(this);
  }

  /**
   * Creates a list only when the field is null, after a null was set, then appends in place;
   * duplicates and null items are appended as they are.
   */
  public HttpParametersDTO addPathParametersItem(HttpParameterDTO pathParametersItem) {
    if (this.pathParameters == null) {
      this.pathParameters = new ArrayList<>();
    }
    this.pathParameters.add(pathParametersItem);
    return this;
  }

  

  /**
   * The item goes into whatever list is stored, which may be a list the caller passed in earlier.
   */
  public HttpParametersDTO addQueryParametersItem(HttpParameterDTO queryParametersItem) {
    if (this.queryParameters == null) {
      this.queryParameters = new ArrayList<>();
    }
    this.queryParameters.add(queryParametersItem);
    return this;
  }

  

  /**
   * Header counterpart of the two add methods above; it returns this so calls can be chained.
   */
  public HttpParametersDTO addHeaderParametersItem(HttpParameterDTO headerParametersItem) {
    if (this.headerParameters == null) {
      this.headerParameters = new ArrayList<>();
    }
    this.headerParameters.add(headerParametersItem);
    return this;
  }

  
}
