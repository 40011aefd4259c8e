package pro.drarinia.axenapi.web.model.rag;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Обёртка ответа со списком строк глоссария.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RagGlossaryStringsResponse {

    /**
     * Строки.
     */
    @JsonProperty("data")
    private List<RagGlossaryStringItem> data;
}
