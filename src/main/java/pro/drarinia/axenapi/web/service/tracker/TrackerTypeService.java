/*
 * Lists every TrackerType enum constant, each converted by the mapper into its API model. The
 * result has one entry per constant, in declaration order.
 */
package pro.drarinia.axenapi.web.service.tracker;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.TrackerType;
import pro.drarinia.axenapi.web.mapper.TrackerTypeMapper;
import pro.drarinia.axenapi.web.model.TrackerTypeInfo;

@Service
@RequiredArgsConstructor
public class TrackerTypeService {
    private final TrackerTypeMapper trackerTypeMapper;

    public List<TrackerTypeInfo> getTrackerTypes() {
        // Adding a constant to the enum adds it to this list with no other change.
        return Arrays.stream(TrackerType.values())
                .map(trackerTypeMapper::toModel)
                .collect(Collectors.toList());
    }
}
