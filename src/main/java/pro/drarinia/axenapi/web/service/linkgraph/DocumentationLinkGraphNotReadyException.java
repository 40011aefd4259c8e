/*
 * Unchecked exception whose only state is its message, so it passes through callers without throws
 * clauses.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

/**
 * The link graph is missing or too old for an operation that relies on it.
 */
public class DocumentationLinkGraphNotReadyException extends RuntimeException {

    public DocumentationLinkGraphNotReadyException(String message) {
        super(message);
    }
}
