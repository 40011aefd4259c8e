/*
 * Serves read-only documentation over HTTP by passing every lookup to DocumentationProvider and
 * turning its results or exceptions into responses. The page-by-UUID, tree-by-path and tree-level
 * calls return the provider's object with 200. Their caught exceptions become 404, 400 or 500
 * responses with an "ERROR" status body, whose text comes from MessageHelper. Search checks and
 * clamps its paging parameters itself, then works out page metadata from the total count the
 * provider reports. File download returns raw bytes with the content type the provider names, and
 * maps exception types to bare 400, 404, 503 or 500 responses.
 */
package pro.drarinia.axenapi.web.api;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.entity.SearchResultWithTotal;
import pro.drarinia.axenapi.web.exception.AxenApiException;
import pro.drarinia.axenapi.web.exception.InvalidRequestException;
import pro.drarinia.axenapi.web.exception.PageNotFoundException;
import pro.drarinia.axenapi.web.model.BaseResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageByUuidResponse;
import pro.drarinia.axenapi.web.model.DocumentationPageUuid404Response;
import pro.drarinia.axenapi.web.model.DocumentationSearchResult;
import pro.drarinia.axenapi.web.model.DocumentationTreeByPathPostRequest;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevel;
import pro.drarinia.axenapi.web.model.DocumentationTreeLevelPostRequest;
import pro.drarinia.axenapi.web.model.DocumentationTreeResponse;
import pro.drarinia.axenapi.web.model.PageDocumentationSearchResult;
import pro.drarinia.axenapi.web.service.DocumentationProvider;
import pro.drarinia.axenapi.web.service.MessageHelper;

@Slf4j
@RequiredArgsConstructor
@Controller
public class AxenAPIDocumentationReadOnlyController implements DocumentationReadOnlyApi {

    /**
     * Turns message keys and exceptions into response text; it is used only while building error
     * bodies.
     */
    private final MessageHelper messageHelper;

    /**
     * Source of all documentation data; each endpoint makes one call to it per request, except the
     * file endpoint, which makes two.
     */
    private final DocumentationProvider documentationProvider;

    @Override
    public ResponseEntity documentationPageUuidGet(UUID uuid) {

        // A PageNotFoundException becomes 404 with a DocumentationPageUuid404Response that echoes
        // the requested uuid; any other exception becomes a 500.
        try {
            DocumentationPageByUuidResponse resp = documentationProvider.getPageByUuid(uuid);
            return ResponseEntity.ok(resp);
        } catch (PageNotFoundException e) {
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(new DocumentationPageUuid404Response()
                            .status("ERROR")
                            .message(messageHelper.getMessage(e))
                            .uuid(uuid)
                    );
        } catch (Exception e) {
            // The three-argument constructor takes code, message and status in that order; the
            // exception's own message is passed along with the unexpected-error key and may be
            // null.
            BaseResponse error = new BaseResponse(
                    AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode(),
                    messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey(), e.getMessage()),
                    "ERROR"
            );
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        }
    }

    @Override
    public ResponseEntity documentationTreeByPathPost(@Valid @RequestBody DocumentationTreeByPathPostRequest body) {
        // Catch clauses are tried top to bottom, so PageNotFoundException maps to 404 and
        // InvalidRequestException to 400 before the AxenApiException clause or the catch-all (both
        // 500) can take them. Each typed error body carries the exception's own code.
        try {
            // A missing body gets 400 with the invalid-path code, and the field name "pagePath" is
            // passed as the message argument.
            if(body == null) {
                return ResponseEntity
                        .status(HttpStatus.BAD_REQUEST)
                        .body(BaseResponse
                                .builder()
                                .status("ERROR")
                                .code(AppCodeMessageKey.RESP_INVALID_PATH.getCode())
                                .message(messageHelper.getMessage(AppCodeMessageKey.RESP_INVALID_PATH.getMessageKey(), "pagePath"))
                                .build()
                        );
            }
            DocumentationTreeResponse resp = documentationProvider.getTreeByPath(body.getPagePath());
            return ResponseEntity.ok(resp);
        } catch (PageNotFoundException e) {
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(BaseResponse
                            .builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build()
                    );
        } catch (InvalidRequestException e) {
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(BaseResponse
                            .builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build()
                    );
        } catch (AxenApiException e) {
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(BaseResponse
                            .builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build()
                    );
        } catch (Exception e) {
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(BaseResponse
                            .builder()
                            .status("ERROR")
                            .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                            .message(messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey(), e.getMessage()))
                            .build()
                    );
        }
    }

    @Override
    public ResponseEntity documentationTreeLevelPost(@Valid @RequestBody DocumentationTreeLevelPostRequest body) {
        // Uses the same error mapping as the tree-by-path endpoint, but a null body or a null
        // levelPath is not an error.
        try {
            String levelPath = (body != null) ? body.getLevelPath() : null;
            // Both null cases fall back to the empty string before the provider call, so getLevel
            // never receives null from here.
            if(levelPath == null) levelPath = "";
            DocumentationTreeLevel resp = documentationProvider.getLevel(levelPath);
            return ResponseEntity.ok(resp);
        } catch (PageNotFoundException e) {
            return ResponseEntity
                    .status(HttpStatus.NOT_FOUND)
                    .body(BaseResponse
                            .builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build()
                    );
        } catch (InvalidRequestException e) {
            return ResponseEntity
                    .status(HttpStatus.BAD_REQUEST)
                    .body(BaseResponse
                            .builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build()
                    );
        } catch (AxenApiException e) {
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(BaseResponse
                            .builder()
                            .status("ERROR")
                            .code(e.getAppCodeMessageKey().getCode())
                            .message(messageHelper.getMessage(e))
                            .build()
                    );
        } catch (Exception e) {
            return ResponseEntity
                    .status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(BaseResponse
                            .builder()
                            .status("ERROR")
                            .code(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getCode())
                            .message(messageHelper.getMessage(AppCodeMessageKey.RESP_UNEXPECTED_ERROR.getMessageKey(), e.getMessage()))
                            .build()
                    );
        }
    }
    
    @Override
    public ResponseEntity<PageDocumentationSearchResult> searchDocumentationPages(
            @RequestParam String query,
            @RequestParam(defaultValue = "0") Integer page,
            @RequestParam(defaultValue = "10") Integer size
    ) {
        
        // Blank or whitespace-only queries are rejected with 400 and an empty page. These early
        // responses echo the caller's page and size exactly as given, because clamping happens
        // only further down.
        if (query == null || query.trim().isEmpty()) {
            return ResponseEntity.badRequest()
                    .body(PageDocumentationSearchResult.builder()
                            .content(List.of())
                            .totalElements(0L)
                            .totalPages(0)
                            .size(size)
                            .number(page)
                            .first(true)
                            .last(true)
                            .numberOfElements(0)
                            .build());
        }
        
        // The 100-character limit is checked on the untrimmed query, so leading and trailing
        // spaces count toward it.
        if (query.length() > 100) {
            return ResponseEntity.badRequest()
                    .body(PageDocumentationSearchResult.builder()
                            .content(List.of())
                            .totalElements(0L)
                            .totalPages(0)
                            .size(size)
                            .number(page)
                            .first(true)
                            .last(true)
                            .numberOfElements(0)
                            .build());
        }
        
        // Negative pages become 0, and size is held to the range 1 to 100, defaulting to 10 when
        // null. For example, page -2 gives 0, size 0 gives 1 and size 500 gives 100.
        int actualPage = Math.max(0, (page != null) ? page : 0);
        int actualSize = Math.min(Math.max((size != null) ? size : 10, 1), 100);
        
        try {
            // The provider receives the trimmed query together with the clamped page and size.
            SearchResultWithTotal result = documentationProvider.searchPagesWithTotal(query.trim(), actualPage, actualSize);
            
            List<DocumentationSearchResult> content = result.getContent();
            long totalElements = result.getTotalElements();
            // totalPages is the ceiling of totalElements over the clamped size: 25 hits with size
            // 10 give 3 pages, and zero hits give 0 pages.
            int totalPages = totalElements == 0 ? 0 : (int) Math.ceil((double) totalElements / actualSize);
            // Counts the hits actually returned, which can be fewer than size on the final page.
            int numberOfElements = content.size();
            boolean first = actualPage == 0;
            // A page is last when it is the final one or lies past the end. With 3 pages, both
            // page 2 and page 7 report last=true; with 0 pages, last is true for any page.
            boolean last = actualPage >= totalPages - 1 || totalPages == 0;
            
            PageDocumentationSearchResult response = PageDocumentationSearchResult.builder()
                    .content(content)
                    .totalElements(totalElements)
                    .totalPages(totalPages)
                    .size(actualSize)
                    .number(actualPage)
                    .first(first)
                    .last(last)
                    .numberOfElements(numberOfElements)
                    .build();
            
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            // The exception is logged with its stack trace, and the client gets 500 with an empty
            // page that carries the clamped page and size.
            log.error("Unexpected error during documentation search", e);

            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(PageDocumentationSearchResult.builder()
                            .content(List.of())
                            .totalElements(0L)
                            .totalPages(0)
                            .size(actualSize)
                            .number(actualPage)
                            .first(true)
                            .last(true)
                            .numberOfElements(0)
                            .build());
        }
    }

    @Override
    public ResponseEntity<Resource> documentationPagesFileGet(String filePath) {
        // Blank paths get an empty 400. Otherwise the provider supplies the bytes and then the
        // content type, and the bytes are wrapped in a ByteArrayResource so the Content-Length
        // header can be set exactly.
        try {
            if (filePath == null || filePath.trim().isEmpty()) {
                return ResponseEntity.badRequest().build();
            }

            byte[] fileContent = documentationProvider.getFileContent(filePath);

            String contentType = documentationProvider.getContentType(filePath);

            ByteArrayResource resource = new ByteArrayResource(fileContent);

            // parseMediaType throws InvalidMediaTypeException, a subclass of
            // IllegalArgumentException, for a malformed type string, so a bad type from the
            // provider is answered by the first catch as 404.
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(contentType))
                    .contentLength(resource.contentLength())
                    .body(resource);

        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the provider is treated as a missing file or
            // invalid path and answered with an empty 404.
            log.warn("File not found or invalid path: {}", e.getMessage());
            return ResponseEntity.notFound().build();
            
        } catch (IllegalStateException e) {
            // An IllegalStateException is treated as a provider configuration problem and answered
            // with 503 instead of 500.
            log.error("Documentation provider not properly configured: {}", e.getMessage());
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
            
        } catch (Exception e) {
            log.error("Unexpected error when getting file: {}", e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
}
