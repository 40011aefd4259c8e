package pro.drarinia.axenapi.web.exception;

/**
 * Исключение, выбрасываемое, когда интеграция с RAG отключена.
 */
public class RagServiceUnavailableException extends RuntimeException {
    /**
     * Carries a fixed English message with no message key, unlike the AxenApiException subclasses.
     */
    public RagServiceUnavailableException() {
        super("RAG integration is disabled in AxenAPI Admin");
    }
}
