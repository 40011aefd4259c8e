/*
 * Describes one HTTP parameter by name, description, a Boolean required flag and a schema kept as
 * a string. equals, hashCode and toString each use all four fields.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class HttpParameterDTO {

  private String name;

  private String description;

  /**
   * A wrapper Boolean, so a missing required value stays null, and equals treats null as different
   * from false.
   */
  private Boolean required;

  private String schema;

  public HttpParameterDTO() {
  }

  public HttpParameterDTO name(String name) {
    this.name = name;
    return this;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public HttpParameterDTO description(String description) {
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

  public HttpParameterDTO required(Boolean required) {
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

  public HttpParameterDTO schema(String schema) {
    this.schema = schema;
    return this;
  }

  @JsonProperty("schema")
  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass match means a subclass instance with the same four fields is not equal to a
    // plain HttpParameterDTO.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HttpParameterDTO httpParameterDTO = (HttpParameterDTO) o;
    return Objects.equals(this.name, httpParameterDTO.name) &&
        Objects.equals(this.description, httpParameterDTO.description) &&
        Objects.equals(this.required, httpParameterDTO.required) &&
        Objects.equals(this.schema, httpParameterDTO.schema);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal parameters share a hash code.
    // Changing any field after the object is put into a HashSet, or used as a HashMap key, makes
    // that entry unreachable by lookup.
    return Objects.hash(name, description, required, schema);
  }

  @Override
  public String toString() {
    return "HttpParameterDTO{name=" + name + ", description=" + description + ", required=" + required + ", schema=" + schema + "}";
  }
}
