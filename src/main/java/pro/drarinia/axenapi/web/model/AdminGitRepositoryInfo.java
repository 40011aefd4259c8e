package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class AdminGitRepositoryInfo {

  private UUID id;

  private String name;

  private Boolean enabled;

  public AdminGitRepositoryInfo() {
  }

  public AdminGitRepositoryInfo id(UUID id) {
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

  public AdminGitRepositoryInfo name(String name) {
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

  public AdminGitRepositoryInfo enabled(Boolean enabled) {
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
