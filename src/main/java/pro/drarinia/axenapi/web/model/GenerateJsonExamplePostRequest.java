/*
 * Request body carrying one jsonSchema string, read through the setter under the property name on
 * its getter. If the body does not set it, it stays null.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GenerateJsonExamplePostRequest {

  private String jsonSchema;

  public GenerateJsonExamplePostRequest() {
  }

  public GenerateJsonExamplePostRequest jsonSchema(String jsonSchema) {
    this.jsonSchema = jsonSchema;
    return this;
  }

  @JsonProperty("jsonSchema")
  public String getJsonSchema() {
    return jsonSchema;
  }

  public void setJsonSchema(String jsonSchema) {
    this.jsonSchema = jsonSchema;
  }
}

