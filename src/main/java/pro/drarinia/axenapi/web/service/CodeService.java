/*
 * Contract for generating code from an event graph for chosen service node ids with a map of
 * language settings, storing the resulting zip bytes and clearing what is stored.
 */
package pro.drarinia.axenapi.web.service;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import pro.drarinia.axenapi.web.entity.ServiceCode;
import pro.drarinia.axenapi.web.model.EventGraphDTO;

public interface CodeService {
    byte[] generateCode(EventGraphDTO eventGraph, List<UUID> serviceNodeIds, Map<String, String> lang);

    ServiceCode save(byte[] zipBytes);

    void clear();
}
