/*
 * Pairs a UUID with a name, written to JSON as id and name. Lombok supplies accessors, equals,
 * hashCode, toString, a builder and both constructors.
 */
package pro.drarinia.axenapi.web.model.rag;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RagGlossaryRepositoryItem {
    @JsonProperty("id") private UUID id;
    @JsonProperty("name") private String name;
}
