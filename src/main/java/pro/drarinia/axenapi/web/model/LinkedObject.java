/*
 * Refers to one object by its kind and UUID, with the kind written as its constant name such as
 * SERVICE or LINK. It can be made through the two-argument constructor or the chainable setters,
 * and it has no equals or hashCode, so comparisons go by identity.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.UUID;

public class LinkedObject {

  public enum TypeEnum {
    SERVICE, TOPIC, HTTP, EVENT, LINK;

    @JsonValue
    public String getValue() {
      return name();
    }

    @JsonCreator
    public static TypeEnum fromValue(String value) {
      for (TypeEnum b : values()) {
        if (b.name().equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  private TypeEnum type;

  private UUID id;

  public LinkedObject() {
  }

  public LinkedObject(TypeEnum type, UUID id) {
    this.type = type;
    this.id = id;
  }

  public LinkedObject type(TypeEnum type) {
    this.type = type;
    return this;
  }

  @JsonProperty("type")
  public TypeEnum getType() {
    return type;
  }

  public void setType(TypeEnum type) {
    this.type = type;
  }

  public LinkedObject id(UUID id) {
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
}
