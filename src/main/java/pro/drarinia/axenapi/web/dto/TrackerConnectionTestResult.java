/*
 * Holds a tracker connection check's outcome: success flag, error message and the KanboardProject
 * list, with Lombok builder and accessors.
 */
package pro.drarinia.axenapi.web.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TrackerConnectionTestResult {
    
    private Boolean success;
    private String error;
    private List<KanboardProject> projects;
}
