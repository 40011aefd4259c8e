package pro.drarinia.axenapi.web.exception.git;

import lombok.Getter;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;
import pro.drarinia.axenapi.web.model.ConflictOperation;

public class GitMergeConflictException extends AxenApiException {

  /**
   * The registered conflict operation, when the conflict was left in the working tree for
   * resolution; null otherwise.
   */
  @Getter
  private final transient ConflictOperation conflictOperation;

  /**
   * Branch key is handed to the base constructor alongside the message key.
   */
  public GitMergeConflictException(final AppCodeMessageKey appCodeMessageKey, final String branchKey) {
    super(appCodeMessageKey, branchKey);
    this.conflictOperation = null;
  }

  public GitMergeConflictException(final ConflictOperation conflictOperation) {
    super(AppCodeMessageKey.RESP_ERROR_MERGE_CONFLICT, conflictOperation.getTargetBranch());
    this.conflictOperation = conflictOperation;
  }
}
