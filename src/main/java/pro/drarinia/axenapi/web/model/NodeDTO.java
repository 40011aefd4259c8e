/*
 * Holds one node of a graph as a mutable data object that Jackson maps to and from JSON and that
 * OpenAPI schema and bean-validation annotations describe. The JSON names, schema text and the
 * @NotNull rules for belongsToGraph, name and type sit on the getters, so they take effect only
 * when a serializer or validator inspects the bean; no method in this class checks them itself.
 * Three nested enums turn fixed strings into constants. Plain setters and fluent setters that
 * return this write the same fields, and the nested Builder fills a single instance through the
 * fluent setters before handing it out. equals, hashCode and toString all cover the same sixteen
 * fields.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.lang.Nullable;

/**
 * представляет один объект в графе
 */
public class NodeDTO {

  @Nullable
  private UUID id;

  @Nullable
  private String nodeDescription;

  @Nullable
  private String nodeUrl;

  @Valid
  private List<UUID> belongsToGraph = new ArrayList<>();

  private String name;

  /**
   * Type of the node. SERVICE or TOPIC. not NULL
   */
  public enum TypeEnum {
    
    SERVICE("SERVICE"),
    
    TOPIC("TOPIC"),
    
    HTTP("HTTP");

    /**
     * Holds the exact string written to and read from JSON; for every constant here it matches the
     * constant name.
     */
    private String value;

    TypeEnum(String value) {
      this.value = value;
    }

    /**
     * Makes Jackson write the constant as its value string instead of calling name(), so the wire
     * form follows the value field if the two ever differ.
     */
    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    @JsonCreator
    public static TypeEnum fromValue(String value) {
      for (TypeEnum b : TypeEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }



  private TypeEnum type;

  /**
   * Broker type for the node. null if: no broker type is specified or node is SERVICE. Kafka, JMS, RabbitMQ are supported.
   */
  public enum BrokerTypeEnum {
    
    KAFKA("KAFKA"),
    
    JMS("JMS"),
    
    RABBITMQ("RABBITMQ"),
    
    UNDEFINED("UNDEFINED");

    private String value;

    BrokerTypeEnum(String value) {
      this.value = value;
    }

    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Uses the same case-sensitive linear match as TypeEnum.fromValue; "UNDEFINED" is a real
     * constant and yields UNDEFINED, which differs from the field being null.
     */
    @JsonCreator
    public static BrokerTypeEnum fromValue(String value) {
      for (BrokerTypeEnum b : BrokerTypeEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  /**
   * Null and UNDEFINED are separate states; equals treats a node with null and one with UNDEFINED
   * as different.
   */
  @Nullable
  private BrokerTypeEnum brokerType;

  /**
   * Still serialized, compared in equals, hashed and printed like any other field, even though it
   * is marked deprecated.
   */
  @Nullable
  @Deprecated
  private String requestBody;

  @Nullable
  @Deprecated
  private String responseBody;

  /**
   * http method type
   */
  public enum MethodTypeEnum {
    
    GET("GET"),
    
    POST("POST"),
    
    PUT("PUT"),
    
    HEAD("HEAD"),
    
    DELETE("DELETE"),
    
    PATCH("PATCH"),
    
    OPTIONS("OPTIONS"),
    
    CONNECT("CONNECT"),
    
    TRACE("TRACE");

    private String value;

    MethodTypeEnum(String value) {
      this.value = value;
    }

    @JsonValue
    public String getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.valueOf(value);
    }

    /**
     * Accepts only the upper-case spellings; "get" or "Get" throws IllegalArgumentException, and
     * so does null.
     */
    @JsonCreator
    public static MethodTypeEnum fromValue(String value) {
      for (MethodTypeEnum b : MethodTypeEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  @Nullable
  private MethodTypeEnum methodType;

  /**
   * A LinkedHashSet keeps insertion order and drops repeats: adding "a", "b", "a" leaves [a, b] in
   * that order.
   */
  @Valid
  private Set<String> tags = new LinkedHashSet<>();

  @Valid
  private Set<String> documentationFileLinks = new LinkedHashSet<>();

  @Nullable
  private HttpParametersDTO httpParameters;

  @Nullable
  private HttpRequestBodyDTO httpRequestBody;

  /**
   * A list, so unlike the sets in this class it keeps duplicate responses and their order, and
   * equals compares it element by element in order.
   */
  @Valid
  private List<@Valid HttpResponseDTO> httpResponses = new ArrayList<>();

  @Valid
  private Set<UUID> relatedPages = new LinkedHashSet<>();

  /**
   * Default constructor
   */
  public NodeDTO() {
    // Leaves every collection at its empty initializer and every other field null.
    super();
  }

  /**
   * Constructor with only required parameters
   */
  public NodeDTO(List<UUID> belongsToGraph, String name, TypeEnum type) {
    // Field initializers have already run when this body executes, so tags,
    // documentationFileLinks, httpResponses and relatedPages stay as fresh empty sets and lists.
    // The given list is stored as the same object, so later calls to addBelongsToGraphItem add to
    // the caller's list.
    this.belongsToGraph = belongsToGraph;
    this.name = name;
    this.type = type;
  }

  public NodeDTO (
        @Nullable UUID id,
        @Nullable String nodeDescription,
        @Nullable String nodeUrl,
        List<UUID> belongsToGraph,
        String name,
        TypeEnum type,
        @Nullable BrokerTypeEnum brokerType,
        @Nullable String requestBody,
        @Nullable String responseBody,
        @Nullable MethodTypeEnum methodType,
        Set<String> tags,
        Set<String> documentationFileLinks,
        @Nullable HttpParametersDTO httpParameters,
        @Nullable HttpRequestBodyDTO httpRequestBody,
        List<@Valid HttpResponseDTO> httpResponses,
        Set<UUID> relatedPages
  ) {
    // Assigns every argument directly, including collections, so passing null for a collection
    // replaces its empty default with null; the matching add...Item method then creates a new
    // collection on first use, while the getter returns null until then.
    this.id = id;
    this.nodeDescription = nodeDescription;
    this.nodeUrl = nodeUrl;
    this.belongsToGraph = belongsToGraph;
    this.name = name;
    this.type = type;
    this.brokerType = brokerType;
    this.requestBody = requestBody;
    this.responseBody = responseBody;
    this.methodType = methodType;
    this.tags = tags;
    this.documentationFileLinks = documentationFileLinks;
    this.httpParameters = httpParameters;
    this.httpRequestBody = httpRequestBody;
    this.httpResponses = httpResponses;
    this.relatedPages = relatedPages;
  }

  /**
   * Each fluent setter writes the field exactly as the plain setter does and returns this, so
   * calls can be chained; the Builder methods delegate to these.
   */
  public NodeDTO id(UUID id) {
    this.id = id;
    return this;
  }

  /**
   * Unique identifier for the node.
   * @return id
   */
  @Valid 
  @Schema(name = "id", description = "Unique identifier for the node.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("id")
  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public NodeDTO nodeDescription(String nodeDescription) {
    this.nodeDescription = nodeDescription;
    return this;
  }

  /**
   * Description of node
   * @return nodeDescription
   */
  
  @Schema(name = "nodeDescription", description = "Description of node", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("nodeDescription")
  public String getNodeDescription() {
    return nodeDescription;
  }

  public void setNodeDescription(String nodeDescription) {
    this.nodeDescription = nodeDescription;
  }

  public NodeDTO nodeUrl(String nodeUrl) {
    this.nodeUrl = nodeUrl;
    return this;
  }

  /**
   * URL og HTTP node(only for HTTP nodes)
   * @return nodeUrl
   */
  
  @Schema(name = "nodeUrl", description = "URL og HTTP node(only for HTTP nodes)", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("nodeUrl")
  public String getNodeUrl() {
    return nodeUrl;
  }

  public void setNodeUrl(String nodeUrl) {
    this.nodeUrl = nodeUrl;
  }

  public NodeDTO belongsToGraph(List<UUID> belongsToGraph) {
    this.belongsToGraph = belongsToGraph;
    return this;
  }

  /**
   * Creates a new ArrayList only when the field is null, as after setBelongsToGraph(null);
   * otherwise it appends to whatever list is stored, which may be one passed in by a caller.
   * Repeated ids are appended again.
   */
  public NodeDTO addBelongsToGraphItem(UUID belongsToGraphItem) {
    if (this.belongsToGraph == null) {
      this.belongsToGraph = new ArrayList<>();
    }
    this.belongsToGraph.add(belongsToGraphItem);
    return this;
  }

  /**
   * List of nodes(services) - ids - to which the node belongs.
   * @return belongsToGraph
   */
  @NotNull @Valid 
  @Schema(name = "belongsToGraph", description = "List of nodes(services) - ids - to which the node belongs.", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("belongsToGraph")
  public List<UUID> getBelongsToGraph() {
    return belongsToGraph;
  }

  public void setBelongsToGraph(List<UUID> belongsToGraph) {
    this.belongsToGraph = belongsToGraph;
  }

  public NodeDTO name(String name) {
    this.name = name;
    return this;
  }

  /**
   * Get name
   * @return name
   */
  @NotNull 
  @Schema(name = "name", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public NodeDTO type(TypeEnum type) {
    this.type = type;
    return this;
  }

  /**
   * Type of the node. SERVICE or TOPIC. not NULL
   * @return type
   */
  @NotNull 
  @Schema(name = "type", description = "Type of the node. SERVICE or TOPIC. not NULL", requiredMode = Schema.RequiredMode.REQUIRED)
  @JsonProperty("type")
  public TypeEnum getType() {
    return type;
  }

  public void setType(TypeEnum type) {
    this.type = type;
  }

  public NodeDTO brokerType(BrokerTypeEnum brokerType) {
    this.brokerType = brokerType;
    return this;
  }

  /**
   * Broker type for the node. null if: no broker type is specified or node is SERVICE. Kafka, JMS, RabbitMQ are supported.
   * @return brokerType
   */
  
  @Schema(name = "brokerType", description = "Broker type for the node. null if: no broker type is specified or node is SERVICE. Kafka, JMS, RabbitMQ are supported.", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("brokerType")
  public BrokerTypeEnum getBrokerType() {
    return brokerType;
  }

  public void setBrokerType(BrokerTypeEnum brokerType) {
    this.brokerType = brokerType;
  }

  public NodeDTO requestBody(String requestBody) {
    this.requestBody = requestBody;
    return this;
  }

  /**
   * Schema of request body (deprecated - use httpRequestBody instead)
   * @return requestBody
   * @deprecated
   */
  @Deprecated
  @Schema(name = "requestBody", description = "Schema of request body (deprecated - use httpRequestBody instead)", deprecated = true, requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("requestBody")
  public String getRequestBody() {
    return requestBody;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public void setRequestBody(String requestBody) {
    this.requestBody = requestBody;
  }

  public NodeDTO responseBody(String responseBody) {
    this.responseBody = responseBody;
    return this;
  }

  /**
   * Schema of response body (deprecated - use httpResponses instead)
   * @return responseBody
   * @deprecated
   */
  @Deprecated
  @Schema(name = "responseBody", description = "Schema of response body (deprecated - use httpResponses instead)", deprecated = true, requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("responseBody")
  public String getResponseBody() {
    return responseBody;
  }

  /**
   * @deprecated
   */
  @Deprecated
  public void setResponseBody(String responseBody) {
    this.responseBody = responseBody;
  }

  public NodeDTO methodType(MethodTypeEnum methodType) {
    this.methodType = methodType;
    return this;
  }

  /**
   * http method type
   * @return methodType
   */
  
  @Schema(name = "methodType", description = "http method type", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("methodType")
  public MethodTypeEnum getMethodType() {
    return methodType;
  }

  public void setMethodType(MethodTypeEnum methodType) {
    this.methodType = methodType;
  }

  public NodeDTO tags(Set<String> tags) {
    this.tags = tags;
    return this;
  }

  /**
   * Set.add ignores a tag already present, so repeating addTagsItem("x") leaves one "x"; the
   * method still returns this either way.
   */
  public NodeDTO addTagsItem(String tagsItem) {
    if (this.tags == null) {
      this.tags = new LinkedHashSet<>();
    }
    this.tags.add(tagsItem);
    return this;
  }


  @Schema(name = "tags", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("tags")
  public Set<String> getTags() {
    return tags;
  }

  /**
   * Makes Jackson build a LinkedHashSet for the JSON array, keeping array order while dropping
   * repeats: ["x","y","x"] becomes [x, y].
   */
  @JsonDeserialize(as = LinkedHashSet.class)
  public void setTags(Set<String> tags) {
    this.tags = tags;
  }

  public NodeDTO documentationFileLinks(Set<String> documentationFileLinks) {
    this.documentationFileLinks = documentationFileLinks;
    return this;
  }

  /**
   * Lazily creates the set when it is null, then adds the link; an identical link string is stored
   * only once.
   */
  public NodeDTO addDocumentationFileLinksItem(String documentationFileLinksItem) {
    if (this.documentationFileLinks == null) {
      this.documentationFileLinks = new LinkedHashSet<>();
    }
    this.documentationFileLinks.add(documentationFileLinksItem);
    return this;
  }

  /**
   * List of documentation files related to this node (service, topic, http).
   * @return documentationFileLinks
   */
  
  @Schema(name = "documentationFileLinks", description = "List of documentation files related to this node (service, topic, http).", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("documentationFileLinks")
  public Set<String> getDocumentationFileLinks() {
    return documentationFileLinks;
  }

  /**
   * Same LinkedHashSet rule as setTags, so links read from JSON keep their array order.
   */
  @JsonDeserialize(as = LinkedHashSet.class)
  public void setDocumentationFileLinks(Set<String> documentationFileLinks) {
    this.documentationFileLinks = documentationFileLinks;
  }

  public NodeDTO httpParameters(HttpParametersDTO httpParameters) {
    this.httpParameters = httpParameters;
    return this;
  }

  /**
   * Get httpParameters
   * @return httpParameters
   */
  @Valid 
  @Schema(name = "httpParameters", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("httpParameters")
  public HttpParametersDTO getHttpParameters() {
    return httpParameters;
  }

  public void setHttpParameters(HttpParametersDTO httpParameters) {
    this.httpParameters = httpParameters;
  }

  public NodeDTO httpRequestBody(HttpRequestBodyDTO httpRequestBody) {
    this.httpRequestBody = httpRequestBody;
    return this;
  }

  /**
   * Get httpRequestBody
   * @return httpRequestBody
   */
  @Valid 
  @Schema(name = "httpRequestBody", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("httpRequestBody")
  public HttpRequestBodyDTO getHttpRequestBody() {
    return httpRequestBody;
  }

  public void setHttpRequestBody(HttpRequestBodyDTO httpRequestBody) {
    this.httpRequestBody = httpRequestBody;
  }

  public NodeDTO httpResponses(List<@Valid HttpResponseDTO> httpResponses) {
    this.httpResponses = httpResponses;
    return this;
  }

  /**
   * Lazily creates the list when it is null; unlike the set-backed add methods, an equal response
   * is appended again.
   */
  public NodeDTO addHttpResponsesItem(HttpResponseDTO httpResponsesItem) {
    if (this.httpResponses == null) {
      this.httpResponses = new ArrayList<>();
    }
    this.httpResponses.add(httpResponsesItem);
    return this;
  }

  /**
   * Описание HTTP ответов для различных статус кодов
   * @return httpResponses
   */
  @Valid 
  @Schema(name = "httpResponses", description = "Описание HTTP ответов для различных статус кодов", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("httpResponses")
  public List<@Valid HttpResponseDTO> getHttpResponses() {
    return httpResponses;
  }

  public void setHttpResponses(List<@Valid HttpResponseDTO> httpResponses) {
    this.httpResponses = httpResponses;
  }

  public NodeDTO relatedPages(Set<UUID> relatedPages) {
    this.relatedPages = relatedPages;
    return this;
  }

  /**
   * Lazily creates the set when it is null; a page id already present is not added twice.
   */
  public NodeDTO addRelatedPagesItem(UUID relatedPagesItem) {
    if (this.relatedPages == null) {
      this.relatedPages = new LinkedHashSet<>();
    }
    this.relatedPages.add(relatedPagesItem);
    return this;
  }

  /**
   * Список UUID связанных со страницами документации
   * @return relatedPages
   */
  @Valid 
  @Schema(name = "relatedPages", description = "Список UUID связанных со страницами документации", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("relatedPages")
  public Set<UUID> getRelatedPages() {
    return relatedPages;
  }

  /**
   * Same LinkedHashSet rule as setTags, applied to the page ids.
   */
  @JsonDeserialize(as = LinkedHashSet.class)
  public void setRelatedPages(Set<UUID> relatedPages) {
    this.relatedPages = relatedPages;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Requires the exact same runtime class, so an instance of a subclass is never equal to a
    // plain NodeDTO even when all fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    NodeDTO nodeDTO = (NodeDTO) o;
    // Compares all sixteen fields with null-safe Objects.equals, including the deprecated ones.
    // belongsToGraph and httpResponses are lists, so order matters, while the sets compare by
    // contents only: tags [a, b] equals tags [b, a].
    return Objects.equals(this.id, nodeDTO.id) &&
        Objects.equals(this.nodeDescription, nodeDTO.nodeDescription) &&
        Objects.equals(this.nodeUrl, nodeDTO.nodeUrl) &&
        Objects.equals(this.belongsToGraph, nodeDTO.belongsToGraph) &&
        Objects.equals(this.name, nodeDTO.name) &&
        Objects.equals(this.type, nodeDTO.type) &&
        Objects.equals(this.brokerType, nodeDTO.brokerType) &&
        Objects.equals(this.requestBody, nodeDTO.requestBody) &&
        Objects.equals(this.responseBody, nodeDTO.responseBody) &&
        Objects.equals(this.methodType, nodeDTO.methodType) &&
        Objects.equals(this.tags, nodeDTO.tags) &&
        Objects.equals(this.documentationFileLinks, nodeDTO.documentationFileLinks) &&
        Objects.equals(this.httpParameters, nodeDTO.httpParameters) &&
        Objects.equals(this.httpRequestBody, nodeDTO.httpRequestBody) &&
        Objects.equals(this.httpResponses, nodeDTO.httpResponses) &&
        Objects.equals(this.relatedPages, nodeDTO.relatedPages);
  }

  @Override
  public int hashCode() {
    // Hashes the same sixteen fields that equals compares, so equal nodes hash alike. Because the
    // fields and collections are mutable, changing a node after putting it into a hash-based set
    // or map changes its hash and can make it unfindable there.
    return Objects.hash(id, nodeDescription, nodeUrl, belongsToGraph, name, type, brokerType, requestBody, responseBody, methodType, tags, documentationFileLinks, httpParameters, httpRequestBody, httpResponses, relatedPages);
  }

  @Override
  public String toString() {
    // Prints one field per line, four spaces in, inside a "class NodeDTO { ... }" frame; nested
    // values go through toIndentedString so their own lines line up under the field.
    StringBuilder sb = new StringBuilder();
    sb.append("class NodeDTO {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    nodeDescription: ").append(toIndentedString(nodeDescription)).append("\n");
    sb.append("    nodeUrl: ").append(toIndentedString(nodeUrl)).append("\n");
    sb.append("    belongsToGraph: ").append(toIndentedString(belongsToGraph)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    type: ").append(toIndentedString(type)).append("\n");
    sb.append("    brokerType: ").append(toIndentedString(brokerType)).append("\n");
    sb.append("    requestBody: ").append(toIndentedString(requestBody)).append("\n");
    sb.append("    responseBody: ").append(toIndentedString(responseBody)).append("\n");
    sb.append("    methodType: ").append(toIndentedString(methodType)).append("\n");
    sb.append("    tags: ").append(toIndentedString(tags)).append("\n");
    sb.append("    documentationFileLinks: ").append(toIndentedString(documentationFileLinks)).append("\n");
    sb.append("    httpParameters: ").append(toIndentedString(httpParameters)).append("\n");
    sb.append("    httpRequestBody: ").append(toIndentedString(httpRequestBody)).append("\n");
    sb.append("    httpResponses: ").append(toIndentedString(httpResponses)).append("\n");
    sb.append("    relatedPages: ").append(toIndentedString(relatedPages)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Returns the text "null" for a missing value instead of throwing; otherwise each line break
    // gets four spaces after it, so "a\nb" becomes "a\n    b" and the first line stays as is.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

  /**
   * Create a builder with no initialized field (except for the default values).
   */
  public static Builder builder() {
    // Each call returns a new Builder around a new NodeDTO, so it starts with the same defaults as
    // the no-argument constructor.
    return new Builder();
  }

  /**
   * Create a builder from an existing instance allowing a derived instance to
   * be created.
   */
  public Builder toBuilder() {
    // The new builder's instance gets this node's field values through copyOf; the source node
    // itself is not changed.
    Builder builder = new Builder();
    return builder.copyOf(this);
  }

  /**
   * Builder class
   */
  public static class Builder {

    /**
     * The single node being filled; build sets it to null, after which every setter on this
     * builder throws NullPointerException.
     */
    private NodeDTO instance;

    public Builder() {
      this(new NodeDTO());
    }

    /**
     * Lets a subclass supply the instance to fill; the public constructor passes a fresh NodeDTO.
     */
    protected Builder(NodeDTO instance) {
      this.instance = instance;
    }

    /**
     * Copies each field by assignment through the plain setters, so collections and nested DTOs
     * are shared, not copied: adding a tag to the built node also changes the source node's tags,
     * and the reverse.
     */
    protected Builder copyOf(NodeDTO value) {
      this.instance.setId(value.id);
      this.instance.setNodeDescription(value.nodeDescription);
      this.instance.setNodeUrl(value.nodeUrl);
      this.instance.setBelongsToGraph(value.belongsToGraph);
      this.instance.setName(value.name);
      this.instance.setType(value.type);
      this.instance.setBrokerType(value.brokerType);
      this.instance.setRequestBody(value.requestBody);
      this.instance.setResponseBody(value.responseBody);
      this.instance.setMethodType(value.methodType);
      this.instance.setTags(value.tags);
      this.instance.setDocumentationFileLinks(value.documentationFileLinks);
      this.instance.setHttpParameters(value.httpParameters);
      this.instance.setHttpRequestBody(value.httpRequestBody);
      this.instance.setHttpResponses(value.httpResponses);
      this.instance.setRelatedPages(value.relatedPages);
      return this;
    }

    /**
     * Every builder setter forwards to the matching fluent setter on the instance and returns the
     * builder; none of them validates, so build can return a node whose name or type is still
     * null.
     */
    public NodeDTO.Builder id(UUID id) {
      this.instance.id(id);
      return this;
    }
    
    public NodeDTO.Builder nodeDescription(String nodeDescription) {
      this.instance.nodeDescription(nodeDescription);
      return this;
    }
    
    public NodeDTO.Builder nodeUrl(String nodeUrl) {
      this.instance.nodeUrl(nodeUrl);
      return this;
    }
    
    public NodeDTO.Builder belongsToGraph(List<UUID> belongsToGraph) {
      this.instance.belongsToGraph(belongsToGraph);
      return this;
    }
    
    public NodeDTO.Builder name(String name) {
      this.instance.name(name);
      return this;
    }
    
    public NodeDTO.Builder type(TypeEnum type) {
      this.instance.type(type);
      return this;
    }
    
    public NodeDTO.Builder brokerType(BrokerTypeEnum brokerType) {
      this.instance.brokerType(brokerType);
      return this;
    }
    
    /**
     * Schema of request body (deprecated - use httpRequestBody instead)
     * @deprecated
     */
    @Deprecated
    public NodeDTO.Builder requestBody(String requestBody) {
      this.instance.requestBody(requestBody);
      return this;
    }
    
    /**
     * Schema of response body (deprecated - use httpResponses instead)
     * @deprecated
     */
    @Deprecated
    public NodeDTO.Builder responseBody(String responseBody) {
      this.instance.responseBody(responseBody);
      return this;
    }
    
    public NodeDTO.Builder methodType(MethodTypeEnum methodType) {
      this.instance.methodType(methodType);
      return this;
    }
    
    public NodeDTO.Builder tags(Set<String> tags) {
      this.instance.tags(tags);
      return this;
    }
    
    public NodeDTO.Builder documentationFileLinks(Set<String> documentationFileLinks) {
      this.instance.documentationFileLinks(documentationFileLinks);
      return this;
    }
    
    public NodeDTO.Builder httpParameters(HttpParametersDTO httpParameters) {
      this.instance.httpParameters(httpParameters);
      return this;
    }
    
    public NodeDTO.Builder httpRequestBody(HttpRequestBodyDTO httpRequestBody) {
      this.instance.httpRequestBody(httpRequestBody);
      return this;
    }
    
    /**
     * Takes a plain List<HttpResponseDTO> and passes it on as is; the stored list is the caller's
     * own object.
     */
    public NodeDTO.Builder httpResponses(List<HttpResponseDTO> httpResponses) {
      this.instance.httpResponses(httpResponses);
      return this;
    }
    
    public NodeDTO.Builder relatedPages(Set<UUID> relatedPages) {
      this.instance.relatedPages(relatedPages);
      return this;
    }
    
    /**
     * returns a built NodeDTO instance.
     *
     * The builder is not reusable (NullPointerException)
     */
    public NodeDTO build() {
      try {
        // The return value is taken before the finally block runs, so the caller gets the filled
        // node while the builder loses its reference; a second build returns null, and any setter
        // after build throws NullPointerException.
        return this.instance;
      } finally {
        // ensure that this.instance is not reused
        this.instance = null;
      }
    }

    @Override
    public String toString() {
      // After build this prints the builder class followed by "=(null)", since the instance field
      // has been cleared.
      return getClass() + "=(" + instance + ")";
    }
  }
}
