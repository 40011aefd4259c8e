package pro.drarinia.axenapi.web.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ответ с метаданными защищённого ресурса OAuth
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProtectedResourceMetadataResponse {

    /**
     * Идентификатор защищённого ресурса
     */
    @JsonProperty("resource")
    private String resource;

    /**
     * Адреса серверов авторизации
     */
    @JsonProperty("authorization_servers")
    private List<String> authorizationServers;

    /**
     * Поддерживаемые способы передачи bearer-токена
     */
    @JsonProperty("bearer_methods_supported")
    private List<String> bearerMethodsSupported;
}
