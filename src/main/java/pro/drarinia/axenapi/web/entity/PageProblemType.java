/*
 * Enumerates documentation-page problem kinds, each fixed at declaration with a severity, a
 * blocking flag, and message keys for its cause and remedy text.
 */
package pro.drarinia.axenapi.web.entity;

/**
 * Типы проблем страниц документации
 */
public enum PageProblemType {

    /**
     * Файл страницы не является валидным UTF-8
     */
    ENCODING_NOT_UTF8(
            PageProblemSeverity.ERROR,
            true,
            "axenapi.error.documentation.page.encoding.cause",
            "axenapi.error.documentation.page.encoding.remedy"
    );

    private final PageProblemSeverity severity;
    /**
     * Set per constant and never changed; ENCODING_NOT_UTF8 sets it true.
     */
    private final boolean blocking;
    private final String causeMessageKey;
    private final String remedyMessageKey;

    PageProblemType(PageProblemSeverity severity, boolean blocking,
                    String causeMessageKey, String remedyMessageKey) {
        this.severity = severity;
        this.blocking = blocking;
        this.causeMessageKey = causeMessageKey;
        this.remedyMessageKey = remedyMessageKey;
    }

    public PageProblemSeverity getSeverity() {
        return severity;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public String getCauseMessageKey() {
        return causeMessageKey;
    }

    public String getRemedyMessageKey() {
        return remedyMessageKey;
    }

    /**
     * Matches the exact, case-sensitive constant name and returns null for null, blank or unknown
     * input instead of throwing as valueOf does. For example, "ENCODING_NOT_UTF8" gives that
     * constant, while "encoding_not_utf8" gives null.
     */
    public static PageProblemType fromCode(String code) {
        if (code == null || code.isBlank()) {
            return null;
        }
        for (PageProblemType t : values()) {
            if (t.name().equals(code)) {
                return t;
            }
        }
        return null;
    }
}
