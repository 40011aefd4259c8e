/*
 * Holds one repository's tracker settings: tracker type, base URL, string key/value authentication
 * data, selected project ID and name, and an active flag; Lombok generates accessors, constructors
 * and a builder.
 */
package pro.drarinia.axenapi.web.dto;

import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import pro.drarinia.axenapi.web.entity.TrackerType;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TrackerSettingsDto {
    
    private UUID id;
    private String repositoryId;
    private TrackerType trackerType;
    private String baseUrl;
    private Map<String, String> authData;
    private String projectId;
    private String projectName;
    private Boolean isActive;
}
