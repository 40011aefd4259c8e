/*
 * Carries a code generation request: an event graph, the target services as UUIDs, and a
 * string-to-string map named brokerUrls. Jackson reads and writes each field under the name given
 * on its getter.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GenerateCodeRequest {

  private EventGraphDTO eventGraph;

  /**
   * Starts as an empty list, so a body without serviceIds still returns an empty list and not
   * null. An explicit null passed to the setter replaces it with null.
   */
  private List<UUID> serviceIds = new ArrayList<>();

  /**
   * LinkedHashMap keeps insertion order, so the entries iterate in the order they were read or
   * put.
   */
  private Map<String, String> brokerUrls = new LinkedHashMap<>();

  public GenerateCodeRequest() {
  }

  public GenerateCodeRequest eventGraph(EventGraphDTO eventGraph) {
    this.eventGraph = eventGraph;
    return this;
  }

  @JsonProperty("eventGraph")
  public EventGraphDTO getEventGraph() {
    return eventGraph;
  }

  public void setEventGraph(EventGraphDTO eventGraph) {
    this.eventGraph = eventGraph;
  }

  public GenerateCodeRequest serviceIds(List<UUID> serviceIds) {
    this.serviceIds = serviceIds;
    return this;
  }

  @JsonProperty("serviceIds")
  public List<UUID> getServiceIds() {
    return serviceIds;
  }

  public void setServiceIds(List<UUID> serviceIds) {
    this.serviceIds = serviceIds;
  }

  public GenerateCodeRequest brokerUrls(Map<String, String> brokerUrls) {
    this.brokerUrls = brokerUrls;
    return this;
  }

  @JsonProperty("brokerUrls")
  public Map<String, String> getBrokerUrls() {
    return brokerUrls;
  }

  public void setBrokerUrls(Map<String, String> brokerUrls) {
    this.brokerUrls = brokerUrls;
  }
}

