/*
 * One issue entry in a link validation result: a page id, an object id and a type. All three are
 * plain strings, written to JSON under the getter keys and set through the setters or the fluent
 * methods, which chain.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ValidateLinksResponseIssuesInner {

  private String pageId;

  private String objectId;

  /**
   * Any string is accepted; the class defines no set of allowed values.
   */
  private String type;

  public ValidateLinksResponseIssuesInner() {
  }

  public ValidateLinksResponseIssuesInner pageId(String pageId) {
    this.pageId = pageId;
    return this;
  }

  @JsonProperty("pageId")
  public String getPageId() {
    return pageId;
  }

  public void setPageId(String pageId) {
    this.pageId = pageId;
  }

  public ValidateLinksResponseIssuesInner objectId(String objectId) {
    this.objectId = objectId;
    return this;
  }

  @JsonProperty("objectId")
  public String getObjectId() {
    return objectId;
  }

  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  public ValidateLinksResponseIssuesInner type(String type) {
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
}
