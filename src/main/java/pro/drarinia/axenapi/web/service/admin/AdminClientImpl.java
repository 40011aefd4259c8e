/*
 * Performs the admin backend HTTP calls declared by AdminClient through the RestTemplate bean
 * qualified as adminRestTemplate. Each method builds a URL from the configured admin base URL,
 * wraps createHeaders(token) in an HttpEntity, calls exchange and unwraps the body. List methods
 * turn a missing body, or a missing data field in wrapped responses, into an empty list, while the
 * file methods return the body unchanged, possibly null. A 403 becomes
 * DocumentationAccessDeniedException in every method except the branch and repository listings, a
 * file 404 becomes NotFoundException, and a 503 on the RAG endpoints becomes
 * RagServiceUnavailableException; other failures are not caught here.
 */
package pro.drarinia.axenapi.web.service.admin;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

import pro.drarinia.axenapi.web.annotation.CloudProfile;
import pro.drarinia.axenapi.web.config.AppProperties;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.DocumentationAccessDeniedException;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.RagServiceUnavailableException;
import pro.drarinia.axenapi.web.mapper.AdminApiMapper;
import pro.drarinia.axenapi.web.model.AdminBranchInfo;
import pro.drarinia.axenapi.web.model.AdminGitRepositoryInfo;
import pro.drarinia.axenapi.web.model.AdminProjectInfo;
import pro.drarinia.axenapi.web.model.AdminProjectListResponse;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryProjectItem;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryProjectsResponse;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryRepositoriesResponse;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryRepositoryItem;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryStringItem;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryStringsResponse;
import pro.drarinia.axenapi.web.model.rag.RagSearchHit;
import pro.drarinia.axenapi.web.model.rag.RagSearchRequest;
import pro.drarinia.axenapi.web.model.rag.RagSearchResponse;
import pro.drarinia.axenapi.web.service.MessageHelper;

/**
 * Low-level HTTP client for backend HTTP calls.
 */
@Slf4j
@Component
@CloudProfile
public class AdminClientImpl implements AdminClient {

    private final AppProperties appProperties;
    private final AdminApiMapper mapper;
    /**
     * The catch blocks below rely on this template reporting Forbidden, NotFound and
     * ServiceUnavailable statuses as the matching HttpClientErrorException and
     * HttpServerErrorException subclasses.
     */
    private final RestTemplate adminRestTemplate;


    public AdminClientImpl(AppProperties appProperties, AdminApiMapper mapper,
                           @Qualifier("adminRestTemplate") RestTemplate adminRestTemplate) {
        this.appProperties = appProperties;
        this.mapper = mapper;
        this.adminRestTemplate = adminRestTemplate;
    }

    /**
     * Builds fresh headers per request holding only Authorization: Bearer <token>; no content type
     * is set, so for the POST it comes from the template's message converters.
     */
    private HttpHeaders createHeaders(String token) {
        HttpHeaders headers = new HttpHeaders();
        // Use Bearer token for client calls.
        headers.setBearerAuth(token);
        return headers;
    }

    /**
     * The template is pre-encoded and the variables are then expanded with strict encoding, so
     * reserved characters in the values are escaped: branch "feature/x" becomes the single path
     * segment "feature%2Fx", and filePath "docs/a.md" becomes "docs%2Fa.md" in the query.
     */
    @Override
    public String getFileContent(String token, UUID repositoryId,
                                 String filePath, String branch) {
        if (filePath != null) {
            // The regex anchors at the start only: "/docs/a.md" and "///docs/a.md" both give
            // "docs/a.md", and inner slashes stay. A null path skips the strip and is passed on as
            // is.
            filePath = filePath.replaceAll("^/+", "");
        }

        // Placeholders are filled by position: repositoryId first, then branch, then filePath.
        // Swapping the arguments builds a wrong path without any error.
        UriComponents uri = UriComponentsBuilder
                .fromUriString(appProperties.admin().baseUrl())
                .path("/api/v1/repositories/{repositoryId}/{branch}/files")
                .queryParam("filePath", "{filePath}")
                .encode()
                .buildAndExpand(repositoryId, branch, filePath);

        HttpEntity<Void> entity = new HttpEntity<>(createHeaders(token));

        try {
            ResponseEntity<String> response = adminRestTemplate.exchange(
                    uri.toUri(),
                    HttpMethod.GET,
                    entity,
                    String.class);

            // The body may be null for an empty response; it is returned as is, and
            // AdminServiceImpl maps null to "".
            return response.getBody();
        } catch (HttpClientErrorException.Forbidden e) {
            throw new DocumentationAccessDeniedException();
        } catch (HttpClientErrorException.NotFound e) {
            // Uses the already stripped path, so the error names "docs/a.md" even when the caller
            // passed "/docs/a.md".
            throw missingFile(filePath);
        }
    }

    /**
     * Same request rules as getFileContent, but against the files/raw endpoint and reading the
     * body as byte[], so no charset decoding is applied; AdminServiceImpl turns a null body into
     * an empty array.
     */
    @Override
    public byte[] getFileContentBytes(String token, UUID repositoryId,
                                      String filePath, String branch) {
        if (filePath != null) {
            filePath = filePath.replaceAll("^/+", "");
        }

        UriComponents uri = UriComponentsBuilder
                .fromUriString(appProperties.admin().baseUrl())
                .path("/api/v1/repositories/{repositoryId}/{branch}/files/raw")
                .queryParam("filePath", "{filePath}")
                .encode()
                .buildAndExpand(repositoryId, branch, filePath);

        HttpEntity<Void> entity = new HttpEntity<>(createHeaders(token));

        try {
            ResponseEntity<byte[]> response = adminRestTemplate.exchange(
                    uri.toUri(),
                    HttpMethod.GET,
                    entity,
                    byte[].class);

            return response.getBody();
        } catch (HttpClientErrorException.Forbidden e) {
            throw new DocumentationAccessDeniedException();
        } catch (HttpClientErrorException.NotFound e) {
            throw missingFile(filePath);
        }
    }

    /**
     * The message argument goes under key "0". Map.of rejects null values, so a null path becomes
     * an empty string. The message is the text an MCP tool's error result shows (it must not be
     * null).
     */
    private static NotFoundException missingFile(String filePath) {
        String name = filePath == null ? "" : filePath;
        NotFoundException e = new NotFoundException(AppCodeMessageKey.ERROR_FILE_NOT_FOUND, Map.of("0", name));
        // Both forms come from the same key and name: the constructor keeps the key with its
        // argument map, and setMessage stores the text resolved by MessageHelper's static lookup.
        e.setMessage(MessageHelper.getStaticMessage(AppCodeMessageKey.ERROR_FILE_NOT_FOUND.getMessageKey(), name));
        return e;
    }

    /**
     * No catch block here, so a 403 or 404 from the branches endpoint reaches the caller as the
     * exception RestTemplate throws, not as DocumentationAccessDeniedException. A UUID's text form
     * holds only hex digits and hyphens, so expanding it needs no escaping.
     */
    @Override
    public List<AdminBranchInfo> getRepositoryBranches(String token, UUID repositoryId) {
        UriComponents uri = UriComponentsBuilder
                .fromUriString(appProperties.admin().baseUrl())
                .path("/api/v1/repositories/{repositoryId}/branches")
                .buildAndExpand(repositoryId);

        HttpEntity<Void> entity = new HttpEntity<>(createHeaders(token));

        // The anonymous ParameterizedTypeReference keeps the full List<AdminBranchInfo> type at
        // runtime, with the element type inferred from the variable, so JSON array elements are
        // read as AdminBranchInfo objects rather than maps.
        ResponseEntity<List<AdminBranchInfo>> response = adminRestTemplate.exchange(
                uri.toUriString(),
                HttpMethod.GET,
                entity,
                new ParameterizedTypeReference<>() {
                });

        // A null body becomes an empty list, so AdminServiceImpl can call size() on the result
        // without a null check.
        if (response.getBody() == null) {
            return Collections.emptyList();
        }

        return response.getBody();
    }

    /**
     * Like getRepositoryBranches, this expects a bare JSON array and catches nothing, so a 403
     * surfaces as the raw client exception.
     */
    @Override
    public List<AdminGitRepositoryInfo> getRepositories(String token) {
        HttpEntity<Void> entity = new HttpEntity<>(createHeaders(token));

        ResponseEntity<List<AdminGitRepositoryInfo>> response = adminRestTemplate.exchange(
                appProperties.admin().baseUrl() + "/api/v1/repositories",
                HttpMethod.GET,
                entity,
                new ParameterizedTypeReference<>() {
                });

        if (response.getBody() == null) {
            return Collections.emptyList();
        }

        return response.getBody();
    }

    /**
     * Unlike the repository listings, projects come wrapped in an AdminProjectListResponse whose
     * data field holds the list.
     */
    @Override
    public List<AdminProjectInfo> getProjects(String token) {
        HttpEntity<Void> entity = new HttpEntity<>(createHeaders(token));
        try {
            ResponseEntity<AdminProjectListResponse> response = adminRestTemplate.exchange(
                    appProperties.admin().baseUrl() + "/api/v1/projects",
                    HttpMethod.GET,
                    entity,
                    AdminProjectListResponse.class);
            // Both levels are checked: a missing body and a body with null data each give an empty
            // list.
            if (response.getBody() == null || response.getBody().getData() == null) {
                return Collections.emptyList();
            }
            return response.getBody().getData();
        } catch (HttpClientErrorException.Forbidden e) {
            throw new DocumentationAccessDeniedException();
        }
    }

    /**
     * POSTs the request object as the request body and unwraps RagSearchResponse.data. A 503
     * becomes RagServiceUnavailableException; any other 5xx, such as 500, is not caught here and
     * propagates.
     */
    @Override
    public List<RagSearchHit> ragSearch(String token, RagSearchRequest request) {
        String url = appProperties.admin().baseUrl() + "/api/v1/rag/search";
        HttpEntity<RagSearchRequest> entity = new HttpEntity<>(request, createHeaders(token));
        try {
            ResponseEntity<RagSearchResponse> response = adminRestTemplate.exchange(
                    url, HttpMethod.POST, entity, RagSearchResponse.class);
            if (response.getBody() == null || response.getBody().getData() == null) {
                return Collections.emptyList();
            }
            return response.getBody().getData();
        } catch (HttpClientErrorException.Forbidden e) {
            throw new DocumentationAccessDeniedException();
        } catch (HttpServerErrorException.ServiceUnavailable e) {
            throw new RagServiceUnavailableException();
        }
    }

    /**
     * Same unwrap pattern and the same 403 and 503 mapping as ragSearch, but as a GET with no
     * body.
     */
    @Override
    public List<RagGlossaryProjectItem> ragGlossaryProjects(String token) {
        String url = appProperties.admin().baseUrl() + "/api/v1/rag/glossary/projects";
        HttpEntity<Void> entity = new HttpEntity<>(createHeaders(token));
        try {
            ResponseEntity<RagGlossaryProjectsResponse> response = adminRestTemplate.exchange(
                    url, HttpMethod.GET, entity, RagGlossaryProjectsResponse.class);
            if (response.getBody() == null || response.getBody().getData() == null) {
                return Collections.emptyList();
            }
            return response.getBody().getData();
        } catch (HttpClientErrorException.Forbidden e) {
            throw new DocumentationAccessDeniedException();
        } catch (HttpServerErrorException.ServiceUnavailable e) {
            throw new RagServiceUnavailableException();
        }
    }

    @Override
    public List<RagGlossaryRepositoryItem> ragGlossaryRepositories(String token) {
        String url = appProperties.admin().baseUrl() + "/api/v1/rag/glossary/repositories";
        HttpEntity<Void> entity = new HttpEntity<>(createHeaders(token));
        try {
            ResponseEntity<RagGlossaryRepositoriesResponse> response = adminRestTemplate.exchange(
                    url, HttpMethod.GET, entity, RagGlossaryRepositoriesResponse.class);
            if (response.getBody() == null || response.getBody().getData() == null) {
                return Collections.emptyList();
            }
            return response.getBody().getData();
        } catch (HttpClientErrorException.Forbidden e) {
            throw new DocumentationAccessDeniedException();
        } catch (HttpServerErrorException.ServiceUnavailable e) {
            throw new RagServiceUnavailableException();
        }
    }

    /**
     * repositoryId is optional: null sends the bare branches URL, and a value adds it as a query
     * parameter, e.g. ".../rag/glossary/branches?repositoryId=<uuid>". toUriString builds and
     * encodes the URL before the shared exchange helper runs.
     */
    @Override
    public List<RagGlossaryStringItem> ragGlossaryBranches(String token, UUID repositoryId) {
        UriComponentsBuilder builder = UriComponentsBuilder
                .fromUriString(appProperties.admin().baseUrl() + "/api/v1/rag/glossary/branches");
        if (repositoryId != null) {
            builder.queryParam("repositoryId", repositoryId);
        }
        return exchangeRagGlossaryStrings(builder.toUriString(), token);
    }

    /**
     * Does the GET for glossary endpoints that return strings: it sends the bearer header, unwraps
     * RagGlossaryStringsResponse.data with null mapped to an empty list, and applies the same 403
     * and 503 mapping as the other RAG calls.
     */
    private List<RagGlossaryStringItem> exchangeRagGlossaryStrings(String url, String token) {
        HttpEntity<Void> entity = new HttpEntity<>(createHeaders(token));
        try {
            ResponseEntity<RagGlossaryStringsResponse> response = adminRestTemplate.exchange(
                    url, HttpMethod.GET, entity, RagGlossaryStringsResponse.class);
            if (response.getBody() == null || response.getBody().getData() == null) {
                return Collections.emptyList();
            }
            return response.getBody().getData();
        } catch (HttpClientErrorException.Forbidden e) {
            throw new DocumentationAccessDeniedException();
        } catch (HttpServerErrorException.ServiceUnavailable e) {
            throw new RagServiceUnavailableException();
        }
    }
}
