/*
 * Holds a tracker's stored settings: type, base URL, project id and name, and authentication
 * values, mapped to JSON through the getters. Besides the setters and fluent methods, it offers a
 * nested Builder. The Builder forwards each call to the fluent method of one hidden instance and
 * hands that instance out from build.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class TrackerSettingsDto {

  private TrackerType trackerType;

  private String baseUrl;

  private String projectId;

  private String projectName;

  /**
   * This class fixes no key names; any string pairs are kept.
   */
  private Map<String, String> authData;

  public TrackerSettingsDto() {
  }

  public TrackerSettingsDto trackerType(TrackerType trackerType) {
    this.trackerType = trackerType;
    return this;
  }

  @JsonProperty("trackerType")
  public TrackerType getTrackerType() {
    return trackerType;
  }

  public void setTrackerType(TrackerType trackerType) {
    this.trackerType = trackerType;
  }

  public TrackerSettingsDto baseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
    return this;
  }

  @JsonProperty("baseUrl")
  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public TrackerSettingsDto projectId(String projectId) {
    this.projectId = projectId;
    return this;
  }

  @JsonProperty("projectId")
  public String getProjectId() {
    return projectId;
  }

  public void setProjectId(String projectId) {
    this.projectId = projectId;
  }

  public TrackerSettingsDto projectName(String projectName) {
    this.projectName = projectName;
    return this;
  }

  @JsonProperty("projectName")
  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public TrackerSettingsDto authData(Map<String, String> authData) {
    this.authData = authData;
    return this;
  }

  @JsonProperty("authData")
  public Map<String, String> getAuthData() {
    return authData;
  }

  public void setAuthData(Map<String, String> authData) {
    this.authData = authData;
  }

  public static class Builder {

    /**
     * Created along with the Builder, so every call on one Builder changes this same object.
     */
    private TrackerSettingsDto instance = new TrackerSettingsDto();

    public Builder trackerType(TrackerType trackerType) {
      this.instance.trackerType(trackerType);
      return this;
    }

    public Builder baseUrl(String baseUrl) {
      this.instance.baseUrl(baseUrl);
      return this;
    }

    public Builder projectId(String projectId) {
      this.instance.projectId(projectId);
      return this;
    }

    public Builder projectName(String projectName) {
      this.instance.projectName(projectName);
      return this;
    }

    public Builder authData(Map<String, String> authData) {
      this.instance.authData(authData);
      return this;
    }

    /**
     * Returns the instance itself, not a copy. Calling build twice gives the same object, and
     * Builder calls made after build still change the object already returned.
     */
    public TrackerSettingsDto build() {
      return this.instance;
    }
  }

  /**
   * Each call makes a new Builder and so a new, empty TrackerSettingsDto.
   */
  public static Builder builder() {
    return new Builder();
  }
}
