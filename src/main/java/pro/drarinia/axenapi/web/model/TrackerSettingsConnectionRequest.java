/*
 * Holds what is needed to reach a tracker: its type, base URL and a map of authentication values,
 * read from and written to JSON under the getter keys. It has only a no-argument constructor, so
 * it is filled by Jackson, the setters or the fluent methods, which chain.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class TrackerSettingsConnectionRequest {

  private TrackerType trackerType;

  private String baseUrl;

  /**
   * Keys and values are free strings; the class names no required entries.
   */
  private Map<String, String> authData;

  public TrackerSettingsConnectionRequest() {
  }

  public TrackerSettingsConnectionRequest trackerType(TrackerType trackerType) {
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

  public TrackerSettingsConnectionRequest baseUrl(String baseUrl) {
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

  public TrackerSettingsConnectionRequest authData(Map<String, String> authData) {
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
}
