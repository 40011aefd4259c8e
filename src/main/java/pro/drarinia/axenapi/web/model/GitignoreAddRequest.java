/*
 * Request body naming one file path under filePath. The class keeps the path as given and does not
 * check its form or whether the file exists.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitignoreAddRequest {

  private String filePath;

  public GitignoreAddRequest() {
  }

  public GitignoreAddRequest filePath(String filePath) {
    this.filePath = filePath;
    return this;
  }

  @JsonProperty("filePath")
  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }
}
