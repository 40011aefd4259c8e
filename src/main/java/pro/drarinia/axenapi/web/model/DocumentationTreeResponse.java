/*
 * Response wrapping an ordered list of tree levels. Unlike DocumentationTreeLevel's pages, levels
 * has no default, so it is null unless it is passed to the constructor, the fluent method or the
 * setter. The list is stored without copying.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class DocumentationTreeResponse {

  private List<DocumentationTreeLevel> levels;

  public DocumentationTreeResponse() {
  }

  public DocumentationTreeResponse(List<DocumentationTreeLevel> levels) {
    this.levels = levels;
  }

  public DocumentationTreeResponse levels(List<DocumentationTreeLevel> levels) {
    this.levels = levels;
    return this;
  }

  @JsonProperty("levels")
  public List<DocumentationTreeLevel> getLevels() {
    return levels;
  }

  public void setLevels(List<DocumentationTreeLevel> levels) {
    this.levels = levels;
  }
}
