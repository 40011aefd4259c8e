/*
 * Wraps a single HttpContentBody under the JSON property body. Which implementation is built on
 * read follows the body's type id.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class HttpContentDTO {

  private HttpContentBody body;

  public HttpContentDTO() {
  }

  public HttpContentDTO body(HttpContentBody body) {
    this.body = body;
    return this;
  }

  @JsonProperty("body")
  public HttpContentBody getBody() {
    return body;
  }

  public void setBody(HttpContentBody body) {
    this.body = body;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HttpContentDTO httpContentDTO = (HttpContentDTO) o;
    // Equality defers to the body's own equals. For the implementations in this package, that
    // means the same class and equal fields, and two null bodies count as equal.
    return Objects.equals(this.body, httpContentDTO.body);
  }

  @Override
  public int hashCode() {
    return Objects.hash(body);
  }

  @Override
  public String toString() {
    return "HttpContentDTO{body=" + body + "}";
  }
}
