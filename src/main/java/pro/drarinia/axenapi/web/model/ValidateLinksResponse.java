/*
 * Holds the outcome of a link check: how many links were checked, how many are broken, and a list
 * of per-link issues. All three properties are optional for Bean Validation, and @Valid cascades
 * validation into each issue element. Jackson maps the properties through the annotated getters.
 * The class offers chainable setters, an add method for single issues and a nested Builder that
 * fills one instance. Nothing here computes the counts; callers set them, and no check ties
 * brokenLinks to totalLinks or to the size of the issues list.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.lang.Nullable;

public class ValidateLinksResponse  {
  
  /**
   * Boxed Integer, so an unset count stays null and can be told apart from zero.
   */
  private @Nullable Integer totalLinks;

  private @Nullable Integer brokenLinks;

  /**
   * Starts as an empty list, so a new response has no issues rather than null; the all-arguments
   * constructor, issues and setIssues can still replace it with null.
   */
  @Valid
  private List<@Valid ValidateLinksResponseIssuesInner> issues = new ArrayList<>();

  public ValidateLinksResponse() {
  }

  public ValidateLinksResponse(@Nullable Integer totalLinks, @Nullable Integer brokenLinks, List<@Valid ValidateLinksResponseIssuesInner> issues) {
    this.totalLinks = totalLinks;
    this.brokenLinks = brokenLinks;
    // Stores the caller's list reference itself, so later changes to that list show up in this
    // response.
    this.issues = issues;
  }

  public ValidateLinksResponse totalLinks(Integer totalLinks) {
    this.totalLinks = totalLinks;
    return this;
  }

  /**
   * Общее количество проверенных связей
   * @return totalLinks
  */
  
  @Schema(name = "totalLinks", description = "Общее количество проверенных связей", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("totalLinks")
  public Integer getTotalLinks() {
    return totalLinks;
  }

  public void setTotalLinks(Integer totalLinks) {
    this.totalLinks = totalLinks;
  }

  public ValidateLinksResponse brokenLinks(Integer brokenLinks) {
    this.brokenLinks = brokenLinks;
    return this;
  }

  /**
   * Количество сломанных связей
   * @return brokenLinks
  */
  
  @Schema(name = "brokenLinks", description = "Количество сломанных связей", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("brokenLinks")
  public Integer getBrokenLinks() {
    return brokenLinks;
  }

  public void setBrokenLinks(Integer brokenLinks) {
    this.brokenLinks = brokenLinks;
  }

  public ValidateLinksResponse issues(List<@Valid ValidateLinksResponseIssuesInner> issues) {
    this.issues = issues;
    return this;
  }

  /**
   * Recreates the list when it is null, so adding works even after setIssues(null); starting from
   * the default list, two calls leave two elements in the order they were added.
   */
  public ValidateLinksResponse addIssuesItem(ValidateLinksResponseIssuesInner issuesItem) {
    if (this.issues == null) {
      this.issues = new ArrayList<>();
    }
    this.issues.add(issuesItem);
    return this;
  }

  /**
   * Список проблемных связей
   * @return issues
  */
  @Valid 
  @Schema(name = "issues", description = "Список проблемных связей", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("issues")
  public List<@Valid ValidateLinksResponseIssuesInner> getIssues() {
    return issues;
  }

  public void setIssues(List<@Valid ValidateLinksResponseIssuesInner> issues) {
    this.issues = issues;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ValidateLinksResponse validateLinksResponse = (ValidateLinksResponse) o;
    // Lists are compared with List.equals, so two responses match only if their issues are equal
    // element by element in the same order; an empty list does not equal null.
    return Objects.equals(this.totalLinks, validateLinksResponse.totalLinks) &&
        Objects.equals(this.brokenLinks, validateLinksResponse.brokenLinks) &&
        Objects.equals(this.issues, validateLinksResponse.issues);
  }

  @Override
  public int hashCode() {
    return Objects.hash(totalLinks, brokenLinks, issues);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class ValidateLinksResponse {\n");
    sb.append("    totalLinks: ").append(toIndentedString(totalLinks)).append("\n");
    sb.append("    brokenLinks: ").append(toIndentedString(brokenLinks)).append("\n");
    // Issue lines are indented by toIndentedString, and an unset list prints as null.
    sb.append("    issues: ").append(toIndentedString(issues)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }


  public static class Builder {

    private ValidateLinksResponse instance;

    public Builder() {
      this(new ValidateLinksResponse());
    }

    protected Builder(ValidateLinksResponse instance) {
      this.instance = instance;
    }

    /**
     * Passes on the same list object, so adding issues through a copy made by toBuilder also adds
     * them to the source.
     */
    protected Builder copyOf(ValidateLinksResponse value) { 
      this.instance.setTotalLinks(value.totalLinks);
      this.instance.setBrokenLinks(value.brokenLinks);
      this.instance.setIssues(value.issues);
      return this;
    }

    public Builder totalLinks(Integer totalLinks) {
      this.instance.totalLinks(totalLinks);
      return this;
    }
    
    public Builder brokenLinks(Integer brokenLinks) {
      this.instance.brokenLinks(brokenLinks);
      return this;
    }
    
    public Builder issues(List<ValidateLinksResponseIssuesInner> issues) {
      this.instance.issues(issues);
      return this;
    }
    
    /**
    * returns a built ValidateLinksResponse instance.
    *
    * The builder is not reusable.
    */
    public ValidateLinksResponse build() {
      try {
        // After this call the builder holds null: a second build returns null, and the setters
        // throw NullPointerException.
        return this.instance;
      } finally {
        // ensure that this.instance is not reused
        this.instance = null;
      }
    }

    @Override
    public String toString() {
      return getClass() + "=(" + instance + ")";
    }
  }


  /**
   * Create a builder with no initialized field (except for the default values).
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Create a builder with a shallow copy of this instance.
   */
  public Builder toBuilder() {
    // A fresh instance receives the field references from this one; the counts are immutable
    // Integers, but the issues list stays shared.
    Builder builder = new Builder();
    return builder.copyOf(this);
  }

}
