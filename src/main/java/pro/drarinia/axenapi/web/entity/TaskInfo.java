/*
 * A plain holder for one tracker task. externalId is a String whatever the tracker's id format,
 * and tags is null unless set, not an empty list.
 */
package pro.drarinia.axenapi.web.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A task as a tracker reports it, keyed by the tracker's own id.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TaskInfo {
    private String externalId;

    private String title;

    private String description;

    private String status;

    private String assigneeId;

    private List<String> tags;
}
