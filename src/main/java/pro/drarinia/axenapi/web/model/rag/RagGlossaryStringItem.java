package pro.drarinia.axenapi.web.model.rag;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Строковый элемент глоссария.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RagGlossaryStringItem {

    /** Значение строки. */
    @JsonProperty("value")
    private String value;
}
