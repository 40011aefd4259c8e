/*
 * JSON entry holding a single branch name, with a fluent setter and a plain bean getter and
 * setter.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AdminBranchInfo {

  private String name;

  public AdminBranchInfo() {
  }

  public AdminBranchInfo name(String name) {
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
}
