/*
 * Carries the body of a request that replaces a service's specification: the id of the service
 * node, the new specification text and an event graph. Jackson reads and writes the three
 * properties through the annotated getters. Bean Validation rejects the object when any of them is
 * null and cascades into the UUID and the graph. Values can be set through the constructor, the
 * plain setters, the chainable setters that return this, or the nested Builder, which fills one
 * instance and hands it over once.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Objects;
import java.util.UUID;

/**
 * Request to update the specification of a service
 */
@JsonTypeName("_updateServiceSpecification_post_request")


public class UpdateServiceSpecificationPostRequest  {
  
  private UUID serviceNodeId;

  private String specification;

  private EventGraphDTO eventGraph;

  public UpdateServiceSpecificationPostRequest() {
  }

  public UpdateServiceSpecificationPostRequest(UUID serviceNodeId, String specification, EventGraphDTO eventGraph) {
    this.serviceNodeId = serviceNodeId;
    this.specification = specification;
    this.eventGraph = eventGraph;
  }

  /**
   * Chainable form of the setter that returns this, so several fields can be set in one
   * expression; the Builder methods delegate to these chainable setters.
   */
  public UpdateServiceSpecificationPostRequest serviceNodeId(UUID serviceNodeId) {
    this.serviceNodeId = serviceNodeId;
    return this;
  }

  /**
   * UUID of the service node to update
   * @return serviceNodeId
  */
  @NotNull @Valid 
  @Schema(name = "serviceNodeId", description = "UUID of the service node to update", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("serviceNodeId")
  public UUID getServiceNodeId() {
    return serviceNodeId;
  }

  public void setServiceNodeId(UUID serviceNodeId) {
    this.serviceNodeId = serviceNodeId;
  }

  public UpdateServiceSpecificationPostRequest specification(String specification) {
    this.specification = specification;
    return this;
  }

  /**
   * New OpenAPI specification as a string
   * @return specification
  */
  @NotNull 
  @Schema(name = "specification", example = "openapi: 3.0.1 info:   title: Updated Service API   version: 1.0.0 ...", description = "New OpenAPI specification as a string", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("specification")
  public String getSpecification() {
    return specification;
  }

  public void setSpecification(String specification) {
    this.specification = specification;
  }

  public UpdateServiceSpecificationPostRequest eventGraph(EventGraphDTO eventGraph) {
    this.eventGraph = eventGraph;
    return this;
  }

  /**
   * Get eventGraph
   * @return eventGraph
  */
  @NotNull @Valid 
  @Schema(name = "eventGraph", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("eventGraph")
  public EventGraphDTO getEventGraph() {
    return eventGraph;
  }

  public void setEventGraph(EventGraphDTO eventGraph) {
    this.eventGraph = eventGraph;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Compares exact runtime classes rather than using instanceof, so a subclass instance never
    // equals an instance of this class, even with the same three values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UpdateServiceSpecificationPostRequest updateServiceSpecificationPostRequest = (UpdateServiceSpecificationPostRequest) o;
    return Objects.equals(this.serviceNodeId, updateServiceSpecificationPostRequest.serviceNodeId) &&
        Objects.equals(this.specification, updateServiceSpecificationPostRequest.specification) &&
        Objects.equals(this.eventGraph, updateServiceSpecificationPostRequest.eventGraph);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal objects get equal hash codes; a
    // null field adds a fixed value instead of throwing.
    return Objects.hash(serviceNodeId, specification, eventGraph);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class UpdateServiceSpecificationPostRequest {\n");
    sb.append("    serviceNodeId: ").append(toIndentedString(serviceNodeId)).append("\n");
    sb.append("    specification: ").append(toIndentedString(specification)).append("\n");
    sb.append("    eventGraph: ").append(toIndentedString(eventGraph)).append("\n");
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
    // Indents continuation lines of a nested value so they sit under its label: a value printing
    // as a, newline, b comes out as a, newline, four spaces, b.
    return o.toString().replace("\n", "\n    ");
  }


  public static class Builder {

    /**
     * The object being filled; build hands out this same reference and then clears the field, so
     * one builder yields one object.
     */
    private UpdateServiceSpecificationPostRequest instance;

    public Builder() {
      this(new UpdateServiceSpecificationPostRequest());
    }

    /**
     * Lets subclasses start from an existing instance, whose fields the setters below then change
     * in place.
     */
    protected Builder(UpdateServiceSpecificationPostRequest instance) {
      this.instance = instance;
    }

    /**
     * Copies field references, not the objects behind them, so the EventGraphDTO is shared between
     * the source and the built object.
     */
    protected Builder copyOf(UpdateServiceSpecificationPostRequest value) { 
      this.instance.setServiceNodeId(value.serviceNodeId);
      this.instance.setSpecification(value.specification);
      this.instance.setEventGraph(value.eventGraph);
      return this;
    }

    public Builder serviceNodeId(UUID serviceNodeId) {
      this.instance.serviceNodeId(serviceNodeId);
      return this;
    }
    
    public Builder specification(String specification) {
      this.instance.specification(specification);
      return this;
    }
    
    public Builder eventGraph(EventGraphDTO eventGraph) {
      this.instance.eventGraph(eventGraph);
      return this;
    }
    
    /**
    * returns a built UpdateServiceSpecificationPostRequest instance.
    *
    * The builder is not reusable.
    */
    public UpdateServiceSpecificationPostRequest build() {
      try {
        // The finally block runs after the return value has been taken, so the caller gets the
        // instance and the field is nulled; a second build returns null, and any setter called
        // afterwards throws NullPointerException.
        return this.instance;
      } finally {
        // ensure that this.instance is not reused
        this.instance = null;
      }
    }

    @Override
    public String toString() {
      // Prints the class and the current instance, or null once build has run.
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
    // Starts from a fresh instance rather than this one, so field changes made through the builder
    // leave this object untouched; only nested objects are shared.
    Builder builder = new Builder();
    return builder.copyOf(this);
  }

}
