package pro.drarinia.axenapi.web.service.docs.docx;

import pro.drarinia.axenapi.web.service.docs.ExportGenerator;

/**
 * Adds no methods; lets DOCX generation be injected separately from other ExportGenerator beans.
 */
public interface DOCXExportGenerator extends ExportGenerator {
  // Marker interface for DOCX export generators
}
