/*
 * Exposes the HTTP content types that HttpNodeService reports, returning its list unchanged with
 * status 200 and adding no logic of its own.
 */
package pro.drarinia.axenapi.web.api;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RestController;

import pro.drarinia.axenapi.web.model.HttpContentTypeItem;
import pro.drarinia.axenapi.web.service.http.HttpNodeService;

@RestController
@Slf4j
@RequiredArgsConstructor
@Validated
public class AxenAPIHttpController implements HttpApi {

    /**
     * The only collaborator, injected through the constructor that Lombok generates.
     */
    private final HttpNodeService httpNodeService;

    @Override
    public ResponseEntity<List<HttpContentTypeItem>> availableHttpContentTypesGet() {
        return ResponseEntity
                .status(HttpStatus.OK)
                .body(httpNodeService.getAvailableContentTypes());
    }
}
