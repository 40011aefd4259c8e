/*
 * Pairs a page UUID with a relative path. The two fields are set independently and may each be
 * null, since nothing here ties one to the other. Jackson reads them through the annotated getters
 * and writes them through the void setters.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

public class DocumentPageRef {

  private UUID id;

  private String relativePath;

  public DocumentPageRef() {
  }

  public DocumentPageRef id(UUID id) {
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

  public DocumentPageRef relativePath(String relativePath) {
    this.relativePath = relativePath;
    return this;
  }

  @JsonProperty("relativePath")
  public String getRelativePath() {
    return relativePath;
  }

  public void setRelativePath(String relativePath) {
    this.relativePath = relativePath;
  }
}
