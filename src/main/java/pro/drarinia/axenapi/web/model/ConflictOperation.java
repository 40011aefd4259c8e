/*
 * JSON description of a conflict operation: an operation id, its type, source and target branches,
 * the conflict files and a count of resolved files, all held in mutable fields with fluent
 * setters.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ConflictOperation {

  /**
   * Boxed UUID read from its string form; null when absent.
   */
  private UUID operationId;

  private ConflictOperationType type;

  private String sourceBranch;

  private String targetBranch;

  /**
   * Starts as an empty modifiable list, so a fresh object never has null conflicts, though the
   * setters can still store null or an unmodifiable list.
   */
  private List<ConflictFile> conflicts = new ArrayList<>();

  /**
   * Set independently of conflicts; nothing here recomputes it from the RESOLVED entries, so the
   * count and the list can disagree.
   */
  private Integer resolvedFiles;

  public ConflictOperation() {
  }

  public ConflictOperation operationId(UUID operationId) {
    this.operationId = operationId;
    return this;
  }

  @JsonProperty("operationId")
  public UUID getOperationId() {
    return operationId;
  }

  public void setOperationId(UUID operationId) {
    this.operationId = operationId;
  }

  public ConflictOperation type(ConflictOperationType type) {
    this.type = type;
    return this;
  }

  @JsonProperty("type")
  public ConflictOperationType getType() {
    return type;
  }

  public void setType(ConflictOperationType type) {
    this.type = type;
  }

  public ConflictOperation sourceBranch(String sourceBranch) {
    this.sourceBranch = sourceBranch;
    return this;
  }

  @JsonProperty("sourceBranch")
  public String getSourceBranch() {
    return sourceBranch;
  }

  public void setSourceBranch(String sourceBranch) {
    this.sourceBranch = sourceBranch;
  }

  public ConflictOperation targetBranch(String targetBranch) {
    this.targetBranch = targetBranch;
    return this;
  }

  @JsonProperty("targetBranch")
  public String getTargetBranch() {
    return targetBranch;
  }

  public void setTargetBranch(String targetBranch) {
    this.targetBranch = targetBranch;
  }

  /**
   * Replaces the list reference instead of copying into the default list.
   */
  public ConflictOperation conflicts(List<ConflictFile> conflicts) {
    this.conflicts = conflicts;
    return this;
  }

  @JsonProperty("conflicts")
  public List<ConflictFile> getConflicts() {
    return conflicts;
  }

  public void setConflicts(List<ConflictFile> conflicts) {
    this.conflicts = conflicts;
  }

  public ConflictOperation resolvedFiles(Integer resolvedFiles) {
    this.resolvedFiles = resolvedFiles;
    return this;
  }

  @JsonProperty("resolvedFiles")
  public Integer getResolvedFiles() {
    return resolvedFiles;
  }

  public void setResolvedFiles(Integer resolvedFiles) {
    this.resolvedFiles = resolvedFiles;
  }
}
