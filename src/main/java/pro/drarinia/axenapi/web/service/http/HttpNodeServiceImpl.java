/*
 * Lists every HttpContentTypeEnum constant paired with a flag saying whether it appears in
 * SUPPORTED_CONTENT_TYPES.
 */
package pro.drarinia.axenapi.web.service.http;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.model.HttpContentTypeEnum;
import pro.drarinia.axenapi.web.model.HttpContentTypeItem;

@Service
public class HttpNodeServiceImpl implements HttpNodeService {

    /**
     * List.of gives an unmodifiable list, so this supported set cannot be altered at run time.
     */
    public static final Collection<HttpContentTypeEnum> SUPPORTED_CONTENT_TYPES = List.of(
            HttpContentTypeEnum.APPLICATION_JSON,
            HttpContentTypeEnum.MULTIPART_FORM_DATA
    );

    @Override
    public List<HttpContentTypeItem> getAvailableContentTypes() {
        // One item per enum constant, in declaration order; only JSON and multipart form data get
        // true.
        return Stream.of(HttpContentTypeEnum.values())
                .map(t -> new HttpContentTypeItem(t, SUPPORTED_CONTENT_TYPES.contains(t)))
                .collect(Collectors.toList());
    }
}
