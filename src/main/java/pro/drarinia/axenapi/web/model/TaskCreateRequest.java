/*
 * Carries the fields for creating a task: a name, a description and a list of tag strings. It can
 * be filled by the three-argument constructor, which stores the given list itself, or by chainable
 * methods and setters; Jackson uses the no-argument constructor together with the setters.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TaskCreateRequest {

  private String name;

  private String description;

  /**
   * No default, so tags is null unless set; a caller reading it must allow for null as well as an
   * empty list.
   */
  private List<String> tags;

  public TaskCreateRequest() {
  }

  public TaskCreateRequest(String name, String description, List<String> tags) {
    this.name = name;
    this.description = description;
    this.tags = tags;
  }

  public TaskCreateRequest name(String name) {
    this.name = name;
    return this;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public TaskCreateRequest description(String description) {
    this.description = description;
    return this;
  }

  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public TaskCreateRequest tags(List<String> tags) {
    this.tags = tags;
    return this;
  }

  @JsonProperty("tags")
  public List<String> getTags() {
    return tags;
  }

  public void setTags(List<String> tags) {
    this.tags = tags;
  }
}
