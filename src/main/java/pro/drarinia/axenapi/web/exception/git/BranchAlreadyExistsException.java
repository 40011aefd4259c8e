/*
 * BadRequestException raised with the BRANCH_ERROR_ALREADY_EXISTS key and the branch key as its
 * single argument.
 */
package pro.drarinia.axenapi.web.exception.git;

import java.util.Map;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;

public class BranchAlreadyExistsException extends BadRequestException {
  public BranchAlreadyExistsException(String branchKey) {
    // The branch key fills placeholder "0". Map.of throws NullPointerException if branchKey is
    // null.
    super(AppCodeMessageKey.BRANCH_ERROR_ALREADY_EXISTS, Map.of("0", branchKey));
  }
}
