/*
 * A Lombok data holder with getters, setters, equals, hashCode and a builder. The id is kept as a
 * String and compared as text.
 */
package pro.drarinia.axenapi.web.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An active Kanboard project as the JSON-RPC getAllProjects call lists it.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class KanboardProject {
    private String id;
    private String name;
    private String identifier;
    private String description;
}
