/*
 * Parses raw OpenAPI text with swagger's OpenAPIV3Parser and reports problems through log messages
 * instead of exceptions. Blank input, parser failures and unparseable content all yield null, so
 * callers must handle a null model.
 */
package pro.drarinia.axenapi.web.util;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import lombok.extern.slf4j.Slf4j;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.service.MessageHelper;

@Slf4j
public class OpenAPIParser {

    public static OpenAPI parseSpecification(String specification, MessageHelper messageHelper) {
        if (specification == null || specification.trim().isEmpty()) {
            log.warn(messageHelper.getMessage(AppCodeMessageKey.WARN_EMPTY_NULL_SPEC));
            return null;
        }

        try {
            // OpenAPIV3Parser().readContents() обрабатывает сырую строку
            SwaggerParseResult result = new OpenAPIV3Parser().readContents(specification);

            // Parser messages are logged as a warning, but a model may still be returned alongside
            // them.
            if (result.getMessages() != null && !result.getMessages().isEmpty()) {
                log.warn(messageHelper.getMessage(AppCodeMessageKey.WARN_DURING_OPEN_API_PARSE, result.getMessages()));
            }
            return result.getOpenAPI(); // OpenAPI или null
        } catch (Exception e) {
            // Логируем исключение с сообщением об ошибке
            log.error(messageHelper.getMessage(AppCodeMessageKey.ERROR_PARSING_OPEN_API_SPEC), e);
            // Any exception from the parser, including runtime errors, ends here.
            return null;
        }
    }
}
