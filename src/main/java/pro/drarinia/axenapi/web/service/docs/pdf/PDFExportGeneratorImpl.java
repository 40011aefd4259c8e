package pro.drarinia.axenapi.web.service.docs.pdf;

import com.openhtmltopdf.extend.FSSupplier;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.UUID;
import java.util.function.Supplier;

import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.config.ExportConfig;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.service.docs.html.HTMLExportGenerator;

/**
 * Package-private, so other code reaches it only through the PDFExportGenerator interface.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class PDFExportGeneratorImpl implements PDFExportGenerator {

    private final HTMLExportGenerator htmlExportGenerator;
    private final ExportConfig exportConfig;

    /**
     * Генерирует PDF-документацию для указанного графа событий.
     * 1. Формирует HTML-последовательность для указанных микросервисов.
     * 2. Конвертирует HTML в PDF.
     * 3. Сохраняет PDF в соответствующую директорию.
     * 4. Если PDF файл уже существует, возвращает путь к нему.
     * @param taskId Идентификатор задачи, связанной с генерацией документации.
     * @param eventGraph Граф событий, содержащий информацию о микросервисах и их взаимодействиях.
     * @param serviceIds Список идентификаторов микросервисов, для которых необходимо сгенерировать документацию.
     * @return путь к сгенерированному или существующему PDF-файлу.
     */
    @Override
    public String generate(@NotNull String taskId,
                           @NotNull EventGraphFacade eventGraph,
                           @NotNull Collection<UUID> serviceIds) {
        return generateCommon(taskId, () -> htmlExportGenerator.generate(taskId, eventGraph, serviceIds));
    }

    /**
     * Генерирует PDF-документацию для указанных разделов.
     * 1. Формирует HTML для разделов.
     * 2. Конвертирует HTML в PDF.
     * 3. Сохраняет PDF в соответствующую директорию.
     * 4. Если PDF файл уже существует, возвращает путь к нему.
     * @param taskId Идентификатор задачи, связанной с генерацией документации.
     * @param sections Список разделов для конвертации.
     * @return путь к сгенерированному или существующему PDF-файлу.
     */
    @Override
    public String generateSections(@NotNull String taskId,
                                   @NotNull Collection<String> sections) {
        return generateCommon(taskId, () -> htmlExportGenerator.generateSections(taskId, sections));
    }

    /**
     * Основной алгоритм генерации PDF-файла:
     * - проверяет наличие существующего PDF
     * - преобразует HTML в PDF через OpenHtmlToPdf с поддержкой шрифтов
     *
     * @param taskId идентификатор задачи
     * @param htmlGenerator поставщик HTML-файла
     * @return путь к сгенерированному PDF
     */
    private String generateCommon(String taskId, Supplier<String> htmlGenerator) {
        // The base path is joined by plain string concatenation, so it must end with a separator.
        // For example, "/data/export/" with task "42" gives "/data/export/42/documentation.pdf".
        Path pdfPath = Path.of(exportConfig.getBasePath() + taskId + "/documentation.pdf");
        // The file name depends only on taskId. A PDF made by either entry point is returned for
        // any later call with that task id, whatever graph, services or sections are passed.
        if (Files.exists(pdfPath)) {
            log.info("{} документация для taskId {} уже существует, возвращаю существующий файл", "PDF", taskId);
            return pdfPath.toAbsolutePath().toString();
        }

        // The supplier defers HTML generation, so it runs only when no PDF exists yet. The taskId
        // directory must exist before htmlToPdf, because Files.newOutputStream does not create
        // parent directories.
        String htmlFilePath = htmlGenerator.get();
        Path htmlPath = Path.of(htmlFilePath);

        htmlToPdf(htmlPath, pdfPath);
        return pdfPath.toAbsolutePath().toString();
    }

    /**
     * Конвертирует HTML-файл в PDF, используя OpenHTMLToPDF и кастомный шрифт.
     * Регистрирует шрифт Arial.
     *
     * @param in  путь к HTML-файлу
     * @param out путь для сохранения PDF
     */
    private void htmlToPdf(Path in, Path out) {
        // Creates or truncates the target file. Try-with-resources closes the stream only after
        // run(), so the rendered bytes are flushed before the path is returned.
        try (OutputStream writer = Files.newOutputStream(out)) {
            PdfRendererBuilder pdfBuilder = new PdfRendererBuilder();

            // Passing the HTML file's URI makes relative images and stylesheets resolve against
            // that file's directory.
            pdfBuilder.withUri(in.toUri().toString());
            pdfBuilder.toStream(writer);

            // Встраиваем шрифт как ресурс
            FSSupplier<InputStream> fontSupplier = () ->
                    getClass().getResourceAsStream("/fonts/arial.ttf");

            // Only weight 400, normal style, is registered under "Arial", and the HTML must
            // request that family for it to apply. With subsetting on, only the glyphs actually
            // used are embedded.
            pdfBuilder.useFont(fontSupplier, "Arial", 400, BaseRendererBuilder.FontStyle.NORMAL, true);

            pdfBuilder.run();

        } catch (IOException io) {
            log.error("Error converting HTML to PDF", io);
            deleteQuietly(out);
            // Wrapped as unchecked because generate and generateSections declare no IOException.
            // The original exception stays as the cause.
            throw new RuntimeException(io);
        } catch (RuntimeException e) {
            log.error("Error converting HTML to PDF", e);
            deleteQuietly(out);
            throw e;
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            log.warn("Could not delete incomplete PDF {}", path, e);
        }
    }

}
