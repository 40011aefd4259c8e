/*
 * Response body holding a single schema string under the JSON property schema, set through the
 * setter or the chainable schema method.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GenerateJsonSchemaPost200Response {

  private String schema;

  public GenerateJsonSchemaPost200Response() {
  }

  public GenerateJsonSchemaPost200Response schema(String schema) {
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
}

