/*
 * Prepares documentation data either from an event graph narrowed by service ids or from a set of
 * documentation section names.
 */
package pro.drarinia.axenapi.web.service.docs.data;

import java.util.Collection;
import java.util.UUID;

import pro.drarinia.axenapi.web.graph.EventGraphFacade;

public interface DocumentationDataService  {

    PreparedDocData prepare(EventGraphFacade eventGraph, Collection<UUID> serviceIds);

    PreparedDocData prepareBySections(Collection<String> sections);
}
