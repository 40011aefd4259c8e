/*
 * Serves the local-profile documentation REST API in three groups that share no state beyond the
 * injected services. Page handlers (create, rename, move, delete, link to graph, validate links)
 * delegate to LocalDocumentationProvider. They turn its exceptions into BaseResponse error bodies
 * whose HTTP status depends on the exception type, with the narrower catches tried first.
 * Generation handlers pass an EventGraphDTO to the spec, code, export or all-service PDF services
 * and wrap the bytes or response they return. File handlers write or remove a file through
 * FileDocumentService and then stage that path with GitCommandService.
 */
package pro.drarinia.axenapi.web.api;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.AxenApiException;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageConflictException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.exception.git.GitExceptionNoChanges;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.AddFileDocumentPageResponse;
import pro.drarinia.axenapi.web.model.AddPageLinkRequest;
import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.CreateDocumentPageRequest;
import pro.drarinia.axenapi.web.model.CreateDocumentPageResponse;
import pro.drarinia.axenapi.web.model.DeleteDocumentPageRequest;
import pro.drarinia.axenapi.web.model.DeleteDocumentPageResponse;
import pro.drarinia.axenapi.web.model.DeleteFileDocumentPageRequest;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.GenerateCodeRequest;
import pro.drarinia.axenapi.web.model.GenerateDocxPost200Response;
import pro.drarinia.axenapi.web.model.GenerateMarkdownPost200Response;
import pro.drarinia.axenapi.web.model.GeneratePdfPost200Response;
import pro.drarinia.axenapi.web.model.GenerateSpecPost200Response;
import pro.drarinia.axenapi.web.model.MoveDocumentPageRequest;
import pro.drarinia.axenapi.web.model.MoveDocumentPageResponse;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.model.RenameDocumentPageRequest;
import pro.drarinia.axenapi.web.model.RenameDocumentPageResponse;
import pro.drarinia.axenapi.web.model.ValidateLinksResponse;
import pro.drarinia.axenapi.web.service.AllServicePdf;
import pro.drarinia.axenapi.web.service.CodeService;
import pro.drarinia.axenapi.web.service.FileDocumentService;
import pro.drarinia.axenapi.web.service.LocalDocumentationProvider;
import pro.drarinia.axenapi.web.service.MessageHelper;
import pro.drarinia.axenapi.web.service.docs.AllServicePdfGenerationService;
import pro.drarinia.axenapi.web.service.docs.ExportService;
import pro.drarinia.axenapi.web.service.docs.SpecService;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.util.EventGraphStorage;

/**
 * Контроллер для генерации и экспорта документации сервисов в различных форматах.
 * Предоставляет REST API для создания спецификаций, кода, PDF, Markdown, DOCX и других форматов.
 */
@Validated
@RestController
@Profile("local")
@Slf4j
@RequiredArgsConstructor
public class AxenAPIDocumentationController implements DocumentationApi {

    /**
     * Resolves message keys into text for log lines and for most error bodies; the create handler
     * differs and puts raw keys in its bodies.
     */
    private final MessageHelper messageHelper;
    private final SpecService specService;
    private final CodeService codeService;
    private final AllServicePdfGenerationService allServicePdfGenerationService;
    /**
     * Performs each page operation here and throws the typed exceptions that the handlers below
     * map to statuses.
     */
    private final LocalDocumentationProvider localDocumentationProvider;
    private final FileDocumentService fileDocumentService;
    /**
     * Stages paths in the git index after a document file is added or removed; its no-changes
     * exception counts as success.
     */
    private final GitCommandService gitCommandService;
    /**
     * Written only by the link handler, which stores the updated graph after a successful link.
     */
    private final EventGraphStorage eventGraphStorage;
    private final ExportService exportService;

    /**
     * Creates a page, then answers 201 with a DocumentationPageInfo read back by the new relative
     * path rather than with the create response itself. PageConflictException maps to 409,
     * InvalidRequestException and BadRequestException to 400, any other AxenApiException to 500,
     * and any other exception to 500 with a fixed code of 500.
     */
    @Override
    public ResponseEntity documentationPagesPost(@Valid @RequestBody CreateDocumentPageRequest createDocumentPageRequest) {
        try {
            CreateDocumentPageResponse response = localDocumentationProvider.createPage(createDocumentPageRequest);

            // Заголовки Location указывающий на относительный путь созданной страницы
            HttpHeaders headers = new HttpHeaders();
            // The Location header holds the relative path exactly as createPage returned it, not
            // an absolute URL.
            headers.add(HttpHeaders.LOCATION, response.getRelativePath());

            // Формируем полный объект информации о созданной странице
            DocumentationPageInfo pageInfo = localDocumentationProvider.getPageInfoByContentPath(response.getRelativePath());

            return ResponseEntity.status(HttpStatus.CREATED)
                    .headers(headers)
                    .body(pageInfo);
        } catch (PageConflictException e) {
            // The message field here takes the raw message key from AppCodeMessageKey, not text
            // resolved through messageHelper as in the other page handlers.
            BaseResponse error = new BaseResponse(
                e.getAppCodeMessageKey().getCode(),
                e.getAppCodeMessageKey().getMessageKey(),
                "ERROR"
            );
            return ResponseEntity.status(HttpStatus.CONFLICT).body(error);
        } catch (InvalidRequestException e) {
            BaseResponse error = new BaseResponse(
                e.getAppCodeMessageKey().getCode(),
                e.getAppCodeMessageKey().getMessageKey(),
                "ERROR"
            );
            // InvalidRequestException and BadRequestException both become 400 and differ only in
            // the code and key they carry.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        } catch (BadRequestException e) {
            BaseResponse error = new BaseResponse(
                e.getAppCodeMessageKey().getCode(),
                e.getAppCodeMessageKey().getMessageKey(),
                "ERROR"
            );
            return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
        } catch (AxenApiException e) {
            BaseResponse error = new BaseResponse(
                e.getAppCodeMessageKey().getCode(),
                e.getAppCodeMessageKey().getMessageKey(),
                "ERROR"
            );
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        } catch (Exception e) {
            // Fallback for anything not caught above: the exception is neither logged nor
            // included, and the body carries code 500 with a fixed text.
            BaseResponse error = new BaseResponse(
                500,
                "Внутренняя ошибка при создании страницы",
                "ERROR"
            );
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        }
    }

    /**
     * Обрабатывает POST-запрос на генерацию спецификации в заданном формате.
     *
     * Этот метод принимает граф событий (EventGraphDTO) и формат в качестве параметра,
     * затем генерирует спецификацию на основе полученных данных, используя сервис generateSpec.
     *
     * @param eventGraphDTO  Граф событий, содержащий данные для генерации спецификации.
     * @param format         Формат спецификации (по умолчанию json)
     * @return ResponseEntity, содержащий сгенерированную спецификацию.
     */
    @Override
    public ResponseEntity generateSpecPost(@Valid @RequestBody EventGraphDTO eventGraphDTO,
                                           @RequestParam(value = "format", required = false, defaultValue = "json") String format) {
        // The format string, "json" when the parameter is absent, is passed on unchecked; any
        // error from specService is not caught here and leaves this method.
        GenerateSpecPost200Response response = specService.generateSpec(eventGraphDTO, format);
        return ResponseEntity.ok(response);
    }

    /**
     * Обрабатывает POST-запрос на генерацию кода из графа событий.
     *
     * Этот метод принимает запрос с графом событий, списком идентификаторов сервисов и URL-адресами брокеров,
     * генерирует код на основе графа, и возвращает сгенерированный код в виде архива (например, ZIP).
     *
     * @param request  Объект запроса, содержащий граф событий, идентификаторы сервисов и URL-адреса брокеров.
     * @return ResponseEntity, содержащий ресурс с сгенерированным кодом в виде архива.
     */
    @Override
    public ResponseEntity<Resource> generateCodePost(@Valid @RequestBody GenerateCodeRequest request) {
        // The graph must be present, because its nodes and links are dereferenced below for
        // logging before any generation happens.
        EventGraphDTO eventGraph = request.getEventGraph();
        List<UUID> serviceIds = request.getServiceIds();
        // serviceIds and brokerUrls go to codeService unchanged, with no check here.
        Map<String, String> brokerUrls = request.getBrokerUrls();

        // Node names are collected only for the log line below; a graph with three nodes and two
        // links logs 3, 2 and the three names.
        List<String> nodeNames = eventGraph.getNodes().stream()
                .map(NodeDTO::getName)
                .toList();

        // The message key takes three arguments in this order: node count, link count, node name
        // list.
        log.info(messageHelper.getMessage("axenapi.info.obtain.graph.node.link",
                eventGraph.getNodes().size(), eventGraph.getLinks().size(), nodeNames));

        byte[] generatedCode = codeService.generateCode(eventGraph, serviceIds, brokerUrls);

        // An empty result, whether null or zero bytes, is not treated as an error: it gives 204 No
        // Content with a warning log instead of an empty archive.
        if (generatedCode != null && generatedCode.length != 0) {
            // The byte count is logged before wrapping; for example, a 2048-byte archive logs
            // 2048.
            log.info(messageHelper.getMessage("axenapi.info.method.generate.code.return.archive", generatedCode.length));
            ByteArrayResource resource = new ByteArrayResource(generatedCode);

            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.setContentType(MediaType.APPLICATION_OCTET_STREAM);
            // Spring builds a form-data disposition from this call, with field name attachment and
            // file name archive.zip; the name is the same for every request.
            httpHeaders.setContentDispositionFormData("attachment", "archive.zip");

            return ResponseEntity.ok()
                    .headers(httpHeaders)
                    .body(resource);
        }
        log.warn(messageHelper.getMessage(AppCodeMessageKey.WARN_EMPTY_ARCHIVE_GEN));
        // The 204 response has no body and none of the archive headers.
        return ResponseEntity.noContent().build();
    }

    /**
     * Генерация markdown-документации из графа событий
     *
     * @param graph      граф событий
     * @param serviceIds список сервис идентификаторов по которым идет фильтрация
     * @return ответ с markdown-сущностью
     */
    @Override
    public ResponseEntity<GenerateMarkdownPost200Response> generateMarkdownPost(@Valid @RequestBody EventGraphDTO graph,
                                                                                @RequestParam(value = "serviceIds", required = false) List<UUID> serviceIds) {
        // The Markdown, DOCX and PDF handlers share one shape: the DTO is wrapped in a new
        // EventGraphFacade, serviceIds is null when the parameter is absent, and whatever
        // ExportService returns becomes the 200 body unchanged.
        return ResponseEntity.ok(exportService.generateMd(new EventGraphFacade(graph), serviceIds));
    }

    /**
     * генерация Docx документации из графа событий
     *
     * @param graph      граф событий
     * @param serviceIds список сервис идентификаторов по которым идет фильтрация
     * @return ответ с docx-сущностью
     */
    @Override
    public ResponseEntity<GenerateDocxPost200Response> generateDocxPost(@Valid @RequestBody EventGraphDTO graph,
                                                                        @RequestParam(value = "serviceIds", required = false) List<UUID> serviceIds) {

        // Same flow as the Markdown handler; only the ExportService method differs.
        return ResponseEntity.ok(exportService.generateDocx(new EventGraphFacade(graph), serviceIds));

    }

    /**
     * Генерация pdf документации из графа событий
     *
     * @param graph      граф событий
     * @param serviceIds список сервис идентификаторов по которым идет фильтрация
     * @return ответ с pdf-сущностью
     */
    @Override
    public ResponseEntity<GeneratePdfPost200Response> generatePdfPost(@Valid @RequestBody EventGraphDTO graph,
                                                                      @RequestParam(value = "serviceIds", required = false) List<UUID> serviceIds) {
        // Errors from generatePdf are not caught here and leave the method.
        return ResponseEntity.ok(exportService.generatePdf(new EventGraphFacade(graph), serviceIds));
    }

    /**
     * Обрабатывает POST-запрос на генерацию PDF-документации для всех сервисов из графа событий.
     *
     * Этот метод принимает граф событий (EventGraphDTO), генерирует PDF-документацию для всех сервисов,
     * объединяет их в один PDF-файл и возвращает его как ресурс.
     *
     * @param eventGraphDTO  Граф событий, содержащий данные для генерации документации.
     * @return ResponseEntity, содержащий ресурс с объединённым PDF-файлом.
     */
    @Override
    public ResponseEntity<Resource> generateAllServicePdfPost(@Valid @RequestBody EventGraphDTO eventGraphDTO) {
        // The service returns one result for the whole graph; only its combined byte array is sent
        // back.
        AllServicePdf allPdf = this.allServicePdfGenerationService.generateAllServicesPDF(eventGraphDTO);
        byte[] pdfBytes = allPdf.getCombinedPdfBytes();
        // A random UUID makes each download name distinct, for example documentation_ followed by
        // 36 UUID characters and .pdf; the name is used only in the header.
        String filename = "documentation_" + UUID.randomUUID() + ".pdf";

        ByteArrayResource resource = new ByteArrayResource(pdfBytes);

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename+ "\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(resource);
    }

    /**
     * Отдаёт файл экспорта по ссылке, выданной generateMarkdown, generateDocx или generatePdf.
     */
    @Override
    public ResponseEntity<Resource> downloadTypeTaskIdGet(String type, String taskId) {
        // The type segment must equal an ExportType constant name exactly, case included, since
        // Enum.valueOf is used; an unknown name throws IllegalArgumentException, which is not
        // caught here. The taskId is passed through as given.
        Resource file = exportService.export(ExportService.ExportType.valueOf(type), taskId);
        // The download name is taken from the resource the export service returns, so this handler
        // fixes no name itself.
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + file.getFilename() + "\"")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(file);
    }

    /**
     * Renames a page and answers 200 with the rename response, putting the new relative path in
     * Content-Location. PageNotFoundException maps to 404, PageConflictException to 409,
     * InvalidRequestException to 400, any other AxenApiException to 500, and anything else to 500
     * with the rename-page server error code.
     */
    @Override
    public ResponseEntity documentationPagesRenamePost( 
            @Valid @RequestBody RenameDocumentPageRequest renameDocumentPageRequest) {

        try {
            RenameDocumentPageResponse response = localDocumentationProvider.renamePage(renameDocumentPageRequest);
            
            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_LOCATION, response.getRelativePath());
            
            return ResponseEntity.ok()
                    .headers(headers)
                    .body(response);
            
        } catch (PageNotFoundException e) {
            // Each error body is built the same way: status ERROR, the code from the exception's
            // AppCodeMessageKey and a message resolved from the exception by messageHelper.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (PageConflictException e) {
            return ResponseEntity.status(HttpStatus.CONFLICT)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (InvalidRequestException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (AxenApiException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (Exception e) {
            // In this fallback the code and message key come from RESP_ERROR_SERVER_RENAME_PAGE,
            // with the exception message passed as the message argument; the exception is not
            // logged here.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(AppCodeMessageKey.RESP_ERROR_SERVER_RENAME_PAGE.getCode())
                            .message(messageHelper.getMessage(
                                    AppCodeMessageKey.RESP_ERROR_SERVER_RENAME_PAGE.getMessageKey(),
                                    e.getMessage()
                            ))
                            .build());
        }
    }

    /**
     * Moves a page and answers like rename, with the new relative path in Content-Location. Only
     * 404 and 400 are mapped; any other exception ends in the generic 500 with the move-page code.
     */
    @Override
    public ResponseEntity documentationPagesMovePost( @Valid @RequestBody MoveDocumentPageRequest request) {

        try {
            MoveDocumentPageResponse response = localDocumentationProvider.movePage(request);
            
            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_LOCATION, response.getRelativePath());
            
            return ResponseEntity.ok()
                    .headers(headers)
                    .body(response);
            
        } catch (PageNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (InvalidRequestException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (Exception e) {
            // This fallback logs with the stack trace, unlike the rename and create fallbacks.
            log.error("Ошибка при перемещении страницы", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(AppCodeMessageKey.RESP_ERROR_SERVER_MOVE_PAGE.getCode())
                            .message(messageHelper.getMessage(
                                    AppCodeMessageKey.RESP_ERROR_SERVER_MOVE_PAGE.getMessageKey(),
                                    e.getMessage()
                            ))
                            .build());
        }
    }

    /**
     * Deletes a page and answers 200 with the delete response; its error mapping matches the move
     * handler but uses the delete-page server code.
     */
    @Override
    public ResponseEntity documentationPagesDelete( @Valid @RequestBody DeleteDocumentPageRequest request) {

        try {
            DeleteDocumentPageResponse response = localDocumentationProvider.deletePage(request);
            
            // заголовок сообщает, остались ли у родительской страницы дочерние страницы
            HttpHeaders headers = new HttpHeaders();
            // String.valueOf turns the body's parentHasChildren value into header text; for
            // example, true becomes "true".
            headers.add("X-Parent-Has-Children", String.valueOf(response.getParentHasChildren()));
            
            return ResponseEntity.ok()
                    .headers(headers)
                    .body(response);
            
        } catch (PageNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (InvalidRequestException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (Exception e) {
            log.error("Ошибка при удалении страницы", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(AppCodeMessageKey.RESP_ERROR_SERVER_DELETE_PAGE.getCode())
                            .message(messageHelper.getMessage(
                                    AppCodeMessageKey.RESP_ERROR_SERVER_DELETE_PAGE.getMessageKey(),
                                    e.getMessage()
                            ))
                            .build());
        }
    }

    /**
     * Links a page into the event graph carried by the request and answers 200 with the updated
     * graph. A missing page gives 404, invalid or bad requests give 400, and any other
     * AxenApiException or other exception gives 500, the last with the unexpected-error code.
     */
    @Override
    public ResponseEntity documentationPagesLinkPost(@Valid @RequestBody AddPageLinkRequest addPageLinkRequest) {
        try {
            // Checked before the provider is called, so a request without a graph gets 400 with
            // the graph-null code and nothing is linked or stored.
            if (addPageLinkRequest.getEventGraph() == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(BaseResponse.builder()
                                .status("ERROR")
                                .code(AppCodeMessageKey.RESP_ERROR_VALID_EVENT_GRAPH_NULL.getCode())
                                .message(messageHelper.getMessage(AppCodeMessageKey.RESP_ERROR_VALID_EVENT_GRAPH_NULL.getMessageKey()))
                                .build());
            }
            
            EventGraphDTO updatedGraph = localDocumentationProvider.linkPageToGraph(addPageLinkRequest);
            // The graph is stored only after linking succeeds; if linking throws, the stored graph
            // is left as it was. A failure in save itself falls to the catches below.
            eventGraphStorage.save(updatedGraph);
            // The response body is the updated graph itself, not a BaseResponse.
            return ResponseEntity.ok(updatedGraph);
            
        } catch (PageNotFoundException e) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (InvalidRequestException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (BadRequestException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (AxenApiException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (Exception e) {
            // This fallback passes the exception message as the argument of the unexpected-error
            // message key.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                            .message(messageHelper.getMessage(
                                    AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey(),
                                    e.getMessage()))
                            .build());
        }
    }

    /**
     * Runs link validation with no input taken from the request; the body parameter is ignored.
     * BadRequestException maps to 400, any other AxenApiException to 500, and anything else to 500
     * with the unexpected-error code.
     */
    @Override
    public ResponseEntity documentationPagesLinksValidatePost(Object body) {
        try {
            ValidateLinksResponse resp = localDocumentationProvider.validateLinks();
            return ResponseEntity.ok(resp);
        } catch (BadRequestException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (AxenApiException e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build());
        } catch (Exception e) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(BaseResponse.builder()
                            .status("ERROR")
                            .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                            .message(messageHelper.getMessage(
                                    AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey(),
                                    e.getMessage()))
                            .build());
        }
    }

    /**
     * Saves the uploaded file under the target directory, stages the stored path in git and
     * answers 201 with that path. Errors from saving, and git errors other than
     * GitExceptionNoChanges, are not caught here and leave the method.
     */
    @Override
    public ResponseEntity<AddFileDocumentPageResponse> documentationPagesFilePost(String targetFileDirectory, MultipartFile file) {
        // Сохраняем файл документа
        log.info(messageHelper.getMessage("axenapi.info.add.doc.file.start", targetFileDirectory));
        // The relative path returned here is the one staged in git and returned to the client, so
        // both always refer to the same file.
        String relativeFilePath = fileDocumentService.addFileToDocumentPage(file, targetFileDirectory);

        // Вызываем метод для добавления файла в индекс git
        try {
            gitCommandService.addFile(relativeFilePath);
            log.info(messageHelper.getMessage("axenapi.info.add.doc.file.success", relativeFilePath));
        } catch (GitExceptionNoChanges e) {
            // A no-changes result from git is treated as success and logged with the same success
            // message.
            log.info(messageHelper.getMessage("axenapi.info.add.doc.file.success", relativeFilePath));
        }

        // Формируем ответ с сохраненным путем к файлу
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(AddFileDocumentPageResponse.builder()
                        .relativeFilePath(relativeFilePath)
                        .build());
    }

    /**
     * Deletes a document file by its relative path, stages that path in git and answers 200 with
     * no body. As with upload, only GitExceptionNoChanges is absorbed; other errors leave the
     * method.
     */
    @Override
    public ResponseEntity documentationPagesFileDelete(@Valid @RequestBody DeleteFileDocumentPageRequest request) {
        // Получаем путь к удаляемому файлу из запроса
        String relativeFilePath = request.getRelativeFilePath();
        // Удаляем файл документа
        log.info(messageHelper.getMessage("axenapi.info.delete.doc.file.start", relativeFilePath));
        fileDocumentService.deleteFileFromDocumentPage(relativeFilePath);

        // Вызываем метод для добавления удаления файла в индекс git
        try {
            // Staging runs after the delete call returns, so a failed delete never reaches git.
            gitCommandService.addFile(relativeFilePath);
            log.info(messageHelper.getMessage("axenapi.info.delete.doc.file.success", relativeFilePath));
        } catch (GitExceptionNoChanges e) {
            // As with upload, a no-changes result from git counts as a successful delete.
            log.info(messageHelper.getMessage("axenapi.info.delete.doc.file.success", relativeFilePath));
        }
        return ResponseEntity.ok().build();
    }
}
