/*
 * Error sink that collects each reported error as an ErrorDTO in call order, duplicates included,
 * so a caller can read back all failures with their node, event and link ids.
 */
package pro.drarinia.axenapi.web.validate.graph.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import pro.drarinia.axenapi.web.entity.AppCodeMessage;
import pro.drarinia.axenapi.web.model.ErrorDTO;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.validate.graph.ErrorHandler;

@Getter
@Setter
@NoArgsConstructor
public class ErrorsHandlerImpl implements ErrorHandler {
    private List<ErrorDTO> errors = new ArrayList<>();

    @Override
    public void handleError(AppCodeMessage codeMessage, UUID nodeId, UUID eventId, UUID linkId) {
        // The message text is resolved at report time from the code's message key and arguments,
        // while the ids are passed through unchanged.
        errors.add(ErrorDTO.builder()
                .errorMessage(MessageHelper.getStaticMessage(codeMessage.getEnumItem().getMessageKey(), codeMessage.getArgs()))
                .nodeId(nodeId)
                .linkId(linkId)
                .eventId(eventId)
                .build());
    }
}
