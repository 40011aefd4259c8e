/*
 * Converts between JSON Schema and JSON over HTTP. One endpoint parses a schema string and asks
 * SchemaToJsonService for an example document. The other passes sample JSON to
 * JsonToSchemaGenerationService to derive a schema. Both wrap the resulting string in a response
 * object returned with 200.
 */
package pro.drarinia.axenapi.web.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.model.GenerateJsonExamplePost200Response;
import pro.drarinia.axenapi.web.model.GenerateJsonExamplePostRequest;
import pro.drarinia.axenapi.web.model.GenerateJsonSchemaPost200Response;
import pro.drarinia.axenapi.web.model.GenerateJsonSchemaPostRequest;
import pro.drarinia.axenapi.web.service.JsonToSchemaGenerationService;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.service.SchemaToJsonService;

@RestController
@Slf4j
@RequiredArgsConstructor
@Validated
public class AxenAPIJsonSchemaController implements JsonApi {

    private final MessageHelper messageHelper;

    private final JsonToSchemaGenerationService jsonToSchemaGenerationService;

    @Override
    public ResponseEntity generateJsonExamplePost(@Valid @RequestBody GenerateJsonExamplePostRequest request) {
        // The incoming schema is logged through a message key whose text MessageHelper resolves.
        log.info(messageHelper.getMessage("axenapi.info.received.json.schema", request.getJsonSchema()));

        JsonNode schemaNode;
        // Parse failures are rethrown as OpenAPISpecParseException rather than answered here.
        // Malformed JSON carries the invalid-input key, and an IllegalArgumentException carries
        // the schema-processing key.
        try {
             schemaNode = new ObjectMapper().readTree(request.getJsonSchema());
        } catch (JsonProcessingException e) {
            throw new OpenAPISpecParseException(e.getMessage(), AppCodeMessageKey.RESP_ERROR_INVALID_INPUT_DATA);
        }catch (IllegalArgumentException e){
            throw new OpenAPISpecParseException(e.getMessage(), AppCodeMessageKey.RESP_ERROR_PROCESSING_JSON_SCHEMA);
        }

        // Example generation is a static call, so unlike schema generation it needs no injected
        // service.
        String generatedJson = SchemaToJsonService.generateJsonFromSchema(schemaNode);
        log.info(messageHelper.getMessage("axenapi.info.gen.json.example", generatedJson));

        GenerateJsonExamplePost200Response response = new GenerateJsonExamplePost200Response();
        response.setJsonExample(generatedJson);

        return ResponseEntity.ok(response);
    }

    @Override
    public ResponseEntity generateJsonSchemaPost(@Valid @RequestBody GenerateJsonSchemaPostRequest request) {
        // The schema service receives the raw input string directly, with no parsing or error
        // mapping in this method.
        String generatedSchema = jsonToSchemaGenerationService.generateSchema(request.getJsonInput());
        GenerateJsonSchemaPost200Response response = new GenerateJsonSchemaPost200Response();
        response.setSchema(generatedSchema);
        return ResponseEntity.ok(response);
    }
}
