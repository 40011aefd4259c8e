/*
 * Contract that transforms one string-to-string map of markdown into another.
 */
package pro.drarinia.axenapi.web.generate;

import java.util.Map;

public interface SpecificationMarkdownHandler {
    public Map<String, String> handleMarkdown(Map<String, String> markdowns);
}
