/*
 * Generic JSON response made of a numeric code, a message and a status string, settable through
 * the all-args constructor, fluent setters or the nested builder.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BaseResponse {

  /**
   * Boxed Integer, so an unset code is null rather than zero.
   */
  private Integer code;

  private String message;

  private String status;

  public BaseResponse() {
  }

  /**
   * Argument order is code, message, status; message and status are both Strings, so swapping them
   * compiles without error.
   */
  public BaseResponse(Integer code, String message, String status) {
    this.code = code;
    this.message = message;
    this.status = status;
  }

  public BaseResponse code(Integer code) {
    this.code = code;
    return this;
  }

  @JsonProperty("code")
  public Integer getCode() {
    return code;
  }

  public void setCode(Integer code) {
    this.code = code;
  }

  public BaseResponse message(String message) {
    this.message = message;
    return this;
  }

  @JsonProperty("message")
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public BaseResponse status(String status) {
    this.status = status;
    return this;
  }

  @JsonProperty("status")
  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * One instance lives inside the builder, so build hands back the same object each time and later
   * builder calls alter it.
   */
  public static class Builder {

    private BaseResponse instance = new BaseResponse();

    public Builder code(Integer code) {
      this.instance.code(code);
      return this;
    }

    public Builder message(String message) {
      this.instance.message(message);
      return this;
    }

    public Builder status(String status) {
      this.instance.status(status);
      return this;
    }

    public BaseResponse build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
