/*
 * Describes one documentation page as an entry in a page listing: id, title, tags, linked objects,
 * relative and absolute paths, whether it has children, sort order among siblings, an optional git
 * status and a problems list. Jackson serializes all of these through annotated getters. Instances
 * are filled through the eight-argument constructor, chainable setters returning this, plain
 * setters, or the one-shot nested Builder, and lists are always stored by reference. equals,
 * hashCode, toString and Builder.copyOf cover the first eight fields only. The Builder has no
 * method for gitStatus or problems.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Информация о странице документации
 */

@Schema(name = "DocumentationPageInfo", description = "Информация о странице документации")


public class DocumentationPageInfo   {
  private UUID id;

  private String title;

  @Valid
  private List<String> tags = new ArrayList<>();

  @Valid
  private List<@Valid LinkedObject> linkedObjects = new ArrayList<>();

  /**
   * A relative path ending in the page's .md file name, for example API/API.md, while absolutePath
   * holds the file-system form.
   */
  private String pagePath;

  private String absolutePath;

  private Boolean hasChildren;

  private Integer order;

  public enum GitStatusEnum {
    MODIFIED, ADDED, REMOVED;

    @JsonValue
    public String getValue() {
      // @JsonValue makes Jackson write the constant as this plain name, for example "ADDED",
      // rather than as an object.
      return name();
    }

    @JsonCreator
    public static GitStatusEnum fromValue(String value) {
      // Linear scan with case-sensitive equals: "MODIFIED" maps to MODIFIED, while "modified" or
      // null matches nothing and reaches the exception. Because @JsonCreator routes JSON strings
      // here, such input fails deserialization.
      for (GitStatusEnum b : values()) {
        if (b.name().equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  /**
   * Has no validation annotation, so null is accepted.
   */
  private GitStatusEnum gitStatus;

  /**
   * Defaults to an empty list and is replaced by reference through problems(...) or setProblems.
   */
  private List<String> problems = new ArrayList<>();

  public DocumentationPageInfo() {
  }

  /**
   * Sets every field except gitStatus and problems, which keep null and an empty list. Both list
   * arguments are stored without copying.
   */
  public DocumentationPageInfo(UUID id, String title, List<String> tags, List<@Valid LinkedObject> linkedObjects, String pagePath, String absolutePath, Boolean hasChildren, Integer order) {
    this.id = id;
    this.title = title;
    this.tags = tags;
    this.linkedObjects = linkedObjects;
    this.pagePath = pagePath;
    this.absolutePath = absolutePath;
    this.hasChildren = hasChildren;
    this.order = order;
  }

  public DocumentationPageInfo id(UUID id) {
    this.id = id;
    return this;
  }

  /**
   * Уникальный идентификатор страницы из _index.json
   * @return id
  */
  @NotNull @Valid 
  @Schema(name = "id", example = "48f44905-8dfc-42dc-a214-f82d13ff7aaf", description = "Уникальный идентификатор страницы из _index.json", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("id")
  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public DocumentationPageInfo title(String title) {
    this.title = title;
    return this;
  }

  /**
   * Название страницы
   * @return title
  */
  @NotNull 
  @Schema(name = "title", example = "API", description = "Название страницы", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("title")
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public DocumentationPageInfo tags(List<String> tags) {
    this.tags = tags;
    return this;
  }

  /**
   * Rebuilds the list when it was set to null, so appending still works afterwards. Duplicates and
   * null elements are appended as given.
   */
  public DocumentationPageInfo addTagsItem(String tagsItem) {
    if (this.tags == null) {
      this.tags = new ArrayList<>();
    }
    this.tags.add(tagsItem);
    return this;
  }

  /**
   * Теги страницы
   * @return tags
  */
  @NotNull 
  @Schema(name = "tags", example = "[\"api\",\"http\",\"rest\"]", description = "Теги страницы", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("tags")
  public List<String> getTags() {
    return tags;
  }

  public void setTags(List<String> tags) {
    this.tags = tags;
  }

  public DocumentationPageInfo linkedObjects(List<@Valid LinkedObject> linkedObjects) {
    this.linkedObjects = linkedObjects;
    return this;
  }

  /**
   * Same null recovery as addTagsItem, applied to the linked-objects list.
   */
  public DocumentationPageInfo addLinkedObjectsItem(LinkedObject linkedObjectsItem) {
    if (this.linkedObjects == null) {
      this.linkedObjects = new ArrayList<>();
    }
    this.linkedObjects.add(linkedObjectsItem);
    return this;
  }

  /**
   * Связанные объекты
   * @return linkedObjects
  */
  @NotNull @Valid 
  @Schema(name = "linked_objects", description = "Связанные объекты", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("linked_objects")
  public List<@Valid LinkedObject> getLinkedObjects() {
    // The getter's @JsonProperty sets the JSON key to linked_objects, unlike the camelCase keys
    // pagePath and absolutePath, so clients must use the snake_case name.
    return linkedObjects;
  }

  public void setLinkedObjects(List<@Valid LinkedObject> linkedObjects) {
    this.linkedObjects = linkedObjects;
  }

  public DocumentationPageInfo pagePath(String pagePath) {
    this.pagePath = pagePath;
    return this;
  }

  /**
   * Относительный путь к странице (заканчивается на имя_файла.md)
   * @return pagePath
  */
  @NotNull 
  @Schema(name = "pagePath", example = "API/API.md", description = "Относительный путь к странице (заканчивается на имя_файла.md)", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("pagePath")
  public String getPagePath() {
    return pagePath;
  }

  public void setPagePath(String pagePath) {
    this.pagePath = pagePath;
  }

  public DocumentationPageInfo absolutePath(String absolutePath) {
    this.absolutePath = absolutePath;
    return this;
  }

  /**
   * Абсолютный путь к странице в файловой системе
   * @return absolutePath
  */
  @NotNull 
  @Schema(name = "absolutePath", example = "C:\\Users\\ivanov\\documentation\\articles\\API\\Заказы\\Заказы.md", description = "Абсолютный путь к странице в файловой системе", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("absolutePath")
  public String getAbsolutePath() {
    return absolutePath;
  }

  public void setAbsolutePath(String absolutePath) {
    this.absolutePath = absolutePath;
  }

  public DocumentationPageInfo hasChildren(Boolean hasChildren) {
    this.hasChildren = hasChildren;
    return this;
  }

  /**
   * Есть ли у страницы дочерние страницы
   * @return hasChildren
  */
  @NotNull 
  @Schema(name = "has_children", example = "true", description = "Есть ли у страницы дочерние страницы", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("has_children")
  public Boolean getHasChildren() {
    // The JSON key is has_children in snake_case. A null value fails @NotNull only when validated.
    return hasChildren;
  }

  public void setHasChildren(Boolean hasChildren) {
    this.hasChildren = hasChildren;
  }

  public DocumentationPageInfo order(Integer order) {
    this.order = order;
    return this;
  }

  /**
   * Порядок сортировки страницы среди соседей (0 если страница на уровне одна)
   * @return order
  */
  @NotNull @Min(0L) 
  @Schema(name = "order", example = "1", description = "Порядок сортировки страницы среди соседей (0 если страница на уровне одна)", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("order")
  public Integer getOrder() {
    // Validation applies both annotations: null fails @NotNull and -1 fails @Min(0), while 0 and 1
    // pass.
    return order;
  }

  public void setOrder(Integer order) {
    this.order = order;
  }

  public DocumentationPageInfo gitStatus(GitStatusEnum gitStatus) {
    this.gitStatus = gitStatus;
    return this;
  }

  @JsonProperty("gitStatus")
  public GitStatusEnum getGitStatus() {
    return gitStatus;
  }

  public void setGitStatus(GitStatusEnum gitStatus) {
    this.gitStatus = gitStatus;
  }

  public DocumentationPageInfo problems(List<String> problems) {
    this.problems = problems;
    return this;
  }

  @JsonProperty("problems")
  public List<String> getProblems() {
    return problems;
  }

  public void setProblems(List<String> problems) {
    this.problems = problems;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass() comparison keeps subclass instances from equalling this class, which keeps
    // equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DocumentationPageInfo documentationPageInfo = (DocumentationPageInfo) o;
    // Compares eight fields with Objects.equals, null-safe and element by element for the lists.
    // Two pages that differ only in gitStatus or problems compare equal.
    return Objects.equals(this.id, documentationPageInfo.id) &&
        Objects.equals(this.title, documentationPageInfo.title) &&
        Objects.equals(this.tags, documentationPageInfo.tags) &&
        Objects.equals(this.linkedObjects, documentationPageInfo.linkedObjects) &&
        Objects.equals(this.pagePath, documentationPageInfo.pagePath) &&
        Objects.equals(this.absolutePath, documentationPageInfo.absolutePath) &&
        Objects.equals(this.hasChildren, documentationPageInfo.hasChildren) &&
        Objects.equals(this.order, documentationPageInfo.order);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, keeping equal objects on equal hash codes,
    // so both methods must change together.
    return Objects.hash(id, title, tags, linkedObjects, pagePath, absolutePath, hasChildren, order);
  }

  @Override
  public String toString() {
    // Lists the eight fields one per line, each passed through toIndentedString. gitStatus and
    // problems are not printed.
    StringBuilder sb = new StringBuilder();
    sb.append("class DocumentationPageInfo {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    title: ").append(toIndentedString(title)).append("\n");
    sb.append("    tags: ").append(toIndentedString(tags)).append("\n");
    sb.append("    linkedObjects: ").append(toIndentedString(linkedObjects)).append("\n");
    sb.append("    pagePath: ").append(toIndentedString(pagePath)).append("\n");
    sb.append("    absolutePath: ").append(toIndentedString(absolutePath)).append("\n");
    sb.append("    hasChildren: ").append(toIndentedString(hasChildren)).append("\n");
    sb.append("    order: ").append(toIndentedString(order)).append("\n");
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
    // A value spanning two lines gets four extra spaces before its second line, which aligns a
    // nested model's output under its field label.
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * Holds one instance created up front and writes each setter straight into it. build hands out
   * that object, not a copy.
   */
  public static class Builder {

    private DocumentationPageInfo instance;

    public Builder() {
      this(new DocumentationPageInfo());
    }

    protected Builder(DocumentationPageInfo instance) {
      this.instance = instance;
    }

    /**
     * Copies references for eight fields. gitStatus stays null and problems stays the fresh
     * instance's empty list, while tags and linkedObjects remain shared with value.
     */
    protected Builder copyOf(DocumentationPageInfo value) { 
      this.instance.setId(value.id);
      this.instance.setTitle(value.title);
      this.instance.setTags(value.tags);
      this.instance.setLinkedObjects(value.linkedObjects);
      this.instance.setPagePath(value.pagePath);
      this.instance.setAbsolutePath(value.absolutePath);
      this.instance.setHasChildren(value.hasChildren);
      this.instance.setOrder(value.order);
      return this;
    }

    public DocumentationPageInfo.Builder id(UUID id) {
      this.instance.id(id);
      return this;
    }
    
    public DocumentationPageInfo.Builder title(String title) {
      this.instance.title(title);
      return this;
    }
    
    public DocumentationPageInfo.Builder tags(List<String> tags) {
      this.instance.tags(tags);
      return this;
    }
    
    public DocumentationPageInfo.Builder linkedObjects(List<LinkedObject> linkedObjects) {
      this.instance.linkedObjects(linkedObjects);
      return this;
    }
    
    public DocumentationPageInfo.Builder pagePath(String pagePath) {
      this.instance.pagePath(pagePath);
      return this;
    }
    
    public DocumentationPageInfo.Builder absolutePath(String absolutePath) {
      this.instance.absolutePath(absolutePath);
      return this;
    }
    
    public DocumentationPageInfo.Builder hasChildren(Boolean hasChildren) {
      this.instance.hasChildren(hasChildren);
      return this;
    }
    
    public DocumentationPageInfo.Builder order(Integer order) {
      this.instance.order(order);
      return this;
    }
    
    /**
    * returns a built DocumentationPageInfo instance.
    *
    * The builder is not reusable (NullPointerException)
    */
    public DocumentationPageInfo build() {
      // The finally clears the field after the return value is taken, so a second build returns
      // null and any later setter call throws NullPointerException.
      try {
        return this.instance;
      } finally {
        // ensure that this.instance is not reused
        this.instance = null;
      }
    }

    @Override
    public String toString() {
      // Prints the class and the current instance, or "null" once build has run.
      return getClass() + "=(" + instance + ")";
    }
  }

  /**
   * Create a builder with no initialized field (except for the default values).
   */
  public static DocumentationPageInfo.Builder builder() {
    return new DocumentationPageInfo.Builder();
  }

  /**
   * Create a builder with a shallow copy of this instance.
   */
  public DocumentationPageInfo.Builder toBuilder() {
    DocumentationPageInfo.Builder builder = new DocumentationPageInfo.Builder();
    // The new builder starts from its own fresh instance before copyOf fills it, so edits through
    // the builder reach this object only through the shared lists.
    return builder.copyOf(this);
  }

}
