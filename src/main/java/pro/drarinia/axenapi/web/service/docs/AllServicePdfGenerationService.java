/*
 * Builds an EventGraphFacade from the given graph, collects the ids of its SERVICE nodes and has
 * PDFExportGenerator write one PDF for them under a fresh task id. It returns the bytes of that
 * file. The task folder under the export base path is deleted afterwards whether or not generation
 * succeeded.
 */
package pro.drarinia.axenapi.web.service.docs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;

import pro.drarinia.axenapi.web.config.ExportConfig;
import pro.drarinia.axenapi.web.exception.docs.AllPdfGenerationException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.AllServicePdf;
import pro.drarinia.axenapi.web.service.docs.pdf.PDFExportGenerator;

/**
 * Makes one PDF that documents every service of an event graph.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AllServicePdfGenerationService {

    private final PDFExportGenerator pdfExportGenerator;
    private final ExportConfig exportConfig;

    /**
     * The PDF is made under a task id of its own and its folder is removed once it is read, so
     * every call documents the graph as it is sent.
     */
    public AllServicePdf generateAllServicesPDF(EventGraphDTO graph) {
        // The random suffix keeps concurrent calls from sharing a folder.
        String taskId = "all-services-" + UUID.randomUUID();
        try {
            EventGraphFacade facade = new EventGraphFacade(graph);
            List<UUID> serviceIds = facade.getNodes().stream()
                    .filter(n -> NodeDTO.TypeEnum.SERVICE.equals(n.getType()))
                    .map(NodeDTO::getId)
                    .toList();
            return new AllServicePdf(Files.readAllBytes(Path.of(pdfExportGenerator.generate(taskId, facade, serviceIds))));
        } catch (IOException | RuntimeException e) {
            log.error("Не удалось сформировать PDF по всем сервисам", e);
            // String.valueOf keeps a null message from failing here; it becomes the text null.
            throw new AllPdfGenerationException(String.valueOf(e.getMessage()));
        } finally {
            try {
                // Runs on success and failure alike, and a failed delete is only logged so it
                // never replaces the result or the original error.
                FileSystemUtils.deleteRecursively(Path.of(exportConfig.getBasePath() + taskId));
            } catch (IOException e) {
                log.warn("Не удалось удалить {}: {}", taskId, e.getMessage());
            }
        }
    }
}
