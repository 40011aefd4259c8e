/*
 * Holds the JSON request body that links a Markdown file in a repository to a task in an external
 * tracker, given by task ID, project ID and tracker type. Jackson fills it through the no-argument
 * constructor and setters and reads it through the annotated getters, while the fluent methods and
 * the nested Builder write the same four fields. None of these write paths checks for null, so the
 * @NotNull rules on the getters hold only after a Bean Validation validator has run over the
 * object. equals, hashCode and toString all cover the same four fields.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Objects;

/**
 * Sets the logical type name Jackson uses when this class takes part in polymorphic typing;
 * ordinary reading and writing of the object do not use it.
 */
@JsonTypeName("_git_pages_tasks_post_request")

public class GitPagesTasksPostRequest {
  /**
   * Plain mutable fields with no defaults, so a request made by the no-argument constructor has
   * all four values null until something sets them.
   */
  private String relativePath;
  private String externalTaskId;
  private String externalProjectId;
  private TrackerType trackerType;

  public GitPagesTasksPostRequest() {
  }

  /**
   * Assigns all four fields exactly as given, with no null checks, so a request built here can
   * still fail validation later.
   */
  public GitPagesTasksPostRequest(String relativePath, String externalTaskId, String externalProjectId, TrackerType trackerType) {
    this.relativePath = relativePath;
    this.externalTaskId = externalTaskId;
    this.externalProjectId = externalProjectId;
    this.trackerType = trackerType;
  }

  /**
   * Fluent variant of the setter: it changes this object and returns it so calls can chain, as in
   * new GitPagesTasksPostRequest().relativePath(p).externalTaskId(t).
   */
  public GitPagesTasksPostRequest relativePath(String relativePath) {
    this.relativePath = relativePath;
    return this;
  }

  /**
   * Относительный путь к .md файлу от корня репозитория
   * @return relativePath
  */
  @NotNull 
  @Schema(name = "relativePath", example = "chto-takoe-axenapi/content.md", description = "Относительный путь к .md файлу от корня репозитория", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("relativePath")
  public String getRelativePath() {
    return relativePath;
  }

  public void setRelativePath(String relativePath) {
    this.relativePath = relativePath;
  }

  public GitPagesTasksPostRequest externalTaskId(String externalTaskId) {
    this.externalTaskId = externalTaskId;
    return this;
  }

  /**
   * ID задачи в трекере (формат зависит от трекера)
   * @return externalTaskId
  */
  @NotNull 
  @Schema(name = "externalTaskId", description = "ID задачи в трекере (формат зависит от трекера)", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("externalTaskId")
  public String getExternalTaskId() {
    return externalTaskId;
  }

  public void setExternalTaskId(String externalTaskId) {
    this.externalTaskId = externalTaskId;
  }

  public GitPagesTasksPostRequest externalProjectId(String externalProjectId) {
    this.externalProjectId = externalProjectId;
    return this;
  }

  /**
   * ID проекта/очереди в трекере
   * @return externalProjectId
  */
  @NotNull 
  @Schema(name = "externalProjectId", description = "ID проекта/очереди в трекере", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("externalProjectId")
  public String getExternalProjectId() {
    return externalProjectId;
  }

  public void setExternalProjectId(String externalProjectId) {
    this.externalProjectId = externalProjectId;
  }

  public GitPagesTasksPostRequest trackerType(TrackerType trackerType) {
    this.trackerType = trackerType;
    return this;
  }

  /**
   * Get trackerType
   * @return trackerType
  */
  @NotNull @Valid 
  @Schema(name = "trackerType", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("trackerType")
  public TrackerType getTrackerType() {
    return trackerType;
  }

  public void setTrackerType(TrackerType trackerType) {
    this.trackerType = trackerType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // GitPagesTasksPostRequest, even with identical fields, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GitPagesTasksPostRequest gitPagesTasksPostRequest = (GitPagesTasksPostRequest) o;
    return Objects.equals(relativePath, gitPagesTasksPostRequest.relativePath) &&
        Objects.equals(externalTaskId, gitPagesTasksPostRequest.externalTaskId) &&
        Objects.equals(externalProjectId, gitPagesTasksPostRequest.externalProjectId) &&
        Objects.equals(trackerType, gitPagesTasksPostRequest.trackerType);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, so equal requests always get equal hash
    // codes; a null field adds 0 inside Objects.hash instead of throwing.
    return Objects.hash(relativePath, externalTaskId, externalProjectId, trackerType);
  }

  @Override
  public String toString() {
    // Builds a multi-line dump with one field per line, indented by four spaces, and routes each
    // value through toIndentedString so its own line breaks keep that indent.
    StringBuilder sb = new StringBuilder();
    sb.append("class GitPagesTasksPostRequest {\n");
    sb.append("    relativePath: ").append(toIndentedString(relativePath)).append("\n");
    sb.append("    externalTaskId: ").append(toIndentedString(externalTaskId)).append("\n");
    sb.append("    externalProjectId: ").append(toIndentedString(externalProjectId)).append("\n");
    sb.append("    trackerType: ").append(toIndentedString(trackerType)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text null rather than causing a NullPointerException.
    if (o == null) {
      return "null";
    }
    // Each newline in the value's text becomes a newline plus four spaces, so "a\nb" prints as a,
    // then a line of four spaces followed by b.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Create a builder with no initialized field.
   */
  public static class Builder {
    /**
     * The object under construction: every fluent Builder method writes straight into it, and
     * build hands out this same reference rather than a copy.
     */
    private GitPagesTasksPostRequest instance;

    public Builder() {
      this(new GitPagesTasksPostRequest());
    }

    /**
     * Lets code start from an existing instance; changes made through the builder then modify that
     * instance directly.
     */
    protected Builder(GitPagesTasksPostRequest instance) {
      this.instance = instance;
    }

    /**
     * Reads the private fields of value directly, which a nested class may do, and copies them one
     * by one through the setters; a null value throws NullPointerException on the first read.
     */
    protected Builder copyOf(GitPagesTasksPostRequest value) { 
      this.instance.setRelativePath(value.relativePath);
      this.instance.setExternalTaskId(value.externalTaskId);
      this.instance.setExternalProjectId(value.externalProjectId);
      this.instance.setTrackerType(value.trackerType);
      return this;
    }


    public GitPagesTasksPostRequest.Builder relativePath(String relativePath) {
      // Delegates to the fluent method on the instance, so after build has cleared the instance
      // this call throws NullPointerException.
      this.instance.relativePath(relativePath);
      return this;
    }
    
    public GitPagesTasksPostRequest.Builder externalTaskId(String externalTaskId) {
      this.instance.externalTaskId(externalTaskId);
      return this;
    }
    
    public GitPagesTasksPostRequest.Builder externalProjectId(String externalProjectId) {
      this.instance.externalProjectId(externalProjectId);
      return this;
    }
    
    public GitPagesTasksPostRequest.Builder trackerType(TrackerType trackerType) {
      this.instance.trackerType(trackerType);
      return this;
    }

    /**
    * returns a built GitPagesTasksPostRequest instance.
    *
    * The builder is not reusable (NullPointerException)
    */
    public GitPagesTasksPostRequest build() {
      // The return value is taken before the finally block runs, so the caller gets the built
      // object and the builder is left holding null; a second build then returns null.
      try {
        return this.instance;
      } finally {
        this.instance = null;
      }
    }

    @Override
    public String toString() {
      // Once build has run, the field is null, so this prints the builder's class followed by
      // =(null).
      return getClass() + "=(" + instance + ")";
    }
  }

  /**
  * Create a builder with no initialized field (except for the default values).
  */
  public static GitPagesTasksPostRequest.Builder builder() {
    // Each call returns a new builder over a new empty request, so separate builders never share
    // state.
    return new GitPagesTasksPostRequest.Builder();
  }

  public GitPagesTasksPostRequest.Builder toBuilder() {
    // Starts from a fresh empty request and copies this one's fields into it, so fluent calls on
    // the returned builder never change this object; the field values themselves are shared, not
    // cloned.
    GitPagesTasksPostRequest.Builder builder = new GitPagesTasksPostRequest.Builder();
    return builder.copyOf(this);
  }

}
