/*
 * Turns a Markdown export into an XHTML file in the task's folder, which is the form the DOCX step
 * passes to its XHTML importer. Both public methods pass the Markdown generation as a Supplier to
 * generateCommon. That method reuses an existing documentation.html, or else calls the supplier
 * and converts the returned file with mdToHtml. mdToHtml parses with flexmark using the tables and
 * attributes extensions and writes the rendered body between a fixed XHTML header and footer; if
 * anything fails, it deletes the partly written file.
 */
package pro.drarinia.axenapi.web.service.docs.html;

import com.vladsch.flexmark.ext.attributes.AttributesExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.config.ExportConfig;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.service.docs.md.MDExportGenerator;

@Service
@RequiredArgsConstructor
@Slf4j
class HTMLExportGeneratorImpl implements HTMLExportGenerator {

    private final MDExportGenerator mdExportGenerator;
    private final ExportConfig exportConfig;

    @Override
    public String generate(@NotNull String taskId,
                           @NotNull EventGraphFacade eventGraph,
                           @NotNull Collection<UUID> serviceIds) {

        // Markdown is generated only when no HTML file exists yet for this task.
        return generateCommon(taskId, () -> mdExportGenerator.generate(taskId, eventGraph, serviceIds));
    }

    @Override
    public String generateSections(@NotNull String taskId, @NotNull Collection<String> sections) {
        return generateCommon(taskId, () -> mdExportGenerator.generateSections(taskId, sections));
    }

    private String generateCommon(String taskId, Supplier<String> mdGenerator) {
        // The path is built by string concatenation, the same way as the DOCX path, so both files
        // share the folder basePath + taskId.
        Path htmlPath = Path.of(exportConfig.getBasePath() + taskId + "/documentation.html");

        // Existence alone marks a finished export, so mdToHtml must never leave a partial file at
        // this path.
        if (Files.exists(htmlPath)) {
            log.info("{} документация для taskId {} уже существует, возвращаю существующий файл", "HTML", taskId);
            return htmlPath.toAbsolutePath().toString();
        }

        String mdFilePath = mdGenerator.get();
        Path mdPath = Path.of(mdFilePath);

        mdToHtml(mdPath, htmlPath);

        return htmlPath.toAbsolutePath().toString();
    }

    private void mdToHtml(Path in, Path out) {
        MutableDataSet options = new MutableDataSet();
        // The parser and the renderer get the same options, so the extensions apply to both steps:
        // tables handles pipe tables, and attributes handles {...} blocks that can set classes,
        // such as the page-break style defined in the header.
        options.set(Parser.EXTENSIONS, List.of(
                TablesExtension.create(),
                AttributesExtension.create()
        ));

        Parser parser = Parser.builder(options).build();
        HtmlRenderer renderer = HtmlRenderer.builder(options).build();

        // Both streams use UTF-8, which matches the encoding declared in the XML prolog.
        try (BufferedReader reader = Files.newBufferedReader(in, StandardCharsets.UTF_8);
             BufferedWriter writer = Files.newBufferedWriter(out, StandardCharsets.UTF_8)) {

            Document document = parser.parseReader(reader);

            // Order matters: the header opens html and body, the rendered Markdown forms the body
            // content, and the footer closes both tags. Without the wrapper the output would be a
            // fragment, not a complete XHTML document.
            wrapXHTMLBeforeBody(writer);

            renderer.render(document, writer);

            wrapXHTMLAfterBody(writer);
        } catch (IOException io) {
            // Try-with-resources has already closed the reader and writer when this runs, so the
            // output file can be removed.
            deleteIncomplete(out);
            log.error("Error converting Markdown to HTML", io);
            throw new RuntimeException(io);
        } catch (RuntimeException e) {
            deleteIncomplete(out);
            throw e;
        }
    }

    /**
     * A failed delete is only logged, so the original conversion error keeps propagating.
     */
    private void deleteIncomplete(Path out) {
        try {
            Files.deleteIfExists(out);
        } catch (IOException e) {
            log.warn("Could not delete incomplete HTML file {}", out, e);
        }
    }

    private void wrapXHTMLBeforeBody(BufferedWriter writer) throws IOException {
        // The XML declaration, DOCTYPE and XHTML namespace make the output parseable as XML. The
        // @page rule places a page counter for paged-media renderers, and the table rules give
        // tables collapsed one-pixel borders.
        writer.write("""
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE html PUBLIC "-//W3C//DTD XHTML 1.0 Strict//EN"
                    "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd">
                <html xmlns="http://www.w3.org/1999/xhtml">
                    <head>
                        <title></title>
                        <style>
                            @page {
                                @bottom-right {
                                  content: "Стр. " counter(page) " из " counter(pages);
                                  font-family: Arial;
                                  font-size: 11pt;
                                  color: #555;
                                }
                            }
                            body {
                              font-family: Arial;
                              font-size: 11pt;
                            }
                            table {
                              border-collapse: collapse;
                              width: 100%;
                            }
                            table, th, td {
                              border: 1px solid black;
                            }
                            th, td {
                              padding: 8px;
                              text-align: left;
                            }
                            .page-break {
                              display: block;
                              page-break-after: always;
                              page-break-before: always;
                              height: 0;
                              margin: 0;
                              padding: 0;
                              border: none;
                            }
                          </style>
                    </head>
                    <body>
                """);
    }

    private void wrapXHTMLAfterBody(BufferedWriter writer) throws IOException {
        writer.write("""
                        </body>
                </html>
                """);
    }
}
