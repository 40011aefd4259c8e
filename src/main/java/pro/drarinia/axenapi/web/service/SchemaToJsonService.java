/*
 * Walks a JSON schema tree recursively and builds one example value. It tries, in a fixed order,
 * the schema's own example, default, const and first enum value, then a local $ref, an allOf
 * merge, the first oneOf or anyOf choice, and last a placeholder for the schema's type. The whole
 * schema is passed down as root so that pointers resolve against it. Any runtime failure becomes
 * an OpenAPISpecParseException with the schema-processing key.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;

/**
 * Makes an example JSON document from a JSON schema: the schema's own example, default, const or
 * first enum value where it has one, else a placeholder of its type, with local $refs followed.
 */
public class SchemaToJsonService {

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    /**
     * Caps the number of $ref hops along one path, so a schema that refers to itself ends in null
     * after ten hops instead of recursing forever.
     */
    private static final int MAX_REF_DEPTH = 10;

    /**
     * The class has static methods only, and no instances are made.
     */
    private SchemaToJsonService() {
    }

    public static String generateJsonFromSchema(JsonNode schema) {
        try {
            return example(schema, schema, 0).toPrettyString();
        } catch (RuntimeException e) {
            throw new OpenAPISpecParseException(e.getMessage(), AppCodeMessageKey.RESP_ERROR_PROCESSING_JSON_SCHEMA);
        }
    }

    private static JsonNode example(JsonNode schema, JsonNode root, int refDepth) {
        // Also covers a missing pointer target and boolean schemas, both of which give null.
        if (schema == null || !schema.isObject()) {
            return NODES.nullNode();
        }
        for (String given : new String[] {"example", "default", "const"}) {
            if (schema.has(given)) {
                return schema.get(given);
            }
        }
        if (schema.path("enum").size() > 0) {
            return schema.get("enum").get(0);
        }
        if (schema.has("$ref")) {
            String ref = schema.get("$ref").asText();
            // Only refs inside the same document resolve: "#/definitions/Pet" drops the # and is
            // read as a JSON Pointer from root. Any other ref gives null.
            return ref.startsWith("#") && refDepth < MAX_REF_DEPTH
                    ? example(root.at(ref.substring(1)), root, refDepth + 1) : NODES.nullNode();
        }
        if (schema.path("allOf").size() > 0) {
            ObjectNode merged = NODES.objectNode();
            schema.get("allOf").forEach(part -> {
                // Later parts overwrite keys of earlier ones, and parts whose example is not an
                // object add nothing.
                if (example(part, root, refDepth) instanceof ObjectNode object) {
                    merged.setAll(object);
                }
            });
            return merged;
        }
        for (String choice : new String[] {"oneOf", "anyOf"}) {
            if (schema.path(choice).size() > 0) {
                return example(schema.get(choice).get(0), root, refDepth);
            }
        }
        switch (type(schema)) {
            case "object" -> {
                ObjectNode object = NODES.objectNode();
                // Properties pass on the same refDepth, so only $ref hops count toward the cap,
                // not nesting depth.
                schema.path("properties").properties()
                        .forEach(property -> object.set(property.getKey(), example(property.getValue(), root, refDepth)));
                return object;
            }
            case "array" -> {
                ArrayNode array = NODES.arrayNode();
                if (schema.has("items")) {
                    // One example item is emitted; without items the array stays empty.
                    array.add(example(schema.get("items"), root, refDepth));
                }
                return array;
            }
            case "string" -> {
                return NODES.textNode(switch (schema.path("format").asText()) {
                    case "date-time" -> "2024-01-01T00:00:00Z";
                    case "date" -> "2024-01-01";
                    case "uuid" -> "3fa85f64-5717-4562-b3fc-2c963f66afa6";
                    case "email" -> "user@example.com";
                    case "uri" -> "https://example.com";
                    default -> "string";
                });
            }
            case "integer" -> {
                return NODES.numberNode(0);
            }
            case "number" -> {
                return NODES.numberNode(0.0);
            }
            case "boolean" -> {
                return NODES.booleanNode(true);
            }
            default -> {
                return NODES.nullNode();
            }
        }
    }

    /**
     * The schema's type; of a list of types the first that is not null; an untyped schema with
     * properties is an object.
     */
    private static String type(JsonNode schema) {
        JsonNode type = schema.get("type");
        // For example, ["null","string"] gives string, and a list holding only null gives null.
        if (type != null && type.isArray()) {
            for (JsonNode t : type) {
                if (!"null".equals(t.asText())) {
                    return t.asText();
                }
            }
            return "null";
        }
        if (type != null) {
            return type.asText();
        }
        // Anything else falls through to the default branch of example, which yields null.
        return schema.has("properties") ? "object" : "";
    }
}
