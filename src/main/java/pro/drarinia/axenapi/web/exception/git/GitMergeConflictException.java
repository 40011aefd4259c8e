/*
 * AxenApiException subtype that passes a message key and a branch name to the superclass's
 * two-argument constructor.
 */
package pro.drarinia.axenapi.web.exception.git;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;
import pro.drarinia.axenapi.web.model.ConflictOperation;

public class GitMergeConflictException extends AxenApiException {

  public GitMergeConflictException(final AppCodeMessageKey appCodeMessageKey, final String branchKey) {
    super(appCodeMessageKey, branchKey);
  }

  /**
   * Uses RESP_ERROR_MERGE_CONFLICT with the operation's target branch. A null conflictOperation
   * throws NullPointerException while the argument is evaluated.
   */
  public GitMergeConflictException(final ConflictOperation conflictOperation) {
    super(AppCodeMessageKey.RESP_ERROR_MERGE_CONFLICT, conflictOperation.getTargetBranch());
  }
}
