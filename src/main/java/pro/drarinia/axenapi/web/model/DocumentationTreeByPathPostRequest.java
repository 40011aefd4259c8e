/*
 * Request body holding a single pagePath string, null until set through the fluent method or the
 * setter.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DocumentationTreeByPathPostRequest {

  private String pagePath;

  public DocumentationTreeByPathPostRequest() {
  }

  public DocumentationTreeByPathPostRequest pagePath(String pagePath) {
    this.pagePath = pagePath;
    return this;
  }

  @JsonProperty("pagePath")
  public String getPagePath() {
    return pagePath;
  }

  public void setPagePath(String pagePath) {
    this.pagePath = pagePath;
  }
}
