/*
 * Unchecked exception thrown by DocumentationEditLock.assertWritable, carrying the stored lock
 * reason as its message.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

/**
 * The documentation is read-only for now; the message is the reason.
 */
public class DocumentationReadOnlyException extends RuntimeException {

    public DocumentationReadOnlyException(String message) {
        super(message);
    }
}
