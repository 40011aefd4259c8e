/*
 * Holds a request body description for an HTTP node as a mutable Jackson bean: an optional text, a
 * nullable required flag and a list of content entries. Each field can be set through a chainable
 * method that returns this or through a plain setter, and the getters carry the JSON property
 * names. Equality, hashing and toString all cover the same three fields, so two bodies with equal
 * text, flag and content lists compare equal.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HttpRequestBodyDTO {

  private String description;

  private Boolean required;

  /**
   * Starts as an empty list, so a new body returns an empty list from getContent until
   * content(null) or setContent(null) replaces it.
   */
  private List<HttpContentDTO> content = new ArrayList<>();

  public HttpRequestBodyDTO() {
  }

  public HttpRequestBodyDTO description(String description) {
    this.description = description;
    return this;
  }

  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public HttpRequestBodyDTO required(Boolean required) {
    this.required = required;
    return this;
  }

  @JsonProperty("required")
  public Boolean getRequired() {
    return required;
  }

  public void setRequired(Boolean required) {
    this.required = required;
  }

  /**
   * Stores the caller's list itself, so later changes to that list show through this object, its
   * equality and its hash code.
   */
  public HttpRequestBodyDTO content(List<HttpContentDTO> content) {
    this.content = content;
    return this;
  }

  @JsonProperty("content")
  public List<HttpContentDTO> getContent() {
    return content;
  }

  public void setContent(List<HttpContentDTO> content) {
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
    HttpRequestBodyDTO httpRequestBodyDTO = (HttpRequestBodyDTO) o;
    // Content is compared with List.equals, so the same entries in a different order make two
    // bodies unequal.
    return Objects.equals(this.description, httpRequestBodyDTO.description) &&
        Objects.equals(this.required, httpRequestBodyDTO.required) &&
        Objects.equals(this.content, httpRequestBodyDTO.content);
  }

  @Override
  public int hashCode() {
    return Objects.hash(description, required, content);
  }

  @Override
  public String toString() {
    return "HttpRequestBodyDTO{description=" + description + ", required=" + required + ", content=" + content + "}";
  }
}
