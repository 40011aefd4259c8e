package pro.drarinia.axenapi.web.service.docs.html;

import pro.drarinia.axenapi.web.service.docs.ExportGenerator;

/**
 * Adds no methods; lets HTML generation be injected separately from other ExportGenerator beans.
 */
public interface HTMLExportGenerator extends ExportGenerator {
  // Marker interface for HTML export generators
}
