/*
 * JSON request carrying a whole event graph, a page path, and an object id and type; every field
 * is plain and unchecked, so any of them may be null.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class AddPageLinkRequest {

  /**
   * The graph travels in full inside the request body.
   */
  private EventGraphDTO eventGraph;

  private String pagePath;

  private UUID objectId;

  /**
   * A free string rather than an enum, so any value deserializes; no set of allowed values is
   * enforced here.
   */
  private String objectType;

  public AddPageLinkRequest() {
  }

  public AddPageLinkRequest eventGraph(EventGraphDTO eventGraph) {
    this.eventGraph = eventGraph;
    return this;
  }

  @JsonProperty("eventGraph")
  public EventGraphDTO getEventGraph() {
    return eventGraph;
  }

  public void setEventGraph(EventGraphDTO eventGraph) {
    this.eventGraph = eventGraph;
  }

  public AddPageLinkRequest pagePath(String pagePath) {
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

  public AddPageLinkRequest objectId(UUID objectId) {
    this.objectId = objectId;
    return this;
  }

  @JsonProperty("objectId")
  public UUID getObjectId() {
    return objectId;
  }

  public void setObjectId(UUID objectId) {
    this.objectId = objectId;
  }

  public AddPageLinkRequest objectType(String objectType) {
    this.objectType = objectType;
    return this;
  }

  @JsonProperty("objectType")
  public String getObjectType() {
    return objectType;
  }

  public void setObjectType(String objectType) {
    this.objectType = objectType;
  }
}

