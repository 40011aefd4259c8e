/*
 * Error sink that keeps one AppCodeMessage and ignores the ids.
 */
package pro.drarinia.axenapi.web.validate.graph.impl;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import pro.drarinia.axenapi.web.entity.AppCodeMessage;
import pro.drarinia.axenapi.web.validate.graph.ErrorHandler;

@Getter
@Setter
public class ErrorHandlerImpl implements ErrorHandler {
    /**
     * Stays null until the first call; setting it back to null makes the next reported error
     * stick.
     */
    private AppCodeMessage error;

    @Override
    public void handleError(AppCodeMessage errorCode, UUID nodeId, UUID eventId, UUID linkId) {
        // only the first reported error is kept
        if(error == null)
            error = errorCode;
    }
}
