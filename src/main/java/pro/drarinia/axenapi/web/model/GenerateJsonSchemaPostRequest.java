/*
 * Request body with one jsonInput string, mapped under the same property name. This class does not
 * check the content, so the value may be null or any text.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GenerateJsonSchemaPostRequest {

  private String jsonInput;

  public GenerateJsonSchemaPostRequest() {
  }

  public GenerateJsonSchemaPostRequest jsonInput(String jsonInput) {
    this.jsonInput = jsonInput;
    return this;
  }

  @JsonProperty("jsonInput")
  public String getJsonInput() {
    return jsonInput;
  }

  public void setJsonInput(String jsonInput) {
    this.jsonInput = jsonInput;
  }
}

