/*
 * Export operations in three formats: markdown, DOCX and PDF. Each format has a graph variant,
 * taking an event graph and service ids, and a section variant driven by a SectionExportRequest,
 * and each returns its own response type. export returns a Resource for a chosen ExportType and
 * task id.
 */
package pro.drarinia.axenapi.web.service.docs;

import java.util.Collection;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.springframework.core.io.Resource;

import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.GenerateDocxPost200Response;
import pro.drarinia.axenapi.web.model.GenerateMarkdownPost200Response;
import pro.drarinia.axenapi.web.model.GeneratePdfPost200Response;
import pro.drarinia.axenapi.web.model.GenerateSectionDocxPost200Response;
import pro.drarinia.axenapi.web.model.GenerateSectionMarkdownPost200Response;
import pro.drarinia.axenapi.web.model.GenerateSectionPdfPost200Response;
import pro.drarinia.axenapi.web.model.SectionExportRequest;

public interface ExportService {

    /**
     * Graph variant for markdown; the DOCX and PDF methods below take the same arguments.
     */
    GenerateMarkdownPost200Response generateMd(@NotNull EventGraphFacade eventGraph, @NotNull Collection<UUID> serviceIds);

    GenerateDocxPost200Response generateDocx(@NotNull EventGraphFacade eventGraph, @NotNull Collection<UUID> serviceIds);

    GeneratePdfPost200Response generatePdf(@NotNull EventGraphFacade eventGraph, @NotNull Collection<UUID> serviceIds);

    GenerateSectionMarkdownPost200Response generateSectionMd(@NotNull SectionExportRequest request);

    GenerateSectionDocxPost200Response generateSectionDocx(@NotNull SectionExportRequest request);

    GenerateSectionPdfPost200Response generateSectionPdf(@NotNull SectionExportRequest request);

    Resource export(ExportType type, String taskId);

    /**
     * Lists the three formats export accepts.
     */
    enum ExportType {
        docx,
        pdf,
        markdown
    }
}
