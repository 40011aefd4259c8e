/*
 * Builds a Word document for an export task: it gets an HTML file from the injected HTML
 * generator, imports that XHTML into a new docx4j package and saves it in the task's folder. Both
 * public methods pass the HTML call as a Supplier to generateCommon, which returns an existing
 * documentation.docx without rebuilding it. htmlToDocx converts the file and then calls
 * addFooterWithPagination, which uses addText and addField to build a right-aligned page-number
 * footer.
 */
package pro.drarinia.axenapi.web.service.docs.docx;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Text;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.config.ExportConfig;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.service.docs.html.HTMLExportGenerator;

@Service
@RequiredArgsConstructor
@Slf4j
class DOCXExportGeneratorImpl implements DOCXExportGenerator {

    private final HTMLExportGenerator htmlExportGenerator;
    private final ExportConfig exportConfig;

    @Override
    public String generate(@NotNull String taskId,
                           @NotNull EventGraphFacade eventGraph,
                           @NotNull Collection<UUID> serviceIds) {

        // The lambda delays HTML generation, so it runs only when no DOCX exists yet for this
        // task.
        return generateCommon(taskId, () -> htmlExportGenerator.generate(taskId, eventGraph, serviceIds));
    }

    @Override
    public String generateSections(@NotNull String taskId, @NotNull Collection<String> sections) {
        return generateCommon(taskId, () -> htmlExportGenerator.generateSections(taskId, sections));
    }

    private String generateCommon(String taskId, Supplier<String> htmlGenerator) {
        // The path is joined by plain string concatenation, so the configured base path must end
        // with a separator: base "/exports/" and taskId "t1" give
        // "/exports/t1/documentation.docx".
        Path docxPath = Path.of(exportConfig.getBasePath() + taskId + "/documentation.docx");

        // An existing file is returned as is, so a later call for the same taskId never rebuilds
        // it, even with a different graph or section list.
        if (Files.exists(docxPath)) {
            log.info("{} документация для taskId {} уже существует, возвращаю существующий файл", "DOCX", taskId);
            return docxPath.toAbsolutePath().toString();
        }

        String htmlFilePath = htmlGenerator.get();
        Path htmlPath = Path.of(htmlFilePath);

        htmlToDocx(htmlPath, docxPath);

        return docxPath.toAbsolutePath().toString();
    }

    private void htmlToDocx(Path in, Path out) {
        try {
            WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.createPackage();

            XHTMLImporterImpl importer = new XHTMLImporterImpl(wordMLPackage);
            // The importer reads the HTML from a file URL, so the file must be well-formed XHTML;
            // the result is a list of WordprocessingML block objects.
            List<Object> content = importer.convert(in.toUri().toURL());

            // Clearing first leaves only the imported content in the body.
            wordMLPackage.getMainDocumentPart().getContent().clear();
            wordMLPackage.getMainDocumentPart().getContent().addAll(content);

            addFooterWithPagination(wordMLPackage);

            wordMLPackage.save(out.toFile());
        } catch (IOException | Docx4JException ex) {
            log.error("Error converting HTML to DOCX", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds a footer part that holds one right-aligned paragraph, shown for example as "Стр. 3 из
     * 10". It registers the part with the main document and points the body's section properties
     * at it.
     */
    private void addFooterWithPagination(WordprocessingMLPackage wordMLPackage) throws Docx4JException {
        ObjectFactory factory = Context.getWmlObjectFactory();
        FooterPart footerPart = new FooterPart();
        footerPart.setPackage(wordMLPackage);

        Ftr ftr = factory.createFtr();
        footerPart.setJaxbElement(ftr);

        P p = factory.createP();
        PPr pPr = factory.createPPr();
        Jc jc = factory.createJc();
        jc.setVal(JcEnumeration.RIGHT);
        pPr.setJc(jc);
        p.setPPr(pPr);

        addText(p, "Стр. ", factory);
        addField(p, " PAGE ", factory);
        addText(p, " из ", factory);
        addField(p, " NUMPAGES ", factory);

        ftr.getContent().add(p);

        // The relationship id returned here is what the footer reference below uses to find the
        // footer part.
        Relationship relationship = wordMLPackage.getMainDocumentPart().addTargetPart(footerPart);

        SectPr sectPr = wordMLPackage.getMainDocumentPart().getJaxbElement().getBody().getSectPr();
        // A package without final section properties gets new ones, because the footer reference
        // and the title-page flag must be stored there.
        if (sectPr == null) {
            sectPr = factory.createSectPr();
            wordMLPackage.getMainDocumentPart().getJaxbElement().getBody().setSectPr(sectPr);
        }

        BooleanDefaultTrue titlePage = factory.createBooleanDefaultTrue();
        titlePage.setVal(true);
        // With the title-page flag on and only a DEFAULT footer referenced, no first-page footer
        // exists, so the first page does not show this pagination footer.
        sectPr.setTitlePg(titlePage);

        FooterReference footerReference = factory.createFooterReference();
        footerReference.setId(relationship.getId());
        footerReference.setType(HdrFtrRef.DEFAULT);

        sectPr.getEGHdrFtrReferences().add(footerReference);
    }

    private void addText(P p, String value, ObjectFactory factory) {
        R run = factory.createR();
        Text text = factory.createText();
        text.setValue(value);
        // Preserve keeps the leading and trailing spaces of values such as " из ", so the words do
        // not run into the page numbers.
        text.setSpace("preserve");
        run.getContent().add(text);
        p.getContent().add(run);
    }

    /**
     * Writes a simple field as a begin marker, instruction text and end marker in one run; no
     * cached result is stored, so the application that displays the document computes the number.
     */
    private void addField(P p, String fieldInstruction, ObjectFactory factory) {
        R run = factory.createR();
        FldChar begin = factory.createFldChar();
        begin.setFldCharType(STFldCharType.BEGIN);
        run.getContent().add(begin);

        Text instr = factory.createText();
        instr.setValue(fieldInstruction);
        instr.setSpace("preserve");
        // The instruction is wrapped as instrText instead of plain text; otherwise it would appear
        // literally instead of acting as a field code.
        run.getContent().add(factory.createRInstrText(instr));

        FldChar end = factory.createFldChar();
        end.setFldCharType(STFldCharType.END);
        run.getContent().add(end);

        p.getContent().add(run);
    }

}
