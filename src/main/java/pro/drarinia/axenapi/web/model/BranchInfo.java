/*
 * JSON description of one branch: a name, a current flag, two status enums and a last-commit
 * string. Each enum writes its constant name and reads a value back only on an exact,
 * case-sensitive match.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

public class BranchInfo {

  /**
   * Serialised as the constant name through getValue, so renaming a constant changes the JSON
   * contract.
   */
  public enum RemoteStatusEnum {
    LOCAL, PUBLISHED, REMOTE;

    @JsonValue
    public String getValue() {
      return name();
    }

    @JsonCreator
    public static RemoteStatusEnum fromValue(String value) {
      // Linear scan over the constants; "local" or null finds no match because the name comparison
      // is exact.
      for (RemoteStatusEnum b : values()) {
        if (b.name().equals(value)) {
          return b;
        }
      }
      // Jackson calls this as the creator, so an unknown value fails deserialization of the whole
      // BranchInfo.
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  /**
   * An unset field stays null; UNKNOWN is an ordinary constant, not a fallback for unmatched
   * input, which throws instead.
   */
  public enum BaseStatusEnum {
    UNKNOWN, ACTUAL, OUTDATED;

    @JsonValue
    public String getValue() {
      return name();
    }

    @JsonCreator
    public static BaseStatusEnum fromValue(String value) {
      for (BaseStatusEnum b : values()) {
        if (b.name().equals(value)) {
          return b;
        }
      }
      throw new IllegalArgumentException("Unexpected value '" + value + "'");
    }
  }

  private String name;

  private Boolean current;

  private RemoteStatusEnum remoteStatus;

  private BaseStatusEnum baseStatus;

  /**
   * A plain string; nothing here checks its format.
   */
  private String lastCommit;

  public BranchInfo() {
  }

  /**
   * Argument order is name, current, remoteStatus, baseStatus, lastCommit; null is accepted for
   * every one of them.
   */
  public BranchInfo(String name, Boolean current, RemoteStatusEnum remoteStatus, BaseStatusEnum baseStatus, String lastCommit) {
    this.name = name;
    this.current = current;
    this.remoteStatus = remoteStatus;
    this.baseStatus = baseStatus;
    this.lastCommit = lastCommit;
  }

  public BranchInfo name(String name) {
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

  public BranchInfo current(Boolean current) {
    this.current = current;
    return this;
  }

  @JsonProperty("current")
  public Boolean getCurrent() {
    return current;
  }

  public void setCurrent(Boolean current) {
    this.current = current;
  }

  public BranchInfo remoteStatus(RemoteStatusEnum remoteStatus) {
    this.remoteStatus = remoteStatus;
    return this;
  }

  @JsonProperty("remoteStatus")
  public RemoteStatusEnum getRemoteStatus() {
    return remoteStatus;
  }

  public void setRemoteStatus(RemoteStatusEnum remoteStatus) {
    this.remoteStatus = remoteStatus;
  }

  public BranchInfo baseStatus(BaseStatusEnum baseStatus) {
    this.baseStatus = baseStatus;
    return this;
  }

  @JsonProperty("baseStatus")
  public BaseStatusEnum getBaseStatus() {
    return baseStatus;
  }

  public void setBaseStatus(BaseStatusEnum baseStatus) {
    this.baseStatus = baseStatus;
  }

  public BranchInfo lastCommit(String lastCommit) {
    this.lastCommit = lastCommit;
    return this;
  }

  @JsonProperty("lastCommit")
  public String getLastCommit() {
    return lastCommit;
  }

  public void setLastCommit(String lastCommit) {
    this.lastCommit = lastCommit;
  }
}
