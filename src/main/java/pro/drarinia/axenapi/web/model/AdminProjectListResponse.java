/*
 * JSON wrapper that puts the project list under a data key; the list is stored by reference and
 * may be null.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AdminProjectListResponse {

  private List<AdminProjectInfo> data;

  public AdminProjectListResponse() {
  }

  public AdminProjectListResponse data(List<AdminProjectInfo> data) {
    this.data = data;
    return this;
  }

  @JsonProperty("data")
  public List<AdminProjectInfo> getData() {
    return data;
  }

  public void setData(List<AdminProjectInfo> data) {
    this.data = data;
  }
}
