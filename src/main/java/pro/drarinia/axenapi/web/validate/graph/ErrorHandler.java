/*
 * Receives one error code per failure, tagged with node, event and link ids.
 */
package pro.drarinia.axenapi.web.validate.graph;

import java.util.UUID;

import pro.drarinia.axenapi.web.entity.AppCodeMessage;

public interface ErrorHandler {
    void handleError(AppCodeMessage errorCode, UUID nodeId, UUID eventId, UUID linkId);
}
