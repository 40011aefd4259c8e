/*
 * Request body holding one levelPath string, null until set through the fluent method or the
 * setter.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DocumentationTreeLevelPostRequest {

  private String levelPath;

  public DocumentationTreeLevelPostRequest() {
  }

  public DocumentationTreeLevelPostRequest levelPath(String levelPath) {
    this.levelPath = levelPath;
    return this;
  }

  @JsonProperty("levelPath")
  public String getLevelPath() {
    return levelPath;
  }

  public void setLevelPath(String levelPath) {
    this.levelPath = levelPath;
  }
}
