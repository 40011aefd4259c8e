/*
 * Represents a link from one element to another by their UUIDs, plus an optional event id and a
 * set of string tags. It is a Jackson bean with chainable methods and plain setters, and it
 * defines equality, hashing and toString over all five fields. Tags are kept as a LinkedHashSet
 * both by default and when read from JSON.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class LinkDTO {

  private UUID id;

  private UUID fromId;

  private UUID toId;

  private UUID eventId;

  /**
   * A LinkedHashSet keeps tags unique and in insertion order, so a tag added twice appears once
   * and iteration follows the order of first addition.
   */
  private Set<String> tags = new LinkedHashSet<>();

  public LinkDTO() {
  }

  public LinkDTO id(UUID id) {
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

  public LinkDTO fromId(UUID fromId) {
    this.fromId = fromId;
    return this;
  }

  @JsonProperty("fromId")
  public UUID getFromId() {
    return fromId;
  }

  public void setFromId(UUID fromId) {
    this.fromId = fromId;
  }

  public LinkDTO toId(UUID toId) {
    this.toId = toId;
    return this;
  }

  @JsonProperty("toId")
  public UUID getToId() {
    return toId;
  }

  public void setToId(UUID toId) {
    this.toId = toId;
  }

  public LinkDTO eventId(UUID eventId) {
    this.eventId = eventId;
    return this;
  }

  @JsonProperty("eventId")
  public UUID getEventId() {
    return eventId;
  }

  public void setEventId(UUID eventId) {
    this.eventId = eventId;
  }

  public LinkDTO tags(Set<String> tags) {
    this.tags = tags;
    return this;
  }

  @JsonProperty("tags")
  public Set<String> getTags() {
    return tags;
  }

  /**
   * Tells Jackson to build a LinkedHashSet for incoming tags, so ["a","b","a"] becomes the two
   * tags a and b in that order.
   */
  @JsonDeserialize(as = LinkedHashSet.class)
  public void setTags(Set<String> tags) {
    this.tags = tags;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LinkDTO linkDTO = (LinkDTO) o;
    // Set equality ignores order, so two links whose tags hold the same strings in a different
    // order still compare equal.
    return Objects.equals(this.id, linkDTO.id) &&
        Objects.equals(this.fromId, linkDTO.fromId) &&
        Objects.equals(this.toId, linkDTO.toId) &&
        Objects.equals(this.eventId, linkDTO.eventId) &&
        Objects.equals(this.tags, linkDTO.tags);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, fromId, toId, eventId, tags);
  }

  @Override
  public String toString() {
    return "LinkDTO{id=" + id + ", fromId=" + fromId + ", toId=" + toId + ", eventId=" + eventId + ", tags=" + tags + "}";
  }
}
