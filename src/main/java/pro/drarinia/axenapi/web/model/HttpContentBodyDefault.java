/*
 * One implementation of HttpContentBody, pairing a media type string with a schema string. The
 * type getter is the type id written for the interface, and equals, hashCode and toString cover
 * exactly these two fields.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeId;

import java.util.Objects;

public class HttpContentBodyDefault implements HttpContentBody {

  private String type;

  private String schema;

  public HttpContentBodyDefault() {
  }

  public HttpContentBodyDefault type(String type) {
    this.type = type;
    return this;
  }

  /**
   * The media type, written once as the type id of {@link HttpContentBody}.
   */
  @JsonTypeId
  @JsonProperty("type")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public HttpContentBodyDefault schema(String schema) {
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
    // Uses getClass rather than instanceof, so an instance never equals another HttpContentBody
    // implementation or a subclass, even when the fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HttpContentBodyDefault httpContentBodyDefault = (HttpContentBodyDefault) o;
    return Objects.equals(this.type, httpContentBodyDefault.type) &&
        Objects.equals(this.schema, httpContentBodyDefault.schema);
  }

  @Override
  public int hashCode() {
    // Objects.hash over the same two fields that equals compares keeps the hashes of equal objects
    // equal, and either field may be null.
    return Objects.hash(type, schema);
  }

  @Override
  public String toString() {
    return "HttpContentBodyDefault{type=" + type + ", schema=" + schema + "}";
  }
}
