/*
 * Pairs one HttpContentTypeEnum constant with a Boolean supported flag. In JSON, the type appears
 * as its MIME string through the enum's value mapping.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HttpContentTypeItem {

  private HttpContentTypeEnum contentType;

  private Boolean supported;

  public HttpContentTypeItem() {
  }

  /**
   * Sets both fields at once. Jackson can still use the no-argument constructor together with the
   * setters.
   */
  public HttpContentTypeItem(HttpContentTypeEnum contentType, Boolean supported) {
    this.contentType = contentType;
    this.supported = supported;
  }

  public HttpContentTypeItem contentType(HttpContentTypeEnum contentType) {
    this.contentType = contentType;
    return this;
  }

  @JsonProperty("contentType")
  public HttpContentTypeEnum getContentType() {
    return contentType;
  }

  public void setContentType(HttpContentTypeEnum contentType) {
    this.contentType = contentType;
  }

  public HttpContentTypeItem supported(Boolean supported) {
    this.supported = supported;
    return this;
  }

  @JsonProperty("supported")
  public Boolean getSupported() {
    return supported;
  }

  public void setSupported(Boolean supported) {
    this.supported = supported;
  }
}

