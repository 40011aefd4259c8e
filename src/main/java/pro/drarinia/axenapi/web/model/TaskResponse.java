/*
 * Describes a task as returned to a client: id, name, description, tags and a URL, all nullable
 * and serialized under their field names. Instances come from chainable methods, setters or the
 * static builder(), which wraps one TaskResponse and returns it from build().
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TaskResponse {

  /**
   * The id is a String, not a UUID, so it holds whatever identifier text the caller supplies.
   */
  private String id;

  private String name;

  private String description;

  /**
   * Stored as the caller's list without a copy, and null unless set.
   */
  private List<String> tags;

  private String url;

  public TaskResponse() {
  }

  public TaskResponse id(String id) {
    this.id = id;
    return this;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public TaskResponse name(String name) {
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

  public TaskResponse description(String description) {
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

  public TaskResponse tags(List<String> tags) {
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

  public TaskResponse url(String url) {
    this.url = url;
    return this;
  }

  @JsonProperty("url")
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public static class Builder {

    /**
     * build() returns this same object, so one Builder yields one instance, and a Builder call
     * made after build() changes the response already handed out.
     */
    private TaskResponse instance = new TaskResponse();

    public Builder id(String id) {
      this.instance.id(id);
      return this;
    }

    public Builder name(String name) {
      this.instance.name(name);
      return this;
    }

    public Builder description(String description) {
      this.instance.description(description);
      return this;
    }

    public Builder tags(List<String> tags) {
      this.instance.tags(tags);
      return this;
    }

    public Builder url(String url) {
      this.instance.url(url);
      return this;
    }

    public TaskResponse build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
