/*
 * Exposes the BrokersApi interface as a validated REST controller whose only override, getRequest,
 * offers no native web request.
 */
package pro.drarinia.axenapi.web.api;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.NativeWebRequest;

@Validated
@RestController
@Slf4j
@RequiredArgsConstructor
public class AxenAPIBrokerController implements BrokersApi {

    @Override
    public Optional<NativeWebRequest> getRequest() {
        // Callers always get an empty Optional.
        return Optional.empty();
    }

}
