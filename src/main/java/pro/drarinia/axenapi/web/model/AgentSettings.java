/*
 * A plain data object for an assistant's settings that Jackson reads from and writes to JSON and
 * that Swagger annotations describe. Every field is nullable and has three ways to be set: a bean
 * setter, a fluent method that returns this, and the nested Builder. The Builder writes straight
 * into one AgentSettings it holds and hands that object over once. equals, hashCode and toString
 * all cover the same eleven fields, so a field added later must be added to each of them and to
 * Builder.copyOf.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.lang.Nullable;

/**
 * AgentSettings — настройки ассистента.
 */
public class AgentSettings {

  /**
   * Every field here starts out null with the no-argument constructor, so callers must treat null
   * as "not given" rather than as a default value.
   */
  private @Nullable UUID id;

  private @Nullable Boolean enabled;

  private @Nullable String baseUrl;

  /**
   * apiKey and apiKeyConfigured are separate fields that nothing in this class keeps in step, so
   * setting one never changes the other.
   */
  private @Nullable String apiKey;

  private @Nullable Boolean apiKeyConfigured;

  private @Nullable String model;

  private @Nullable Double temperature;

  private @Nullable Integer maxTokens;

  private @Nullable Boolean searchEnabled;

  private @Nullable Integer contextTokens;

  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  private @Nullable OffsetDateTime updatedAt;

  /**
   * Constructor for a AgentSettings.
   */
  public AgentSettings() {
  }

  /**
   * Constructor with all fields.
   */
  public AgentSettings(
      @Nullable UUID id,
      @Nullable Boolean enabled,
      @Nullable String baseUrl,
      @Nullable String apiKey,
      @Nullable Boolean apiKeyConfigured,
      @Nullable String model,
      @Nullable Double temperature,
      @Nullable Integer maxTokens,
      @Nullable Boolean searchEnabled,
      @Nullable Integer contextTokens,
      @Nullable OffsetDateTime updatedAt) {
    // Assignments follow the parameter order, so a caller passing positional arguments must match
    // this exact sequence of eleven values, most of them the same boxed type.
    this.id = id;
    this.enabled = enabled;
    this.baseUrl = baseUrl;
    this.apiKey = apiKey;
    this.apiKeyConfigured = apiKeyConfigured;
    this.model = model;
    this.temperature = temperature;
    this.maxTokens = maxTokens;
    this.searchEnabled = searchEnabled;
    this.contextTokens = contextTokens;
    this.updatedAt = updatedAt;
  }

  /**
   * Fluent setters like this one return the same instance so calls can be chained, as in new
   * AgentSettings().id(x).enabled(true), and they change this object rather than a copy.
   */
  public AgentSettings id(@Nullable UUID id) {
    this.id = id;
    return this;
  }

  /**
   * Идентификатор настройки.
   *
   * @return id
   */
  @Schema(name = "id", description = "Идентификатор настройки", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @Valid
  @JsonProperty("id")
  public @Nullable UUID getId() {
    return id;
  }

  @JsonProperty("id")
  public void setId(@Nullable UUID id) {
    this.id = id;
  }

  public AgentSettings enabled(@Nullable Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  /**
   * Включён ли ассистент.
   *
   * @return enabled
   */
  @Schema(name = "enabled", description = "Включён ли ассистент", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("enabled")
  public @Nullable Boolean getEnabled() {
    return enabled;
  }

  @JsonProperty("enabled")
  public void setEnabled(@Nullable Boolean enabled) {
    this.enabled = enabled;
  }

  public AgentSettings baseUrl(@Nullable String baseUrl) {
    this.baseUrl = baseUrl;
    return this;
  }

  /**
   * Базовый URL OpenAI-совместимого API.
   *
   * @return baseUrl
   */
  @Schema(name = "baseUrl", description = "Базовый URL OpenAI-совместимого API", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("baseUrl")
  public @Nullable String getBaseUrl() {
    return baseUrl;
  }

  @JsonProperty("baseUrl")
  public void setBaseUrl(@Nullable String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public AgentSettings apiKey(@Nullable String apiKey) {
    this.apiKey = apiKey;
    return this;
  }

  /**
   * Маскированный api-key (например sk-***).
   *
   * @return apiKey
   */
  @Schema(name = "apiKey", description = "Маскированный api-key (например sk-***)", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("apiKey")
  public @Nullable String getApiKey() {
    return apiKey;
  }

  @JsonProperty("apiKey")
  public void setApiKey(@Nullable String apiKey) {
    this.apiKey = apiKey;
  }

  public AgentSettings apiKeyConfigured(@Nullable Boolean apiKeyConfigured) {
    this.apiKeyConfigured = apiKeyConfigured;
    return this;
  }

  /**
   * Задан ли api-key.
   *
   * @return apiKeyConfigured
   */
  @Schema(name = "apiKeyConfigured", description = "Задан ли api-key", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("apiKeyConfigured")
  public @Nullable Boolean getApiKeyConfigured() {
    return apiKeyConfigured;
  }

  @JsonProperty("apiKeyConfigured")
  public void setApiKeyConfigured(@Nullable Boolean apiKeyConfigured) {
    this.apiKeyConfigured = apiKeyConfigured;
  }

  public AgentSettings model(@Nullable String model) {
    this.model = model;
    return this;
  }

  /**
   * Название модели.
   *
   * @return model
   */
  @Schema(name = "model", description = "Название модели", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("model")
  public @Nullable String getModel() {
    return model;
  }

  @JsonProperty("model")
  public void setModel(@Nullable String model) {
    this.model = model;
  }

  public AgentSettings temperature(@Nullable Double temperature) {
    this.temperature = temperature;
    return this;
  }

  /**
   * Температура генерации.
   *
   * @return temperature
   */
  @Schema(name = "temperature", description = "Температура генерации", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("temperature")
  public @Nullable Double getTemperature() {
    return temperature;
  }

  @JsonProperty("temperature")
  public void setTemperature(@Nullable Double temperature) {
    this.temperature = temperature;
  }

  public AgentSettings maxTokens(@Nullable Integer maxTokens) {
    this.maxTokens = maxTokens;
    return this;
  }

  /**
   * Максимальное число токенов ответа.
   *
   * @return maxTokens
   */
  @Schema(name = "maxTokens", description = "Максимальное число токенов ответа", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("maxTokens")
  public @Nullable Integer getMaxTokens() {
    return maxTokens;
  }

  @JsonProperty("maxTokens")
  public void setMaxTokens(@Nullable Integer maxTokens) {
    this.maxTokens = maxTokens;
  }

  public AgentSettings searchEnabled(@Nullable Boolean searchEnabled) {
    this.searchEnabled = searchEnabled;
    return this;
  }

  /**
   * Включён ли полнотекстовый поиск (по умолчанию выключен).
   *
   * @return searchEnabled
   */
  @Schema(name = "searchEnabled", description = "Включён ли полнотекстовый поиск (по умолчанию выключен)", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("searchEnabled")
  public @Nullable Boolean getSearchEnabled() {
    return searchEnabled;
  }

  @JsonProperty("searchEnabled")
  public void setSearchEnabled(@Nullable Boolean searchEnabled) {
    this.searchEnabled = searchEnabled;
  }

  public AgentSettings contextTokens(@Nullable Integer contextTokens) {
    this.contextTokens = contextTokens;
    return this;
  }

  /**
   * Бюджет контекста сессии в токенах.
   *
   * @return contextTokens
   */
  @Schema(name = "contextTokens", description = "Бюджет контекста сессии в токенах", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("contextTokens")
  public @Nullable Integer getContextTokens() {
    return contextTokens;
  }

  @JsonProperty("contextTokens")
  public void setContextTokens(@Nullable Integer contextTokens) {
    this.contextTokens = contextTokens;
  }

  public AgentSettings updatedAt(@Nullable OffsetDateTime updatedAt) {
    this.updatedAt = updatedAt;
    return this;
  }

  /**
   * Дата последнего обновления.
   *
   * @return updatedAt
   */
  @Valid
  @Schema(name = "updatedAt", description = "Дата последнего обновления", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  @JsonProperty("updatedAt")
  public @Nullable OffsetDateTime getUpdatedAt() {
    return updatedAt;
  }

  @JsonProperty("updatedAt")
  public void setUpdatedAt(@Nullable OffsetDateTime updatedAt) {
    this.updatedAt = updatedAt;
  }

  /**
   * Uses getClass rather than instanceof, so an instance of a subclass is never equal to a plain
   * AgentSettings even when all fields match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The null check comes before getClass on o, so equals(null) returns false instead of
    // throwing.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AgentSettings agentSettings = (AgentSettings) o;
    // Objects.equals treats two nulls as equal, and for temperature it uses Double.equals, so NaN
    // equals NaN while 0.0 and -0.0 are not equal.
    return Objects.equals(this.id, agentSettings.id) && Objects.equals(this.enabled, agentSettings.enabled) && Objects.equals(this.baseUrl, agentSettings.baseUrl) && Objects.equals(this.apiKey, agentSettings.apiKey) && Objects.equals(this.apiKeyConfigured, agentSettings.apiKeyConfigured) && Objects.equals(this.model, agentSettings.model) && Objects.equals(this.temperature, agentSettings.temperature) && Objects.equals(this.maxTokens, agentSettings.maxTokens) && Objects.equals(this.searchEnabled, agentSettings.searchEnabled) && Objects.equals(this.contextTokens, agentSettings.contextTokens) && Objects.equals(this.updatedAt, agentSettings.updatedAt);
  }

  @Override
  public int hashCode() {
    // Hashes the same eleven fields that equals compares, which keeps equal objects at equal hash
    // codes when used as map keys or in sets.
    return Objects.hash(id, enabled, baseUrl, apiKey, apiKeyConfigured, model, temperature, maxTokens, searchEnabled, contextTokens, updatedAt);
  }

  @Override
  public String toString() {
    // Builds a multi-line text with one field per line, indented four spaces, between "class
    // AgentSettings {" and a closing brace.
    StringBuilder sb = new StringBuilder();
    sb.append("class AgentSettings {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    enabled: ").append(toIndentedString(enabled)).append("\n");
    sb.append("    baseUrl: ").append(toIndentedString(baseUrl)).append("\n");
    sb.append("    apiKey: ").append(toIndentedString(apiKey)).append("\n");
    sb.append("    apiKeyConfigured: ").append(toIndentedString(apiKeyConfigured)).append("\n");
    sb.append("    model: ").append(toIndentedString(model)).append("\n");
    sb.append("    temperature: ").append(toIndentedString(temperature)).append("\n");
    sb.append("    maxTokens: ").append(toIndentedString(maxTokens)).append("\n");
    sb.append("    searchEnabled: ").append(toIndentedString(searchEnabled)).append("\n");
    sb.append("    contextTokens: ").append(toIndentedString(contextTokens)).append("\n");
    sb.append("    updatedAt: ").append(toIndentedString(updatedAt)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(@Nullable Object o) {
    // Null becomes the text "null", and each line break in a value is followed by four spaces; for
    // example "a\nb" turns into "a\n    b", so nested multi-line values stay aligned under their
    // field name.
    return o == null ? "null" : o.toString().replace("\n", "\n    ");
  }

  /**
   * Create a builder with a shallow copy of this instance.
   */
  public AgentSettings.Builder toBuilder() {
    // A new empty instance is filled from this one, so edits made through the returned builder
    // never reach the original object; only field references are copied, and those value types are
    // immutable.
    AgentSettings.Builder builder = new AgentSettings.Builder();
    return builder.copyOf(this);
  }

  /**
   * Create a builder with no initialized field.
   */
  public static AgentSettings.Builder builder() {
    // The builder starts from the no-argument constructor, so any field not set before build stays
    // null.
    return new AgentSettings.Builder();
  }

  /**
   * Each setter on the Builder writes straight into the wrapped instance, and build hands that
   * very object out, so no copy is made at build time.
   */
  public static class Builder {

    /**
     * Set to null by build, after which every setter, copyOf and a second build see no instance:
     * setters and copyOf throw NullPointerException and build returns null.
     */
    private AgentSettings instance;

    public Builder() {
      // The public constructor always wraps a fresh object, while the protected one lets a
      // subclass supply its own instance to fill.
      this(new AgentSettings());
    }

    /**
     * The given instance is used as is, not copied, so changes made through the builder show up in
     * it at once.
     */
    protected Builder(AgentSettings instance) {
      this.instance = instance;
    }

    /**
     * Reads the fields of value directly and writes them through the setters, so after this call
     * the wrapped instance holds the same eleven references as value.
     */
    protected AgentSettings.Builder copyOf(AgentSettings value) {
      this.instance.setId(value.id);
      this.instance.setEnabled(value.enabled);
      this.instance.setBaseUrl(value.baseUrl);
      this.instance.setApiKey(value.apiKey);
      this.instance.setApiKeyConfigured(value.apiKeyConfigured);
      this.instance.setModel(value.model);
      this.instance.setTemperature(value.temperature);
      this.instance.setMaxTokens(value.maxTokens);
      this.instance.setSearchEnabled(value.searchEnabled);
      this.instance.setContextTokens(value.contextTokens);
      this.instance.setUpdatedAt(value.updatedAt);
      return this;
    }

    public AgentSettings.Builder id(UUID id) {
      this.instance.id(id);
      return this;
    }

    public AgentSettings.Builder enabled(Boolean enabled) {
      this.instance.enabled(enabled);
      return this;
    }

    public AgentSettings.Builder baseUrl(String baseUrl) {
      this.instance.baseUrl(baseUrl);
      return this;
    }

    public AgentSettings.Builder apiKey(String apiKey) {
      this.instance.apiKey(apiKey);
      return this;
    }

    public AgentSettings.Builder apiKeyConfigured(Boolean apiKeyConfigured) {
      this.instance.apiKeyConfigured(apiKeyConfigured);
      return this;
    }

    public AgentSettings.Builder model(String model) {
      this.instance.model(model);
      return this;
    }

    public AgentSettings.Builder temperature(Double temperature) {
      this.instance.temperature(temperature);
      return this;
    }

    public AgentSettings.Builder maxTokens(Integer maxTokens) {
      this.instance.maxTokens(maxTokens);
      return this;
    }

    public AgentSettings.Builder searchEnabled(Boolean searchEnabled) {
      this.instance.searchEnabled(searchEnabled);
      return this;
    }

    public AgentSettings.Builder contextTokens(Integer contextTokens) {
      this.instance.contextTokens(contextTokens);
      return this;
    }

    public AgentSettings.Builder updatedAt(OffsetDateTime updatedAt) {
      this.instance.updatedAt(updatedAt);
      return this;
    }

    /**
     * Returns a {@code AgentSettings} built from the parameters previously set.
     *
     * @return A {@code AgentSettings} built with parameters of this {@code AgentSettings.Builder}
     */
    public AgentSettings build() {
      // The finally block runs after the return value has been read, so the caller still receives
      // the filled instance while the builder loses its reference to it.
      try {
        return this.instance;
      } finally {
        // ensure that this.instance is not reused
        this.instance = null;
      }
    }

    /**
     * Prints the runtime class of the builder followed by the wrapped object's own toString in
     * brackets; after build that part reads "null".
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(getClass()).append("=(");
      sb.append(instance);
      sb.append(")");
      return sb.toString();
    }
  }

}
