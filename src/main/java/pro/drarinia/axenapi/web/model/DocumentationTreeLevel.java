/*
 * One level of a documentation tree: its path, the UUID of the page above it, and the
 * DocumentationPageInfo entries at that level. Path and UUID start null, while the pages list
 * starts empty.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DocumentationTreeLevel {

  private String levelPath;

  private UUID parentPageUUID;

  /**
   * Starts as an empty list, so a level built without pages serializes an empty array rather than
   * null. pages() and setPages() store the caller's list itself, not a copy, so later changes to
   * that list show through.
   */
  private List<DocumentationPageInfo> pages = new ArrayList<>();

  public DocumentationTreeLevel() {
  }

  public DocumentationTreeLevel levelPath(String levelPath) {
    this.levelPath = levelPath;
    return this;
  }

  @JsonProperty("levelPath")
  public String getLevelPath() {
    return levelPath;
  }

  public void setLevelPath(String levelPath) {
    this.levelPath = levelPath;
  }

  public DocumentationTreeLevel parentPageUUID(UUID parentPageUUID) {
    this.parentPageUUID = parentPageUUID;
    return this;
  }

  @JsonProperty("parentPageUUID")
  public UUID getParentPageUUID() {
    return parentPageUUID;
  }

  public void setParentPageUUID(UUID parentPageUUID) {
    this.parentPageUUID = parentPageUUID;
  }

  public DocumentationTreeLevel pages(List<DocumentationPageInfo> pages) {
    this.pages = pages;
    return this;
  }

  @JsonProperty("pages")
  public List<DocumentationPageInfo> getPages() {
    return pages;
  }

  public void setPages(List<DocumentationPageInfo> pages) {
    this.pages = pages;
  }
}
