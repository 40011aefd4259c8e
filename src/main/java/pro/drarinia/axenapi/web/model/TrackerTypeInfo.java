/*
 * Describes one tracker type for display: a TrackerType constant with a display name and a
 * description, mapped to JSON through the getters. A nested Builder fills one instance through the
 * fluent methods, and build hands out that same instance.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TrackerTypeInfo {

  private TrackerType type;

  private String displayName;

  private String description;

  public TrackerTypeInfo() {
  }

  public TrackerTypeInfo type(TrackerType type) {
    this.type = type;
    return this;
  }

  @JsonProperty("type")
  public TrackerType getType() {
    return type;
  }

  public void setType(TrackerType type) {
    this.type = type;
  }

  public TrackerTypeInfo displayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  @JsonProperty("displayName")
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public TrackerTypeInfo description(String description) {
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

  public static class Builder {

    private TrackerTypeInfo instance = new TrackerTypeInfo();

    public Builder type(TrackerType type) {
      this.instance.type(type);
      return this;
    }

    public Builder displayName(String displayName) {
      this.instance.displayName(displayName);
      return this;
    }

    public Builder description(String description) {
      this.instance.description(description);
      return this;
    }

    /**
     * No copy is made, so later calls on the same Builder alter the object already built, and a
     * second build returns it again.
     */
    public TrackerTypeInfo build() {
      return this.instance;
    }
  }

  /**
   * Every call starts a fresh, empty instance.
   */
  public static Builder builder() {
    return new Builder();
  }
}
