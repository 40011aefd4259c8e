/*
 * Carries a search query with optional filters and a result cap, mapped to JSON by Jackson, with
 * accessors, a builder and constructors from Lombok.
 */
package pro.drarinia.axenapi.web.model.rag;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RagSearchRequest {
    @JsonProperty("query") private String query;
    @JsonProperty("projectIds") private List<UUID> projectIds;
    @JsonProperty("repositoryIds") private List<UUID> repositoryIds;
    @JsonProperty("branch") private String branch;
    @JsonProperty("pageIds") private List<String> pageIds;
    @JsonProperty("sectionPaths") private List<String> sectionPaths;
    /**
     * Boxed, so an unset limit stays null and is omitted.
     */
    @JsonProperty("limit") private Integer limit;
}
