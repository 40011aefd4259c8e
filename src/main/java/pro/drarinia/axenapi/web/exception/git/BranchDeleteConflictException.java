/*
 * Carries a 409 conflict status and a message key up to GitException.
 */
package pro.drarinia.axenapi.web.exception.git;

import java.util.Map;

import org.springframework.http.HttpStatus;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;

/**
 * A branch that can't be deleted in its current state: the checked-out one, one with unmerged
 * commits, or one whose remote copy could not be removed. Answered 409, the branch name filling
 * the message.
 */
public class BranchDeleteConflictException extends GitException {

    public BranchDeleteConflictException(AppCodeMessageKey appCodeMessageKey) {
        super(null, appCodeMessageKey, HttpStatus.CONFLICT);
    }

    public BranchDeleteConflictException(AppCodeMessageKey appCodeMessageKey, Map<String, String> args) {
        // The map must not be null. Its entry under "0" becomes the superclass's first argument,
        // or null when that key is absent, as in the one-argument constructor. setArgs then keeps
        // the full map.
        super(args.get("0"), appCodeMessageKey, HttpStatus.CONFLICT);
        setArgs(args);
    }
}
