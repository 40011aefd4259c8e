/*
 * Request body naming a target directory, a page name and a DocumentPageKind. Jackson reads it
 * through the annotated getters and fills it through the void setters. Each field also has a
 * fluent method that sets it and returns the same object, so calls can be chained when the request
 * is built in code. Nothing is checked here, and every field stays null until it is set.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreateDocumentPageRequest {

  private String targetDirectory;

  private String pageName;

  private DocumentPageKind kind;

  public CreateDocumentPageRequest() {
  }

  public CreateDocumentPageRequest targetDirectory(String targetDirectory) {
    this.targetDirectory = targetDirectory;
    return this;
  }

  @JsonProperty("targetDirectory")
  public String getTargetDirectory() {
    return targetDirectory;
  }

  public void setTargetDirectory(String targetDirectory) {
    this.targetDirectory = targetDirectory;
  }

  public CreateDocumentPageRequest pageName(String pageName) {
    this.pageName = pageName;
    return this;
  }

  @JsonProperty("pageName")
  public String getPageName() {
    return pageName;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
  }

  public CreateDocumentPageRequest kind(DocumentPageKind kind) {
    this.kind = kind;
    return this;
  }

  @JsonProperty("kind")
  public DocumentPageKind getKind() {
    return kind;
  }

  public void setKind(DocumentPageKind kind) {
    this.kind = kind;
  }
}
