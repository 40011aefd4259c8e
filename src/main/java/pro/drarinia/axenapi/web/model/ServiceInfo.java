/*
 * Identifies a service by a UUID and a name, serialized as id and name; both are nullable and set
 * through chainable methods or setters.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class ServiceInfo {

  private UUID id;

  private String name;

  public ServiceInfo() {
  }

  public ServiceInfo id(UUID id) {
    this.id = id;
    return this;
  }

  @JsonProperty("id")
  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public ServiceInfo name(String name) {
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
}
