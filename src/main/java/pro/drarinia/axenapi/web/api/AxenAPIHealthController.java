/*
 * Liveness endpoint: healthGet answers 200 with an empty body and checks nothing else.
 */
package pro.drarinia.axenapi.web.api;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Slf4j
@Validated
public class AxenAPIHealthController implements HealthApi {
    @Override
    public ResponseEntity<Void> healthGet() {
        return ResponseEntity.ok().build();
    }
}
