/*
 * Search hit describing one documentation entry: its UUID, title, page path, a directory flag and
 * the parent path. Every field is independent and null until set, with fluent methods for chaining
 * and annotated getters and void setters for Jackson. No rule here links pagePath to parentPath,
 * so callers must keep them consistent themselves.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class DocumentationSearchResult {

  private UUID id;

  private String title;

  private String pagePath;

  /**
   * A Boolean wrapper, so an entry whose flag was never set serializes as null rather than false;
   * the getter's JsonProperty pins the JSON name to isDirectory.
   */
  private Boolean isDirectory;

  private String parentPath;

  public DocumentationSearchResult() {
  }

  public DocumentationSearchResult id(UUID id) {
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

  public DocumentationSearchResult title(String title) {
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

  public DocumentationSearchResult pagePath(String pagePath) {
    this.pagePath = pagePath;
    return this;
  }

  @JsonProperty("pagePath")
  public String getPagePath() {
    return pagePath;
  }

  public void setPagePath(String pagePath) {
    this.pagePath = pagePath;
  }

  public DocumentationSearchResult isDirectory(Boolean isDirectory) {
    this.isDirectory = isDirectory;
    return this;
  }

  @JsonProperty("isDirectory")
  public Boolean getIsDirectory() {
    return isDirectory;
  }

  public void setIsDirectory(Boolean isDirectory) {
    this.isDirectory = isDirectory;
  }

  public DocumentationSearchResult parentPath(String parentPath) {
    this.parentPath = parentPath;
    return this;
  }

  @JsonProperty("parentPath")
  public String getParentPath() {
    return parentPath;
  }

  public void setParentPath(String parentPath) {
    this.parentPath = parentPath;
  }
}
