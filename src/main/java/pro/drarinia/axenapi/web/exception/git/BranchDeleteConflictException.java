package pro.drarinia.axenapi.web.exception.git;

import java.util.Map;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;

/**
 * A branch that can't be deleted in its current state: the checked-out one, one with unmerged
 * commits, or one whose remote copy could not be removed.
 */
public class BranchDeleteConflictException extends AxenApiException {

    public BranchDeleteConflictException(AppCodeMessageKey appCodeMessageKey) {
        super(appCodeMessageKey);
    }

    public BranchDeleteConflictException(AppCodeMessageKey appCodeMessageKey, Map<String, String> args) {
        super(appCodeMessageKey, args);
    }
}
