/*
 * Response body with one message string, filled through the setter, the chainable message method
 * or the nested Builder.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GitCheckoutNameGet200Response {

  private String message;

  public GitCheckoutNameGet200Response() {
  }

  public GitCheckoutNameGet200Response message(String message) {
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

  public static class Builder {

    private final GitCheckoutNameGet200Response instance;

    public Builder() {
      this(new GitCheckoutNameGet200Response());
    }

    /**
     * Protected so that subclass builders can supply their own instance. Every builder method
     * fills that instance and build returns it, so repeated build calls give back the same object.
     */
    protected Builder(GitCheckoutNameGet200Response instance) {
      this.instance = instance;
    }

    public Builder message(String message) {
      this.instance.message(message);
      return this;
    }

    public GitCheckoutNameGet200Response build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
