/*
 * JSON description of a project with its nested repository entries, held in plain mutable fields
 * with fluent setters and Jackson-bound getters.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

public class AdminProjectInfo {

  private UUID id;

  private String name;

  /**
   * Optional text; null and an empty string are both accepted and stay distinct.
   */
  private String description;

  /**
   * Kept as a String, so the timestamp passes through unparsed in whatever format the sender used.
   */
  private String createdAt;

  /**
   * The list reference is stored as given, not copied, so changes to the caller's list show here;
   * null is allowed and differs from an empty list.
   */
  private List<AdminGitRepositoryInfo> repositories;

  public AdminProjectInfo() {
  }

  public AdminProjectInfo id(UUID id) {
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

  public AdminProjectInfo name(String name) {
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

  public AdminProjectInfo description(String description) {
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

  public AdminProjectInfo createdAt(String createdAt) {
    this.createdAt = createdAt;
    return this;
  }

  @JsonProperty("createdAt")
  public String getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(String createdAt) {
    this.createdAt = createdAt;
  }

  public AdminProjectInfo repositories(List<AdminGitRepositoryInfo> repositories) {
    this.repositories = repositories;
    return this;
  }

  @JsonProperty("repositories")
  public List<AdminGitRepositoryInfo> getRepositories() {
    return repositories;
  }

  public void setRepositories(List<AdminGitRepositoryInfo> repositories) {
    this.repositories = repositories;
  }
}
