/*
 * Mutable JSON payload that pairs an id with an enabled flag; the fluent setters return this for
 * chaining, and nothing validates either field, so both may be null.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ActivationResultDto {

  private String id;

  private Boolean enabled;

  public ActivationResultDto() {
  }

  public ActivationResultDto id(String id) {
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

  public ActivationResultDto enabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  @JsonProperty("enabled")
  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }
}
