/*
 * Turns requests for Markdown, DOCX or PDF documentation into generated files and download links,
 * and later hands those files back. Each generate method computes a deterministic taskId from the
 * repository, branch, commit and the requested services and graph (or sections). It passes that ID
 * to the matching format generator and answers with a link built from the format and the ID.
 * Failures do not propagate: they are logged and turned into a response with an error code and
 * message. The export method resolves a format and taskId back to a file in the taskId's directory
 * under the configured base path.
 */
package pro.drarinia.axenapi.web.service.docs.impl;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.FileUrlResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.config.ExportConfig;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.GenerateDocxPost200Response;
import pro.drarinia.axenapi.web.model.GenerateMarkdownPost200Response;
import pro.drarinia.axenapi.web.model.GeneratePdfPost200Response;
import pro.drarinia.axenapi.web.model.GenerateSectionDocxPost200Response;
import pro.drarinia.axenapi.web.model.GenerateSectionMarkdownPost200Response;
import pro.drarinia.axenapi.web.model.GenerateSectionPdfPost200Response;
import pro.drarinia.axenapi.web.model.SectionExportRequest;
import pro.drarinia.axenapi.web.service.BranchService;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.service.docs.ExportService;
import pro.drarinia.axenapi.web.service.docs.docx.DOCXExportGenerator;
import pro.drarinia.axenapi.web.service.docs.md.MDExportGenerator;
import pro.drarinia.axenapi.web.service.docs.pdf.PDFExportGenerator;
import pro.drarinia.axenapi.web.service.git.GitRepositoryService;

/**
 * Holds no state beyond its injected collaborators, and Lombok builds the constructor from the
 * final fields. Because taskIds depend on what these collaborators report at call time, the same
 * request can give a different ID after the branch or commit changes.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ExportServiceImpl implements ExportService {

    /**
     * Filled with the export type's string form and then the taskId, so the link path mirrors the
     * directory that export later reads from.
     */
    public static final String DOWNLOAD_LINK_TEMPLATE = "/download/%s/%s";
    /**
     * Supplies the base path that export prepends to the taskId. That path is joined by plain
     * string concatenation, so it must end with a separator.
     */
    private final ExportConfig exportConfig;
    /**
     * Reports the current branch name and the last commit hash, both of which feed the taskId.
     */
    private final BranchService branchService;
    private final MessageHelper messageHelper;
    private final MDExportGenerator mdExportGenerator;
    private final PDFExportGenerator pdfExportGenerator;
    private final DOCXExportGenerator docxExportGenerator;
    /**
     * Gives the documentation repository, whose service value starts every taskId.
     */
    private final GitRepositoryService gitRepositoryService;

    /**
     * Computes the taskId before generation so the generator writes under the same ID the returned
     * link names. On success it answers with code 0 and a single-entry map from the file name to
     * its link; on failure it answers with a code and message instead.
     */
    @Override
    public GenerateMarkdownPost200Response generateMd(EventGraphFacade eventGraph, Collection<UUID> serviceIds) {
        logInit(ExportService.ExportType.markdown);
        try {
            commitIfNeed();
            // A null serviceIds collection fails inside this call with a RuntimeException, which
            // the last catch turns into code -1.
            String taskId = generateTaskId(eventGraph, serviceIds);
            mdExportGenerator.generate(taskId, eventGraph, serviceIds);
            // The map key documentation.md matches the file name that export looks for when given
            // the markdown type.
            return GenerateMarkdownPost200Response.builder()
                    .code(0)
                    .downloadLinks(
                            Map.of("documentation.md",
                                    String.format(DOWNLOAD_LINK_TEMPLATE, ExportType.markdown, taskId)))
                    .build();
        } catch (AxenApiException e) {
            // AxenApiException is handled first so its own application code and message reach the
            // caller unchanged.
            logError(e.getMessage(), e, ExportType.markdown);
            return GenerateMarkdownPost200Response.builder()
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(e.getMessage())
                    .build();
        } catch (IllegalArgumentException e) {
            // This catch and the two after it all return code -1 with the generic request-error
            // text. Only the log keeps the real cause.
            logError(e.getMessage(), e, ExportType.markdown);
            return GenerateMarkdownPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        } catch (IllegalStateException e) {
            logError(e.getMessage(), e, ExportType.markdown);
            return GenerateMarkdownPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        } catch (RuntimeException e) {
            // Catches everything else unchecked, such as a NullPointerException from missing
            // input, so a caller always receives a response object rather than an exception.
            logError(e.getMessage(), e, ExportType.markdown);
            return GenerateMarkdownPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        }
    }

    /**
     * The text is pre-formatted and the exception is passed as the last argument, which SLF4J
     * treats as a throwable and logs with its stack trace.
     */
    private static void logError(String msg, Exception e, ExportType exportType) {
        log.error("При попытке сгенерировать сводную документацию в формате {}, возникла ошибка: {}"
                .formatted(exportType, msg), e);
    }

    /**
     * Full and section exports log the same line, so this message alone does not tell the two
     * kinds of request apart.
     */
    private static void logInit(ExportType exportType) {
        log.info("Запрос на генерацию сводной документации в {} формате", exportType);
    }

    /**
     * Same flow and error mapping as generateMd, but it uses the DOCX generator and the
     * documentation.docx file name.
     */
    @Override
    public GenerateDocxPost200Response generateDocx(EventGraphFacade eventGraph, Collection<UUID> serviceIds) {
        logInit(ExportType.docx);
        try {
            commitIfNeed();
            String taskId = generateTaskId(eventGraph, serviceIds);
            docxExportGenerator.generate(taskId, eventGraph, serviceIds);
            return GenerateDocxPost200Response.builder()
                    .code(0)
                    .downloadLinks(
                            Map.of("documentation.docx",
                                    String.format(DOWNLOAD_LINK_TEMPLATE, ExportType.docx, taskId)))
                    .build();
        } catch (AxenApiException e) {
            logError(e.getMessage(), e, ExportType.docx);
            return GenerateDocxPost200Response.builder()
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(e.getMessage())
                    .build();
        } catch (IllegalArgumentException e) {
            logError(e.getMessage(), e, ExportType.docx);
            return GenerateDocxPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        } catch (IllegalStateException e) {
            logError(e.getMessage(), e, ExportType.docx);
            return GenerateDocxPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        } catch (RuntimeException e) {
            logError(e.getMessage(), e, ExportType.docx);
            return GenerateDocxPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        }
    }

    /**
     * Same flow and error mapping as generateMd, but it uses the PDF generator and the
     * documentation.pdf file name.
     */
    @Override
    public GeneratePdfPost200Response generatePdf(EventGraphFacade eventGraph, Collection<UUID> serviceIds) {
        logInit(ExportType.pdf);
        try {
            commitIfNeed();
            String taskId = generateTaskId(eventGraph, serviceIds);
            pdfExportGenerator.generate(taskId, eventGraph, serviceIds);
            return GeneratePdfPost200Response.builder()
                    .code(0)
                    .downloadLinks(
                            Map.of("documentation.pdf",
                                    String.format(DOWNLOAD_LINK_TEMPLATE, ExportType.pdf, taskId)))
                    .build();
        } catch (AxenApiException e) {
            logError(e.getMessage(), e, ExportType.pdf);
            return GeneratePdfPost200Response.builder()
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(e.getMessage())
                    .build();
        } catch (IllegalArgumentException e) {
            logError(e.getMessage(), e, ExportType.pdf);
            return GeneratePdfPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        } catch (IllegalStateException e) {
            logError(e.getMessage(), e, ExportType.pdf);
            return GeneratePdfPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        } catch (RuntimeException e) {
            logError(e.getMessage(), e, ExportType.pdf);
            return GeneratePdfPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        }
    }

    /**
     * Section exports take no graph or service list. The taskId is built only from repository,
     * branch, commit and the section names.
     */
    @Override
    public GenerateSectionMarkdownPost200Response generateSectionMd(SectionExportRequest request) {
        logInit(ExportType.markdown);
        try {
            commitIfNeed();
            // A null request or a null section list raises a NullPointerException here or in the
            // taskId step, and the final catch maps it to code -1.
            List<String> sections = request.getSections();
            String taskId = generateSectionTaskId(sections);
            mdExportGenerator.generateSections(taskId, sections);
            return GenerateSectionMarkdownPost200Response.builder()
                    .code(0)
                    .downloadLinks(
                            Map.of("documentation.md",
                                    String.format(DOWNLOAD_LINK_TEMPLATE, ExportType.markdown, taskId)))
                    .build();
        } catch (AxenApiException e) {
            logError(e.getMessage(), e, ExportType.markdown);
            return GenerateSectionMarkdownPost200Response.builder()
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(e.getMessage())
                    .build();
        } catch (IllegalArgumentException e) {
            logError(e.getMessage(), e, ExportType.markdown);
            return GenerateSectionMarkdownPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        } catch (IllegalStateException e) {
            logError(e.getMessage(), e, ExportType.markdown);
            return GenerateSectionMarkdownPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        } catch (RuntimeException e) {
            logError(e.getMessage(), e, ExportType.markdown);
            return GenerateSectionMarkdownPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        }
    }

    /**
     * Mirrors generateSectionMd with the DOCX generator and file name.
     */
    @Override
    public GenerateSectionDocxPost200Response generateSectionDocx(SectionExportRequest request) {
        logInit(ExportType.docx);
        try {
            commitIfNeed();
            List<String> sections = request.getSections();
            String taskId = generateSectionTaskId(sections);
            docxExportGenerator.generateSections(taskId, sections);
            return GenerateSectionDocxPost200Response.builder()
                    .code(0)
                    .downloadLinks(
                            Map.of("documentation.docx",
                                    String.format(DOWNLOAD_LINK_TEMPLATE, ExportType.docx, taskId)))
                    .build();
        } catch (AxenApiException e) {
            logError(e.getMessage(), e, ExportType.docx);
            return GenerateSectionDocxPost200Response.builder()
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(e.getMessage())
                    .build();
        } catch (IllegalArgumentException e) {
            logError(e.getMessage(), e, ExportType.docx);
            return GenerateSectionDocxPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        } catch (IllegalStateException e) {
            logError(e.getMessage(), e, ExportType.docx);
            return GenerateSectionDocxPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        } catch (RuntimeException e) {
            logError(e.getMessage(), e, ExportType.docx);
            return GenerateSectionDocxPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        }
    }

    /**
     * Mirrors generateSectionMd with the PDF generator and file name.
     */
    @Override
    public GenerateSectionPdfPost200Response generateSectionPdf(SectionExportRequest request) {
        logInit(ExportType.pdf);
        try {
            commitIfNeed();
            List<String> sections = request.getSections();
            String taskId = generateSectionTaskId(sections);
            pdfExportGenerator.generateSections(taskId, sections);
            return GenerateSectionPdfPost200Response.builder()
                    .code(0)
                    .downloadLinks(
                            Map.of("documentation.pdf",
                                    String.format(DOWNLOAD_LINK_TEMPLATE, ExportType.pdf, taskId)))
                    .build();
        } catch (AxenApiException e) {
            logError(e.getMessage(), e, ExportType.pdf);
            return GenerateSectionPdfPost200Response.builder()
                    .code(e.getAppCodeMessageKey().getCode())
                    .message(e.getMessage())
                    .build();
        } catch (IllegalArgumentException e) {
            logError(e.getMessage(), e, ExportType.pdf);
            return GenerateSectionPdfPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        } catch (IllegalStateException e) {
            logError(e.getMessage(), e, ExportType.pdf);
            return GenerateSectionPdfPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        } catch (RuntimeException e) {
            logError(e.getMessage(), e, ExportType.pdf);
            return GenerateSectionPdfPost200Response.builder()
                    .code(-1)
                    .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_REQUEST))
                    .build();
        }
    }

    /**
     * Unlike the generate methods, this one reports problems by throwing. A null type, a taskId
     * containing two dots or a missing file each raise IllegalArgumentException, and only the
     * null-type case carries a message.
     */
    @Override
    public Resource export(ExportType exportType, String taskId) {
        if (exportType == null) {
            throw new IllegalArgumentException(messageHelper.getMessage(
                    AppCodeMessageKey.ERROR_EXPORT_TYPE_IS_NULL));
        }
        log.info("Запрос на экспорт сводной документации в формате {}, по задаче {}", exportType, taskId);
        // taskId must not lead outside the export directory
        if (taskId != null && taskId.contains("..")) {
            throw new IllegalArgumentException();
        }
        // Any type other than docx or pdf falls back to the Markdown file name. These names match
        // the keys used in the generate responses.
        String fileNName = "";
        if (ExportType.docx.equals(exportType)) {
            fileNName = "documentation.docx";
        } else if (ExportType.pdf.equals(exportType)) {
            fileNName = "documentation.pdf";
        } else {
            fileNName = "documentation.md";
        }
        // With a base path of /data/export/ and the taskId repo-abc123-1a2b3c4d, the pdf type
        // resolves to /data/export/repo-abc123-1a2b3c4d/documentation.pdf. A null taskId is
        // concatenated as the text null.
        Path path = Path.of(exportConfig.getBasePath() + taskId + "/" + fileNName);
        // Checking existence here gives a missing export a clear error instead of a resource that
        // fails only when it is read.
        if (!Files.exists(path)) {
            throw new IllegalArgumentException();
        }
        try {
            // Converting the path to a URI yields a file URL, so a MalformedURLException is not
            // expected; if it occurs, it is wrapped unchecked.
            return new FileUrlResource(path.toUri().toURL());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Генерирует уникальный taskId на основе хеша от serviceIds, текущей ветки, коммита и схемы графа событий
     *
     * @param eventGraph Схема графа событий
     * @param serviceIds Список сервисов для генерации документации
     * @return Уникальный идентификатор задачи
     */
    private String generateTaskId(EventGraphFacade eventGraph, Collection<UUID> serviceIds) {
        // Sorting the IDs makes the result independent of collection order, so {b, a} and {a, b}
        // give the same taskId. An empty collection yields services:[].
        String joinedServiceIds = serviceIds.stream()
                .map(UUID::toString)
                .sorted()
                .collect(Collectors.joining(","));

        String repoName = getRepositoryName();
        String branch = getCurrentBranch();
        String commitHash = getCommitHash();
        // The graph contributes through its toString output. Any change in that text changes the
        // hash, even when services, branch and commit stay the same.
        String graphState = eventGraph.eventGraph().toString();
        // The labelled fields are joined with a vertical bar, so each value lands in a fixed
        // position of the hashed text.
        String input = String.format("repo:%s|branch:%s|commit:%s|services:[%s]|graph:%s",
                repoName, branch, commitHash, joinedServiceIds, graphState);

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 always returns 32 bytes, which becomes 64 hex characters below.
            byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // The %02x format pads each byte to two digits and prints negative bytes unsigned,
                // so 10 becomes 0a and -1 becomes ff.
                sb.append(String.format("%02x", b));
            }

            // Only the first 8 hex characters (32 bits) of the hash are kept. For repo svc, commit
            // abc123 and a hash starting 1a2b3c4d, the result is svc-abc123-1a2b3c4d, so identical
            // inputs always give the same ID and link.
            return repoName + "-" + commitHash + "-" + sb.substring(0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 алгоритм не найден", e);
        }
    }

    /**
     * Генерирует уникальный taskId для экспорта разделов на основе хеша от секций
     *
     * @param sections Список разделов для экспорта
     * @return Уникальный идентификатор задачи
     */
    private String generateSectionTaskId(Collection<String> sections) {
        // Section names are sorted for the same order-independence as service IDs. Duplicate names
        // stay in the list and so change the hash.
        String joinedSections = sections.stream()
                .sorted()
                .collect(Collectors.joining(","));

        String repoName = getRepositoryName();
        String branch = getCurrentBranch();
        String commitHash = getCommitHash();
        // The absence of a graph field means identical section lists on the same repository,
        // branch and commit always share a taskId.
        String input = String.format("repo:%s|branch:%s|commit:%s|sections:[%s]",
                repoName, branch, commitHash, joinedSections);

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                sb.append(String.format("%02x", b));
            }

            // Uses the same prefix and 8-character suffix as generateTaskId, so section and full
            // exports share one ID shape and one download path.
            return repoName + "-" + commitHash + "-" + sb.substring(0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 алгоритм не найден", e);
        }
    }

    /**
     * Возвращает имя репозитория для использования в taskId
     *
     * @return Имя репозитория
     */
    private String getRepositoryName() {
        // The service value appears verbatim in the taskId and therefore in the export path.
        return gitRepositoryService.getDocumentationGitRepository().getService();
    }

    /**
     * The branch name enters only the hash input, not the visible prefix. Two branches at the same
     * commit therefore differ only in the 8-character suffix.
     */
    private String getCurrentBranch() {
        return branchService.getCurrentBranch().getName();
    }

    /**
     * The commit hash appears verbatim in the taskId, so a new commit yields a new ID and a new
     * link even when the services and graph are unchanged.
     */
    private String getCommitHash() {
        return branchService.getLastCommitHash();
    }

    private void commitIfNeed() {
    }
}
