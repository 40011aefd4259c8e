/*
 * Response body with a single Boolean parentHasChildren flag; the wrapper type lets it stay null
 * when never set, which serializes differently from false.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeleteDocumentPageResponse {

  private Boolean parentHasChildren;

  public DeleteDocumentPageResponse() {
  }

  public DeleteDocumentPageResponse parentHasChildren(Boolean parentHasChildren) {
    this.parentHasChildren = parentHasChildren;
    return this;
  }

  @JsonProperty("parentHasChildren")
  public Boolean getParentHasChildren() {
    return parentHasChildren;
  }

  public void setParentHasChildren(Boolean parentHasChildren) {
    this.parentHasChildren = parentHasChildren;
  }
}
