package pro.drarinia.axenapi.web.model.rag;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Обёртка ответа со списком проектов глоссария.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RagGlossaryProjectsResponse {

    /**
     * Проекты.
     */
    @JsonProperty("data")
    private List<RagGlossaryProjectItem> data;
}
