/*
 * Response body with a single jsonExample string, written under that property name. The fluent
 * jsonExample method returns this, so the value can be set in the same expression that creates the
 * object.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GenerateJsonExamplePost200Response {

  private String jsonExample;

  public GenerateJsonExamplePost200Response() {
  }

  public GenerateJsonExamplePost200Response jsonExample(String jsonExample) {
    this.jsonExample = jsonExample;
    return this;
  }

  @JsonProperty("jsonExample")
  public String getJsonExample() {
    return jsonExample;
  }

  public void setJsonExample(String jsonExample) {
    this.jsonExample = jsonExample;
  }
}

