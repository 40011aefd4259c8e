/*
 * JSON description of a repository entry: its own id, the id of the project it is listed under, a
 * name and an enabled flag. Every field is nullable and unchecked, and the fluent setters return
 * this for chaining.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class AdminGitRepositoryInfo {

  private UUID id;

  private UUID projectId;

  private String name;

  /**
   * Boxed Boolean, so a flag absent from the JSON stays null rather than defaulting to false.
   */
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

  public AdminGitRepositoryInfo projectId(UUID projectId) {
    this.projectId = projectId;
    return this;
  }

  @JsonProperty("projectId")
  public UUID getProjectId() {
    return projectId;
  }

  public void setProjectId(UUID projectId) {
    this.projectId = projectId;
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
