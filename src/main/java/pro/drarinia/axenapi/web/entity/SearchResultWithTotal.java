/*
 * Pairs a list of documentation search results with a separate total count; Lombok @Data supplies
 * accessors, equals and hashCode.
 */
package pro.drarinia.axenapi.web.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

import pro.drarinia.axenapi.web.model.DocumentationSearchResult;

@Data
@AllArgsConstructor
public class SearchResultWithTotal {
    private List<DocumentationSearchResult> content;
    private long totalElements;
}
