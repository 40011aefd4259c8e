/*
 * NotFoundException raised with the BRANCH_ERROR_NOT_FOUND key and the branch key as its argument.
 */
package pro.drarinia.axenapi.web.exception.git;

import java.util.Map;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.NotFoundException;

public class BranchNotFoundException extends NotFoundException {
  public BranchNotFoundException(String branchKey) {
    // The branch key fills placeholder "0". Map.of rejects a null branchKey with
    // NullPointerException.
    super(AppCodeMessageKey.BRANCH_ERROR_NOT_FOUND, Map.of("0", branchKey));
  }
}
