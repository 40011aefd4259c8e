/*
 * Spring service that turns raw OpenAPI text into an OpenAPI model by delegating to OpenAPIParser
 * with its MessageHelper. The setter lets code that creates it with new supply the helper that
 * field injection would otherwise provide.
 */
package pro.drarinia.axenapi.web.util;

import io.swagger.v3.oas.models.OpenAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.service.MessageHelper;

@Service
public class DefaultOpenAPIParserService implements OpenAPIParserService {
    @Autowired
    private MessageHelper messageHelper;

    public void setMessageHelper(MessageHelper messageHelper) {
        this.messageHelper = messageHelper;
    }

    @Override
    public OpenAPI parse(String spec) throws OpenAPISpecParseException {
        // Returns null rather than throwing for blank or unparseable input.
        return OpenAPIParser.parseSpecification(spec, messageHelper);
    }
}
