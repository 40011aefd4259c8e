/*
 * Describes a project by three string fields, id, name and key, serialized under those names. Its
 * Builder takes arbitrary objects and turns each into a string, while the chainable methods and
 * setters on ProjectInfo itself take strings directly.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class ProjectInfo {

  private String id;

  private String name;

  private String key;

  public ProjectInfo() {
  }

  public ProjectInfo id(String id) {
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

  public ProjectInfo name(String name) {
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

  public ProjectInfo key(String key) {
    this.key = key;
    return this;
  }

  @JsonProperty("key")
  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  /**
   * Takes any value: tracker clients hand in untyped JSON values (Yandex queue ids are numbers).
   */
  public static class Builder {

    /**
     * One instance per Builder; build() hands out that same object, not a copy.
     */
    private ProjectInfo instance = new ProjectInfo();

    public Builder id(Object id) {
      // Objects.toString with a null default keeps a null id as null instead of the text "null",
      // and turns a number such as 42 into "42".
      this.instance.id(Objects.toString(id, null));
      return this;
    }

    public Builder name(Object name) {
      this.instance.name(Objects.toString(name, null));
      return this;
    }

    public Builder key(Object key) {
      this.instance.key(Objects.toString(key, null));
      return this;
    }

    public ProjectInfo build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
