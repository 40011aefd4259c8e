/*
 * Contract mapping string-keyed OpenAPI models, plus an owner, into strings.
 */
package pro.drarinia.axenapi.web.generate;

import io.swagger.v3.oas.models.OpenAPI;

import java.util.Map;

public interface SpecificationHandler {
    public Map<String, String> handle(Map<String, OpenAPI> specs, String owner);
}
