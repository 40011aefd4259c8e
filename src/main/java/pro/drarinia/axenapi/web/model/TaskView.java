/*
 * Describes a task for JSON output: its UUID, title, display title, link and tags, each written
 * under the key named on its getter. Values arrive through the five-argument constructor, the
 * setters or the fluent methods, which chain. None are checked, and unset ones stay null.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

public class TaskView {

  private UUID id;

  private String title;

  private String displayTitle;

  private String link;

  private List<String> tags;

  public TaskView() {
  }

  /**
   * Takes its arguments in the order id, title, displayTitle, link, tags. Title and displayTitle
   * are both strings, so swapping them still compiles.
   */
  public TaskView(UUID id, String title, String displayTitle, String link, List<String> tags) {
    this.id = id;
    this.title = title;
    this.displayTitle = displayTitle;
    this.link = link;
    this.tags = tags;
  }

  public TaskView id(UUID id) {
    this.id = id;
    return this;
  }

  @JsonProperty("id")
  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public TaskView title(String title) {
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

  public TaskView displayTitle(String displayTitle) {
    this.displayTitle = displayTitle;
    return this;
  }

  @JsonProperty("displayTitle")
  public String getDisplayTitle() {
    return displayTitle;
  }

  public void setDisplayTitle(String displayTitle) {
    this.displayTitle = displayTitle;
  }

  public TaskView link(String link) {
    this.link = link;
    return this;
  }

  @JsonProperty("link")
  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public TaskView tags(List<String> tags) {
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
