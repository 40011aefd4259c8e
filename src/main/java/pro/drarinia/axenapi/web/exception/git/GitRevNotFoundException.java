/*
 * Not-found error for a git revision that carries the request parameter name next to the revision
 * itself; Lombok generates the getters for both.
 */
package pro.drarinia.axenapi.web.exception.git;

import lombok.Getter;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.NotFoundException;

/**
 * A revision (branch, tag or commit) given in a request parameter that the repository doesn't
 * hold; the message is the revision, so the not-found handler puts it into {0}.
 */
@Getter
public class GitRevNotFoundException extends NotFoundException {
    /**
     * Never passed to the parent constructor, so only a handler that reads this field can name the
     * parameter that failed.
     */
    private final String paramName;
    private final String rev;

    public GitRevNotFoundException(String paramName, String rev) {
        super(AppCodeMessageKey.ERROR_GIT_REV_NOT_FOUND, rev);
        this.paramName = paramName;
        this.rev = rev;
    }
}
