/*
 * Event value holding an id, a name, a schema string and two insertion-ordered sets: documentation
 * file link strings and related page UUIDs. Both sets start empty, so an event built without them
 * serializes empty arrays. equals, hashCode and toString all span the same five fields.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class EventDTO {

  private UUID id;

  private String name;

  private String schema;

  private Set<String> documentationFileLinks = new LinkedHashSet<>();

  private Set<UUID> relatedPages = new LinkedHashSet<>();

  public EventDTO() {
  }

  public EventDTO id(UUID id) {
    this.id = id;
    return this;
  }

  @JsonProperty("id")
  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public EventDTO name(String name) {
    this.name = name;
    return this;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public EventDTO schema(String schema) {
    this.schema = schema;
    return this;
  }

  @JsonProperty("schema")
  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  /**
   * The fluent method and the setter store the passed set itself, so whatever set type the caller
   * supplies replaces the LinkedHashSet default, and null is accepted.
   */
  public EventDTO documentationFileLinks(Set<String> documentationFileLinks) {
    this.documentationFileLinks = documentationFileLinks;
    return this;
  }

  @JsonProperty("documentationFileLinks")
  public Set<String> getDocumentationFileLinks() {
    return documentationFileLinks;
  }

  /**
   * The hint makes Jackson build a LinkedHashSet, so incoming array order is kept and repeats
   * collapse; for example ["a","b","a"] becomes [a, b].
   */
  @JsonDeserialize(as = LinkedHashSet.class)
  public void setDocumentationFileLinks(Set<String> documentationFileLinks) {
    this.documentationFileLinks = documentationFileLinks;
  }

  public EventDTO relatedPages(Set<UUID> relatedPages) {
    this.relatedPages = relatedPages;
    return this;
  }

  @JsonProperty("relatedPages")
  public Set<UUID> getRelatedPages() {
    return relatedPages;
  }

  @JsonDeserialize(as = LinkedHashSet.class)
  public void setRelatedPages(Set<UUID> relatedPages) {
    this.relatedPages = relatedPages;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EventDTO eventDTO = (EventDTO) o;
    // Set equality ignores order, so two events whose link sets hold the same strings in different
    // orders still compare equal.
    return Objects.equals(this.id, eventDTO.id) &&
        Objects.equals(this.name, eventDTO.name) &&
        Objects.equals(this.schema, eventDTO.schema) &&
        Objects.equals(this.documentationFileLinks, eventDTO.documentationFileLinks) &&
        Objects.equals(this.relatedPages, eventDTO.relatedPages);
  }

  @Override
  public int hashCode() {
    // The hash covers both mutable sets, so adding to either one after storing the event in a
    // hash-based collection changes its hash.
    return Objects.hash(id, name, schema, documentationFileLinks, relatedPages);
  }

  @Override
  public String toString() {
    return "EventDTO{id=" + id + ", name=" + name + ", schema=" + schema + ", documentationFileLinks=" + documentationFileLinks + ", relatedPages=" + relatedPages + "}";
  }
}
