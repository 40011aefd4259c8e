/*
 * Wraps a list of RagSearchHit under the JSON key data. Lombok supplies accessors, a builder and
 * both constructors.
 */
package pro.drarinia.axenapi.web.model.rag;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RagSearchResponse {
    @JsonProperty("data") private List<RagSearchHit> data;
}
