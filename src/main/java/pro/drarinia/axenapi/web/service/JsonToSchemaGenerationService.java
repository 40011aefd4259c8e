/*
 * Parses sample JSON text with a shared Jackson mapper and walks the tree recursively, mapping
 * each node type to a schema fragment. generateSchema puts the draft-07 $schema key in front of
 * the root fragment and returns the result pretty-printed. Parse failures become an
 * OpenAPISpecParseException with the invalid-input key.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;

/**
 * Infers a draft-07 JSON schema from a sample JSON document: every key of an object is a
 * required property, and an array takes the schema of its first item.
 */
@Service
public class JsonToSchemaGenerationService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public String generateSchema(String jsonInput) {
        JsonNode input;
        try {
            input = MAPPER.readTree(jsonInput);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new OpenAPISpecParseException(e.getMessage(), AppCodeMessageKey.RESP_ERROR_INVALID_INPUT_DATA);
        }
        // Input with no JSON content parses to a null or missing node rather than throwing, so it
        // is rejected here.
        if (input == null || input.isMissingNode()) {
            throw new OpenAPISpecParseException("no JSON given", AppCodeMessageKey.RESP_ERROR_INVALID_INPUT_DATA);
        }
        ObjectNode schema = MAPPER.createObjectNode().put("$schema", "http://json-schema.org/draft-07/schema#");
        // The fragment's fields are copied in after $schema, which keeps $schema as the first key
        // in the output because an object node keeps insertion order.
        schema.setAll(schemaOf(input));
        return schema.toPrettyString();
    }

    private static ObjectNode schemaOf(JsonNode value) {
        ObjectNode schema = MAPPER.createObjectNode();
        switch (value.getNodeType()) {
            case OBJECT -> {
                schema.put("type", "object");
                ObjectNode properties = schema.putObject("properties");
                ArrayNode required = schema.putArray("required");
                // Example: {"a":[1,2]} gives properties a = {type array, items {type integer}} and
                // required [a].
                value.properties().forEach(field -> {
                    properties.set(field.getKey(), schemaOf(field.getValue()));
                    required.add(field.getKey());
                });
            }
            case ARRAY -> schema.put("type", "array")
                    .set("items", value.isEmpty() ? MAPPER.createObjectNode() : schemaOf(value.get(0)));
            case STRING -> schema.put("type", "string");
            // 3 maps to integer, while 3.5 and 3.0 map to number because Jackson parses both as
            // floating-point values.
            case NUMBER -> schema.put("type", value.isIntegralNumber() ? "integer" : "number");
            case BOOLEAN -> schema.put("type", "boolean");
            default -> schema.put("type", "null");
        }
        return schema;
    }
}
