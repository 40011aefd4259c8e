/*
 * Holds one documentation page looked up by UUID (id, relative file path, optional content and
 * title, tags, linked objects and a problems list) and maps it to JSON through Jackson annotations
 * on the getters. Values go in through the constructors, through chainable setters that return
 * this, through plain setters, or through the nested Builder, which fills one private instance and
 * hands it out once. Every path stores list fields by reference, so a list passed in, or one
 * copied by toBuilder, stays shared with its source. equals, hashCode and toString cover six
 * fields and leave out problems.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.springframework.lang.Nullable;

/**
 * Ответ с информацией о странице документации по UUID
 */

@Schema(name = "DocumentationPageByUuidResponse", description = "Ответ с информацией о странице документации по UUID")


public class DocumentationPageByUuidResponse   {
  private UUID uuid;

  private String filePath;

  @Nullable
  private String content;

  @Nullable
  private String title;

  /**
   * Starts as an empty mutable list so addTagsItem can append at once. tags(...), setTags(...) and
   * the six-argument constructor replace it with the caller's list, which may be null.
   */
  @Valid
  private List<String> tags = new ArrayList<>();

  @Valid
  private List<@Valid LinkedObject> linkedObjects = new ArrayList<>();

  /**
   * Outside both argument constructors, equals, hashCode and toString. It is reached only through
   * problems(...), its getter and setter, and Builder.copyOf.
   */
  private List<String> problems = new ArrayList<>();

  public DocumentationPageByUuidResponse() {
  }

  /**
   * Fills only the two schema-required fields. content and title stay null and the three lists
   * keep their empty defaults.
   */
  public DocumentationPageByUuidResponse(UUID uuid, String filePath) {
    this.uuid = uuid;
    this.filePath = filePath;
  }

  /**
   * Stores tags and linkedObjects as given, without copying, so later changes the caller makes to
   * those lists show through here. problems keeps its empty default.
   */
  public DocumentationPageByUuidResponse(UUID uuid, String filePath, @Nullable String content, @Nullable String title, List<String> tags, List<@Valid LinkedObject> linkedObjects) {
    this.uuid = uuid;
    this.filePath = filePath;
    this.content = content;
    this.title = title;
    this.tags = tags;
    this.linkedObjects = linkedObjects;
  }

  public DocumentationPageByUuidResponse uuid(UUID uuid) {
    this.uuid = uuid;
    return this;
  }

  /**
   * UUID страницы документации
   * @return uuid
  */
  @NotNull @Valid 
  @Schema(name = "uuid", example = "48f44905-8dfc-42dc-a214-f82d13ff7aaf", description = "UUID страницы документации", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("uuid")
  public UUID getUuid() {
    return uuid;
  }

  public void setUuid(UUID uuid) {
    this.uuid = uuid;
  }

  public DocumentationPageByUuidResponse filePath(String filePath) {
    this.filePath = filePath;
    return this;
  }

  /**
   * Относительный путь к файлу страницы
   * @return filePath
  */
  @NotNull 
  @Schema(name = "filePath", example = "API/Authentication/OAuth.md", description = "Относительный путь к файлу страницы", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("filePath")
  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public DocumentationPageByUuidResponse content(String content) {
    this.content = content;
    return this;
  }

  /**
   * Содержимое документа
   * @return content
  */
  @Schema(name = "content", description = "Содержимое документа", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("content")
  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public DocumentationPageByUuidResponse title(String title) {
    this.title = title;
    return this;
  }

  /**
   * Название страницы
   * @return title
  */
  @Schema(name = "title", example = "OAuth Authentication", description = "Название страницы", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("title")
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public DocumentationPageByUuidResponse tags(List<String> tags) {
    this.tags = tags;
    return this;
  }

  /**
   * Recreates the list when it was set to null, so appending still works after tags(null) or
   * setTags(null). Duplicates and null elements are appended as given.
   */
  public DocumentationPageByUuidResponse addTagsItem(String tagsItem) {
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
  
  @Schema(name = "tags", example = "[\"api\",\"authentication\",\"oauth\"]", description = "Теги страницы", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("tags")
  public List<String> getTags() {
    return tags;
  }

  public void setTags(List<String> tags) {
    this.tags = tags;
  }

  public DocumentationPageByUuidResponse linkedObjects(List<@Valid LinkedObject> linkedObjects) {
    this.linkedObjects = linkedObjects;
    return this;
  }

  /**
   * Same null recovery as addTagsItem, applied to the linked-objects list.
   */
  public DocumentationPageByUuidResponse addLinkedObjectsItem(LinkedObject linkedObjectsItem) {
    if (this.linkedObjects == null) {
      this.linkedObjects = new ArrayList<>();
    }
    this.linkedObjects.add(linkedObjectsItem);
    return this;
  }

  /**
   * Связанные объекты графа
   * @return linkedObjects
  */
  @Valid 
  @Schema(name = "linkedObjects", description = "Связанные объекты графа", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("linkedObjects")
  public List<@Valid LinkedObject> getLinkedObjects() {
    return linkedObjects;
  }

  public void setLinkedObjects(List<@Valid LinkedObject> linkedObjects) {
    this.linkedObjects = linkedObjects;
  }

  public DocumentationPageByUuidResponse problems(List<String> problems) {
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
    // Uses getClass() rather than instanceof, so an instance of a subclass never equals an
    // instance of this class, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DocumentationPageByUuidResponse documentationPageByUuidResponse = (DocumentationPageByUuidResponse) o;
    // Compares six fields with Objects.equals, which treats two nulls as equal and compares lists
    // element by element. problems is not compared, so two responses that differ only in problems
    // are equal.
    return Objects.equals(this.uuid, documentationPageByUuidResponse.uuid) &&
        Objects.equals(this.filePath, documentationPageByUuidResponse.filePath) &&
        Objects.equals(this.content, documentationPageByUuidResponse.content) &&
        Objects.equals(this.title, documentationPageByUuidResponse.title) &&
        Objects.equals(this.tags, documentationPageByUuidResponse.tags) &&
        Objects.equals(this.linkedObjects, documentationPageByUuidResponse.linkedObjects);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal objects get equal hash codes. A
    // change to the field set in one method needs the same change in the other.
    return Objects.hash(uuid, filePath, content, title, tags, linkedObjects);
  }

  @Override
  public String toString() {
    // Prints one field per line, four spaces deep, and does not print problems.
    StringBuilder sb = new StringBuilder();
    sb.append("class DocumentationPageByUuidResponse {\n");
    sb.append("    uuid: ").append(toIndentedString(uuid)).append("\n");
    sb.append("    filePath: ").append(toIndentedString(filePath)).append("\n");
    sb.append("    content: ").append(toIndentedString(content)).append("\n");
    sb.append("    title: ").append(toIndentedString(title)).append("\n");
    sb.append("    tags: ").append(toIndentedString(tags)).append("\n");
    sb.append("    linkedObjects: ").append(toIndentedString(linkedObjects)).append("\n");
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
    // A value whose text spans two lines, "a" then "b", comes back as "a", a newline, four spaces
    // and "b". This lines a nested model's output up under its field label.
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * Wraps a single instance created up front, and each setter writes straight into it. build hands
   * out that same object rather than a copy.
   */
  public static class Builder {

    private DocumentationPageByUuidResponse instance;

    public Builder() {
      this(new DocumentationPageByUuidResponse());
    }

    protected Builder(DocumentationPageByUuidResponse instance) {
      this.instance = instance;
    }

    /**
     * Copies seven field references from value, including problems. The lists are shared rather
     * than duplicated, so appending to the copy's tags also changes value's tags.
     */
    protected Builder copyOf(DocumentationPageByUuidResponse value) { 
      this.instance.setUuid(value.uuid);
      this.instance.setFilePath(value.filePath);
      this.instance.setContent(value.content);
      this.instance.setTitle(value.title);
      this.instance.setTags(value.tags);
      this.instance.setLinkedObjects(value.linkedObjects);
      this.instance.setProblems(value.problems);
      return this;
    }

    public DocumentationPageByUuidResponse.Builder uuid(UUID uuid) {
      this.instance.uuid(uuid);
      return this;
    }
    
    public DocumentationPageByUuidResponse.Builder filePath(String filePath) {
      this.instance.filePath(filePath);
      return this;
    }
    
    public DocumentationPageByUuidResponse.Builder content(String content) {
      this.instance.content(content);
      return this;
    }
    
    public DocumentationPageByUuidResponse.Builder title(String title) {
      this.instance.title(title);
      return this;
    }
    
    public DocumentationPageByUuidResponse.Builder tags(List<String> tags) {
      this.instance.tags(tags);
      return this;
    }
    
    public DocumentationPageByUuidResponse.Builder linkedObjects(List<LinkedObject> linkedObjects) {
      this.instance.linkedObjects(linkedObjects);
      return this;
    }
    
    /**
    * returns a built DocumentationPageByUuidResponse instance.
    *
    * The builder is not reusable (NullPointerException)
    */
    public DocumentationPageByUuidResponse build() {
      // The return value is taken before the finally clears the field. After that, a second build
      // returns null and any setter call on this builder throws NullPointerException.
      try {
        return this.instance;
      } finally {
        // ensure that this.instance is not reused
        this.instance = null;
      }
    }

    @Override
    public String toString() {
      // After build the instance field is null, and string concatenation prints it as "null".
      return getClass() + "=(" + instance + ")";
    }
  }

  /**
   * Create a builder with no initialized field (except for the default values).
   */
  public static DocumentationPageByUuidResponse.Builder builder() {
    return new DocumentationPageByUuidResponse.Builder();
  }

  /**
   * Create a builder with a shallow copy of this instance.
   */
  public DocumentationPageByUuidResponse.Builder toBuilder() {
    DocumentationPageByUuidResponse.Builder builder = new DocumentationPageByUuidResponse.Builder();
    // copyOf writes into the builder's fresh instance, so later builder calls leave this object
    // alone except through the shared list references.
    return builder.copyOf(this);
  }

}
