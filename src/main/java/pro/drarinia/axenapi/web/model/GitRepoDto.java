/*
 * Describes a repository entry: an id, the owning service, a URL, a kind (code or documentation),
 * an authentication kind with either a token or a login and password, a status, a local path and
 * an enabled flag. Every field has a setter, a chainable method that returns this, and an
 * annotated getter that fixes its JSON name. The nested Builder fills one instance through those
 * chainable methods, and the two nested enums convert to and from JSON by their constant names.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

public class GitRepoDto {

  /**
   * Serialized through getValue as the bare constant name, so the JSON carries CODE or
   * DOCUMENTATION exactly.
   */
  public enum TypeEnum {
    CODE, DOCUMENTATION;

    @JsonValue
    public String getValue() {
      return name();
    }

    /**
     * Matching is exact and case-sensitive. For example, "code" or a null argument matches no
     * constant and ends in IllegalArgumentException, whose message quotes the rejected text.
     */
    @JsonCreator
    public static TypeEnum fromValue(String value) {
      for (TypeEnum b : values()) {
        if (b.name().equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  /**
   * Follows the same conversion rules as TypeEnum: the JSON holds TOKEN or LOGIN, and fromValue
   * rejects any other spelling.
   */
  public enum AuthTypeEnum {
    TOKEN, LOGIN;

    @JsonValue
    public String getValue() {
      return name();
    }

    @JsonCreator
    public static AuthTypeEnum fromValue(String value) {
      for (AuthTypeEnum b : values()) {
        if (b.name().equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  /**
   * The id is a plain String rather than a UUID, so no format check happens when it is read.
   */
  private String id;

  private String service;

  private String url;

  private TypeEnum type;

  /**
   * authType is stored independently of token, login and password. Nothing in this class requires
   * the matching credential fields to be set.
   */
  private AuthTypeEnum authType;

  private String token;

  private String login;

  private String password;

  private String status;

  private String localPath;

  /**
   * A Boolean wrapper, so it stays null, not false, when the JSON leaves out enabled.
   */
  private Boolean enabled;

  public GitRepoDto() {
  }

  public GitRepoDto id(String id) {
    this.id = id;
    return this;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public GitRepoDto service(String service) {
    this.service = service;
    return this;
  }

  @JsonProperty("service")
  public String getService() {
    return service;
  }

  public void setService(String service) {
    this.service = service;
  }

  public GitRepoDto url(String url) {
    this.url = url;
    return this;
  }

  @JsonProperty("url")
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public GitRepoDto type(TypeEnum type) {
    this.type = type;
    return this;
  }

  @JsonProperty("type")
  public TypeEnum getType() {
    return type;
  }

  public void setType(TypeEnum type) {
    this.type = type;
  }

  public GitRepoDto authType(AuthTypeEnum authType) {
    this.authType = authType;
    return this;
  }

  @JsonProperty("authType")
  public AuthTypeEnum getAuthType() {
    return authType;
  }

  public void setAuthType(AuthTypeEnum authType) {
    this.authType = authType;
  }

  public GitRepoDto token(String token) {
    this.token = token;
    return this;
  }

  @JsonProperty("token")
  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public GitRepoDto login(String login) {
    this.login = login;
    return this;
  }

  @JsonProperty("login")
  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public GitRepoDto password(String password) {
    this.password = password;
    return this;
  }

  @JsonProperty("password")
  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public GitRepoDto status(String status) {
    this.status = status;
    return this;
  }

  @JsonProperty("status")
  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public GitRepoDto localPath(String localPath) {
    this.localPath = localPath;
    return this;
  }

  @JsonProperty("localPath")
  public String getLocalPath() {
    return localPath;
  }

  public void setLocalPath(String localPath) {
    this.localPath = localPath;
  }

  public GitRepoDto enabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  @JsonProperty("enabled")
  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Each builder method delegates to the chainable method of the same name on one owned instance.
   * build hands out that instance itself, so calls made after build still change it, and one
   * builder cannot produce two separate objects.
   */
  public static class Builder {

    private GitRepoDto instance = new GitRepoDto();

    public Builder id(String id) {
      this.instance.id(id);
      return this;
    }

    public Builder service(String service) {
      this.instance.service(service);
      return this;
    }

    public Builder url(String url) {
      this.instance.url(url);
      return this;
    }

    public Builder type(TypeEnum type) {
      this.instance.type(type);
      return this;
    }

    public Builder authType(AuthTypeEnum authType) {
      this.instance.authType(authType);
      return this;
    }

    public Builder token(String token) {
      this.instance.token(token);
      return this;
    }

    public Builder login(String login) {
      this.instance.login(login);
      return this;
    }

    public Builder password(String password) {
      this.instance.password(password);
      return this;
    }

    public Builder status(String status) {
      this.instance.status(status);
      return this;
    }

    public Builder localPath(String localPath) {
      this.instance.localPath(localPath);
      return this;
    }

    public Builder enabled(Boolean enabled) {
      this.instance.enabled(enabled);
      return this;
    }

    public GitRepoDto build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
