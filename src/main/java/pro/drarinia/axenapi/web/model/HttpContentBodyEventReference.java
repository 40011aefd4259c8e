/*
 * An HttpContentBody variant that points to an event by UUID instead of holding a schema,
 * alongside the media type string that serves as the type id. Equality, hashing and the text form
 * use only type and eventId.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeId;

import java.util.Objects;
import java.util.UUID;

public class HttpContentBodyEventReference implements HttpContentBody {

  private String type;

  private UUID eventId;

  public HttpContentBodyEventReference() {
  }

  public HttpContentBodyEventReference type(String type) {
    this.type = type;
    return this;
  }

  /**
   * The media type, written once as the type id of {@link HttpContentBody}.
   */
  @JsonTypeId
  @JsonProperty("type")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public HttpContentBodyEventReference eventId(UUID eventId) {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The class check is exact, so an HttpContentBodyMultipart with the same type and eventId is
    // still not equal to this object.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    HttpContentBodyEventReference httpContentBodyEventReference = (HttpContentBodyEventReference) o;
    return Objects.equals(this.type, httpContentBodyEventReference.type) &&
        Objects.equals(this.eventId, httpContentBodyEventReference.eventId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, eventId);
  }

  @Override
  public String toString() {
    // Null fields appear as the word null in the text. For example, a body with no eventId ends in
    // eventId=null}.
    return "HttpContentBodyEventReference{type=" + type + ", eventId=" + eventId + "}";
  }
}
