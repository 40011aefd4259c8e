/*
 * Request body with a title and a target branch, both plain strings that stay null until set.
 * Fluent methods return this for chaining, while Jackson reads through the annotated getters and
 * writes through the void setters.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreateMRDocumentationPostRequest {

  private String title;

  private String targetBranch;

  public CreateMRDocumentationPostRequest() {
  }

  public CreateMRDocumentationPostRequest title(String title) {
    this.title = title;
    return this;
  }

  @JsonProperty("title")
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public CreateMRDocumentationPostRequest targetBranch(String targetBranch) {
    this.targetBranch = targetBranch;
    return this;
  }

  @JsonProperty("targetBranch")
  public String getTargetBranch() {
    return targetBranch;
  }

  public void setTargetBranch(String targetBranch) {
    this.targetBranch = targetBranch;
  }
}
