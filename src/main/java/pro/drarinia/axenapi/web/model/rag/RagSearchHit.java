/*
 * Holds one search result mapped to JSON: where the match sits (repository, branch, page, section
 * path), its title, snippet and score, with Lombok-made accessors, builder and constructors.
 */
package pro.drarinia.axenapi.web.model.rag;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RagSearchHit {
    @JsonProperty("repositoryId") private UUID repositoryId;
    @JsonProperty("branch") private String branch;
    @JsonProperty("pageId") private String pageId;
    @JsonProperty("sectionPath") private String sectionPath;
    @JsonProperty("title") private String title;
    @JsonProperty("snippet") private String snippet;
    /**
     * Boxed, so it stays null when absent.
     */
    @JsonProperty("score") private Double score;
}
