/*
 * Offers static entry points that wire a parser and a graph builder by hand, outside Spring, and
 * pass OpenAPI text through OpenAPIToEventGraphFacade. The two overloads differ only in whether a
 * service node ID is passed on to fromSpec.
 */
package pro.drarinia.axenapi.web.util;

import java.util.UUID;

import pro.drarinia.axenapi.web.exception.eventGraph.OpenAPISpecParseException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.service.MessageHelper;

/**
 * Class with methods that can translate OpenAPI specifications into EventGraphFacade objects
 */
public class SolidOpenAPITranslator {

    /**
     * Translates OpenAPI spec into EventGraphFacade object
     * @param specification String with OpenAPI spec content
     * @return EventGraphFacade object
     */
    public static EventGraphFacade parseOPenAPI(String specification, MessageHelper messageHelper) throws OpenAPISpecParseException {
        DefaultOpenAPIParserService defaultOpenAPIParserService = new DefaultOpenAPIParserService();
        // The service is created with new, so no field injection happens; without this call its
        // MessageHelper stays null.
        defaultOpenAPIParserService.setMessageHelper(messageHelper);
        OpenAPIToEventGraphFacade facade = new OpenAPIToEventGraphFacade(
                defaultOpenAPIParserService,
                new DefaultEventGraphBuilder()
        );
        return facade.fromSpec(specification);
    }

    /**
     * Uses the same wiring as the first form. Each call creates fresh parser and builder
     * instances, so calls share no state.
     */
    public static EventGraphFacade parseOPenAPI(String specification, UUID serviceNodeId, MessageHelper messageHelper) throws OpenAPISpecParseException {
        DefaultOpenAPIParserService defaultOpenAPIParserService = new DefaultOpenAPIParserService();
        defaultOpenAPIParserService.setMessageHelper(messageHelper);
        OpenAPIToEventGraphFacade facade = new OpenAPIToEventGraphFacade(
                defaultOpenAPIParserService,
                new DefaultEventGraphBuilder()
        );
        return facade.fromSpec(specification, serviceNodeId);
    }
}
