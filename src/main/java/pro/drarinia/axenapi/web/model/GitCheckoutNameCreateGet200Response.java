/*
 * Same single-message body as GitCheckoutNameGet200Response. Its Builder overrides message and
 * build only to return this class's types, and its builder() hides the parent's static method.
 */
package pro.drarinia.axenapi.web.model;

/**
 * Same body as {@link GitCheckoutNameGet200Response}, under the name of its own operation.
 */
public class GitCheckoutNameCreateGet200Response extends GitCheckoutNameGet200Response {

  public static class Builder extends GitCheckoutNameGet200Response.Builder {

    /**
     * Passes a new instance of this class to the parent's protected constructor, so the cast in
     * build always holds.
     */
    public Builder() {
      super(new GitCheckoutNameCreateGet200Response());
    }

    @Override
    public Builder message(String message) {
      super.message(message);
      return this;
    }

    @Override
    public GitCheckoutNameCreateGet200Response build() {
      return (GitCheckoutNameCreateGet200Response) super.build();
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
