/*
 * Carries the body of a request to import an event graph from a repository: the repository string,
 * an authentication kind and the credential fields token, username and password. The nested enum
 * reads and writes TOKEN or BASIC as its literal string. Every field is an independent nullable
 * value set through a chainable method or a plain setter, and no code here ties the credential
 * fields to the chosen kind, so that pairing is left to whatever reads the request.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Defines no equals or hashCode, so two requests with the same values still compare by identity.
 */
public class ImportEventGraphFromRepoPostRequest {

  public enum AuthTypeEnum {

    TOKEN("TOKEN"),

    BASIC("BASIC");

    private final String value;

    AuthTypeEnum(String value) {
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

    @JsonCreator
    public static AuthTypeEnum fromValue(String value) {
      for (AuthTypeEnum b : AuthTypeEnum.values()) {
        if (b.value.equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  private String repository;

  private AuthTypeEnum authType;

  private String token;

  private String username;

  private String password;

  public ImportEventGraphFromRepoPostRequest() {
  }

  public ImportEventGraphFromRepoPostRequest repository(String repository) {
    this.repository = repository;
    return this;
  }

  @JsonProperty("repository")
  public String getRepository() {
    return repository;
  }

  public void setRepository(String repository) {
    this.repository = repository;
  }

  public ImportEventGraphFromRepoPostRequest authType(AuthTypeEnum authType) {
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

  public ImportEventGraphFromRepoPostRequest token(String token) {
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

  public ImportEventGraphFromRepoPostRequest username(String username) {
    this.username = username;
    return this;
  }

  @JsonProperty("username")
  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public ImportEventGraphFromRepoPostRequest password(String password) {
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
}

