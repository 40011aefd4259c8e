/*
 * Carries the result of checking one documentation page: the page UUID, an optional relative path,
 * the moment of the check and the list of problems found, where an empty list means no problems.
 * pageId, checkedAt and problems carry @NotNull on their getters, so bean validation rejects an
 * object missing any of them, while path may be absent; @Valid on the list cascades validation
 * into each PageProblem. Values can be set through constructors, setters, chaining methods or the
 * nested single-use Builder, and equals, hashCode and toString cover the same four fields.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.lang.Nullable;

/**
 * Результат проверки страницы документации (check)
 */

@Schema(name = "PageCheckResponse", description = "Результат проверки страницы документации (check)")
public class PageCheckResponse {

  private UUID pageId;

  private @Nullable String path;

  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  private OffsetDateTime checkedAt;

  /**
   * Starts as an empty list, so addProblemsItem and getProblems work right after the no-arg
   * constructor.
   */
  @Valid
  private List<@Valid PageProblem> problems = new ArrayList<>();

  public PageCheckResponse() {
    super();
  }

  /**
   * Constructor with only required parameters
   */
  public PageCheckResponse(UUID pageId, OffsetDateTime checkedAt, List<@Valid PageProblem> problems) {
    // This constructor leaves path null, which the schema allows.
    this.pageId = pageId;
    this.checkedAt = checkedAt;
    // The list is stored by reference, so later changes the caller makes to it show up in this
    // object.
    this.problems = problems;
  }

  public PageCheckResponse(UUID pageId, @Nullable String path, OffsetDateTime checkedAt, List<@Valid PageProblem> problems) {
    this.pageId = pageId;
    this.path = path;
    this.checkedAt = checkedAt;
    this.problems = problems;
  }

  public PageCheckResponse pageId(UUID pageId) {
    this.pageId = pageId;
    return this;
  }

  /**
   * UUID проверенной страницы
   * @return pageId
   */
  @NotNull @Valid 
  @Schema(name = "pageId", description = "UUID проверенной страницы", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("pageId")
  public UUID getPageId() {
    return pageId;
  }

  @JsonProperty("pageId")
  public void setPageId(UUID pageId) {
    this.pageId = pageId;
  }

  public PageCheckResponse path(@Nullable String path) {
    this.path = path;
    return this;
  }

  /**
   * Относительный путь до файла страницы (как в дереве)
   * @return path
   */
  
  @Schema(name = "path", example = "ps/fe_to_be/td/.../index.md", description = "Относительный путь до файла страницы (как в дереве)", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("path")
  public @Nullable String getPath() {
    return path;
  }

  @JsonProperty("path")
  public void setPath(@Nullable String path) {
    this.path = path;
  }

  public PageCheckResponse checkedAt(OffsetDateTime checkedAt) {
    this.checkedAt = checkedAt;
    return this;
  }

  /**
   * Момент проверки
   * @return checkedAt
   */
  @NotNull @Valid 
  @Schema(name = "checkedAt", description = "Момент проверки", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("checkedAt")
  public OffsetDateTime getCheckedAt() {
    return checkedAt;
  }

  @JsonProperty("checkedAt")
  public void setCheckedAt(OffsetDateTime checkedAt) {
    this.checkedAt = checkedAt;
  }

  public PageCheckResponse problems(List<@Valid PageProblem> problems) {
    this.problems = problems;
    return this;
  }

  /**
   * Appends to the end of the list; order is kept and the same problem can be added twice.
   */
  public PageCheckResponse addProblemsItem(PageProblem problemsItem) {
    // Recreates the list when null was stored earlier, so appending works after setProblems(null).
    if (this.problems == null) {
      this.problems = new ArrayList<>();
    }
    this.problems.add(problemsItem);
    return this;
  }

  /**
   * Список проблем страницы (источник истины; пусто — проблем нет)
   * @return problems
   */
  @NotNull @Valid 
  @Schema(name = "problems", description = "Список проблем страницы (источник истины; пусто — проблем нет)", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("problems")
  public List<@Valid PageProblem> getProblems() {
    return problems;
  }

  @JsonProperty("problems")
  public void setProblems(List<@Valid PageProblem> problems) {
    this.problems = problems;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass means a subclass instance never equals a plain PageCheckResponse, even
    // when all four fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PageCheckResponse pageCheckResponse = (PageCheckResponse) o;
    return Objects.equals(this.pageId, pageCheckResponse.pageId) &&
        Objects.equals(this.path, pageCheckResponse.path) &&
        Objects.equals(this.checkedAt, pageCheckResponse.checkedAt) &&
        Objects.equals(this.problems, pageCheckResponse.problems);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares; changing the shared problems list afterwards
    // changes the hash.
    return Objects.hash(pageId, path, checkedAt, problems);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PageCheckResponse {\n");
    sb.append("    pageId: ").append(toIndentedString(pageId)).append("\n");
    sb.append("    path: ").append(toIndentedString(path)).append("\n");
    sb.append("    checkedAt: ").append(toIndentedString(checkedAt)).append("\n");
    sb.append("    problems: ").append(toIndentedString(problems)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(@Nullable Object o) {
    // Indents lines after the first so each PageProblem's multi-line toString stays nested under
    // the problems label; null prints as the text null.
    return o == null ? "null" : o.toString().replace("\n", "\n    ");
  }


  public static class Builder {

    /**
     * The one object this builder fills; build() sets it to null, so a later setter call on the
     * same builder throws NullPointerException.
     */
    private PageCheckResponse instance;

    public Builder() {
      this(new PageCheckResponse());
    }

    protected Builder(PageCheckResponse instance) {
      this.instance = instance;
    }

    /**
     * Shallow copy: the problems list is shared with value, so adding an item through either
     * object changes both.
     */
    protected Builder copyOf(PageCheckResponse value) { 
      this.instance.setPageId(value.pageId);
      this.instance.setPath(value.path);
      this.instance.setCheckedAt(value.checkedAt);
      this.instance.setProblems(value.problems);
      return this;
    }

    public PageCheckResponse.Builder pageId(UUID pageId) {
      this.instance.pageId(pageId);
      return this;
    }
    
    public PageCheckResponse.Builder path(String path) {
      this.instance.path(path);
      return this;
    }
    
    public PageCheckResponse.Builder checkedAt(OffsetDateTime checkedAt) {
      this.instance.checkedAt(checkedAt);
      return this;
    }
    
    public PageCheckResponse.Builder problems(List<PageProblem> problems) {
      this.instance.problems(problems);
      return this;
    }
    
    /**
    * returns a built PageCheckResponse instance.
    *
    * The builder is not reusable (NullPointerException)
    */
    public PageCheckResponse build() {
      // The instance is read as the return value before the finally block clears the field, so the
      // caller still receives it.
      try {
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
   * Create a builder with no initialized field.
   */
  public static PageCheckResponse.Builder builder() {
    return new PageCheckResponse.Builder();
  }

  /**
   * Create a builder with a shallow copy of this instance.
   */
  public PageCheckResponse.Builder toBuilder() {
    // Builder calls then change a new instance rather than this one, except for the problems list,
    // which both share.
    PageCheckResponse.Builder builder = new PageCheckResponse.Builder();
    return builder.copyOf(this);
  }

}
