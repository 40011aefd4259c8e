/*
 * Top-level graph payload with a name, an ordered tag set, and lists of errors, nodes, events and
 * links. Every collection starts empty, so a graph built without them serializes empty arrays. No
 * equals or hashCode is defined, so two graphs compare by identity only.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EventGraphDTO {

  private String name;

  private Set<String> tags = new LinkedHashSet<>();

  private List<ErrorDTO> errors = new ArrayList<>();

  private List<NodeDTO> nodes = new ArrayList<>();

  private List<EventDTO> events = new ArrayList<>();

  private List<LinkDTO> links = new ArrayList<>();

  public EventGraphDTO() {
  }

  public EventGraphDTO name(String name) {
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

  /**
   * The fluent and setter forms store the caller's collection directly, and the same holds for
   * every list below.
   */
  public EventGraphDTO tags(Set<String> tags) {
    this.tags = tags;
    return this;
  }

  @JsonProperty("tags")
  public Set<String> getTags() {
    return tags;
  }

  /**
   * Jackson builds a LinkedHashSet here, keeping the tag order from the JSON and dropping
   * duplicate tags.
   */
  @JsonDeserialize(as = LinkedHashSet.class)
  public void setTags(Set<String> tags) {
    this.tags = tags;
  }

  public EventGraphDTO errors(List<ErrorDTO> errors) {
    this.errors = errors;
    return this;
  }

  @JsonProperty("errors")
  public List<ErrorDTO> getErrors() {
    return errors;
  }

  public void setErrors(List<ErrorDTO> errors) {
    this.errors = errors;
  }

  /**
   * Recreates the list when an earlier errors or setErrors call passed null, so adding an item
   * never fails on a null list; the other collections have no such adder.
   */
  public EventGraphDTO addErrorsItem(ErrorDTO errorsItem) {
    if (this.errors == null) {
      this.errors = new ArrayList<>();
    }
    this.errors.add(errorsItem);
    return this;
  }

  public EventGraphDTO nodes(List<NodeDTO> nodes) {
    this.nodes = nodes;
    return this;
  }

  /**
   * Valid makes Bean Validation cascade into each NodeDTO when the graph is validated; the other
   * lists carry no such marker.
   */
  @Valid
  @JsonProperty("nodes")
  public List<NodeDTO> getNodes() {
    return nodes;
  }

  public void setNodes(List<NodeDTO> nodes) {
    this.nodes = nodes;
  }

  public EventGraphDTO events(List<EventDTO> events) {
    this.events = events;
    return this;
  }

  @JsonProperty("events")
  public List<EventDTO> getEvents() {
    return events;
  }

  public void setEvents(List<EventDTO> events) {
    this.events = events;
  }

  public EventGraphDTO links(List<LinkDTO> links) {
    this.links = links;
    return this;
  }

  @JsonProperty("links")
  public List<LinkDTO> getLinks() {
    return links;
  }

  public void setLinks(List<LinkDTO> links) {
    this.links = links;
  }

  @Override
  public String toString() {
    // Builds the text from each collection's own toString, so the output grows with every node,
    // event and link in the graph.
    return "EventGraphDTO{name=" + name + ", tags=" + tags + ", errors=" + errors + ", nodes=" + nodes + ", events=" + events + ", links=" + links + "}";
  }
}
