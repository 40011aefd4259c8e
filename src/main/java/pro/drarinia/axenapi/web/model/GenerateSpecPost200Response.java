/*
 * Response body with a status string, a numeric code, a message, a list of ErrorDTO entries and a
 * string-to-string map named specifications. Each field has a setter, a chainable method that
 * returns this, and a getter whose annotation fixes its JSON name.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GenerateSpecPost200Response {

  private String status;

  private Integer code;

  private String message;

  /**
   * Begins as an empty list, so a response built without errors returns an empty list from
   * getErrors instead of null. Passing null to the setter or the chain method undoes that.
   */
  private List<ErrorDTO> errors = new ArrayList<>();

  /**
   * A LinkedHashMap keeps keys in insertion order, so the specifications come back in the order
   * they were added.
   */
  private Map<String, String> specifications = new LinkedHashMap<>();

  public GenerateSpecPost200Response() {
  }

  public GenerateSpecPost200Response status(String status) {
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

  public GenerateSpecPost200Response code(Integer code) {
    this.code = code;
    return this;
  }

  @JsonProperty("code")
  public Integer getCode() {
    return code;
  }

  public void setCode(Integer code) {
    this.code = code;
  }

  public GenerateSpecPost200Response message(String message) {
    this.message = message;
    return this;
  }

  @JsonProperty("message")
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public GenerateSpecPost200Response errors(List<ErrorDTO> errors) {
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

  public GenerateSpecPost200Response specifications(Map<String, String> specifications) {
    this.specifications = specifications;
    return this;
  }

  @JsonProperty("specifications")
  public Map<String, String> getSpecifications() {
    return specifications;
  }

  public void setSpecifications(Map<String, String> specifications) {
    this.specifications = specifications;
  }
}

