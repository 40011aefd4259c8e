/*
 * Wraps the GenerateSectionPdfPost200Response body under this operation's name. The Builder
 * overrides each setter only to return its own type, so chained calls end in a build() typed as
 * this class.
 */
package pro.drarinia.axenapi.web.model;

import java.util.Map;

/**
 * Same body as {@link GenerateSectionPdfPost200Response}, under the name of its own operation.
 */
public class GenerateMarkdownPost200Response extends GenerateSectionPdfPost200Response {

  public static class Builder extends GenerateSectionPdfPost200Response.Builder {

    /**
     * Seeds the parent builder with an instance of this class, so the downcast in build matches
     * the object the parent fills, provided the parent returns that same instance.
     */
    public Builder() {
      super(new GenerateMarkdownPost200Response());
    }

    @Override
    public Builder code(Integer code) {
      super.code(code);
      return this;
    }

    @Override
    public Builder message(String message) {
      super.message(message);
      return this;
    }

    @Override
    public Builder status(String status) {
      super.status(status);
      return this;
    }

    @Override
    public Builder downloadLinks(Map<String, String> downloadLinks) {
      super.downloadLinks(downloadLinks);
      return this;
    }

    @Override
    public GenerateMarkdownPost200Response build() {
      return (GenerateMarkdownPost200Response) super.build();
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
