/*
 * Carries a rename request: a reference to the page to rename and the new name, both nullable and
 * serialized as page and newName. No equals or hashCode is defined, so instances compare by
 * identity.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RenameDocumentPageRequest {

  private DocumentPageRef page;

  private String newName;

  public RenameDocumentPageRequest() {
  }

  public RenameDocumentPageRequest page(DocumentPageRef page) {
    this.page = page;
    return this;
  }

  @JsonProperty("page")
  public DocumentPageRef getPage() {
    return page;
  }

  public void setPage(DocumentPageRef page) {
    this.page = page;
  }

  public RenameDocumentPageRequest newName(String newName) {
    this.newName = newName;
    return this;
  }

  @JsonProperty("newName")
  public String getNewName() {
    return newName;
  }

  public void setNewName(String newName) {
    this.newName = newName;
  }
}
