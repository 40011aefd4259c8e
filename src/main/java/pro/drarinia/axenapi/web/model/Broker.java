/*
 * JSON description of a broker: id, name, type and url, all plain nullable fields with fluent
 * setters.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class Broker {

  /**
   * Boxed UUID, so Jackson reads it from its string form and leaves it null when the field is
   * absent.
   */
  private UUID id;

  private String name;

  /**
   * type and url are free strings; no set of types and no URL syntax is enforced here.
   */
  private String type;

  private String url;

  public Broker() {
  }

  public Broker id(UUID id) {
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

  public Broker name(String name) {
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

  public Broker type(String type) {
    this.type = type;
    return this;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Broker url(String url) {
    this.url = url;
    return this;
  }

  @JsonProperty("url")
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
