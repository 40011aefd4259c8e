/*
 * Fronts event graph operations for callers and holds no state beyond the services it delegates
 * to. Adding services from uploaded files and updating a specification pass straight to the graph
 * service. Path calculation first checks the request shape, then validates the graph by generating
 * a JSON specification, then searches paths and builds a coded, localized result. Saving writes
 * the graph into the local checkout and passes its relative path to the git command service.
 */
package pro.drarinia.axenapi.web.service;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import pro.drarinia.axenapi.web.entity.AppCodeMessage;
import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.model.CalculateAllPathsPost200Response;
import pro.drarinia.axenapi.web.model.CalculateAllPathsPostRequest;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.GenerateSpecPost200Response;
import pro.drarinia.axenapi.web.model.GetServiceSpecificationPost200Response;
import pro.drarinia.axenapi.web.model.GetServiceSpecificationPostRequest;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.SaveEventGraphToRepoResponse;
import pro.drarinia.axenapi.web.model.UpdateServiceSpecificationPostRequest;
import pro.drarinia.axenapi.web.service.docs.SpecService;
import pro.drarinia.axenapi.web.service.git.GitCommandService;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.validate.CalculateAllPathsValidator;

@Service
@RequiredArgsConstructor
public class EventGraphActionsService {

    private final EventGraphService eventGraphService;
    private final PathsService pathsService;
    private final SpecService specService;
    private final MessageHelper messageHelper;
    private final LocalGitRepositoryService localGitRepositoryService;
    private final GitCommandService gitCommandService;


    public EventGraphDTO addServiceToGraph(List<MultipartFile> files, EventGraphDTO eventGraph) {
        return eventGraphService.addServiceToGraph(files, eventGraph);
    }

    public CalculateAllPathsPost200Response calculateAllPaths(CalculateAllPathsPostRequest request) {
        // A request the validator rejects becomes a bad-request error before any graph work is
        // done.
        if (CalculateAllPathsValidator.isInvalid(request)) {
            throw new BadRequestException(AppCodeMessageKey.RESP_ERROR_INVALID_REQ_PARAMS);
        }
        // Specification generation serves here as graph validation: any status other than OK
        // aborts with the validation message as a plain runtime exception, and the generated text
        // itself is not used.
        GenerateSpecPost200Response validationResponse = specService.validateAndGenerateSpec(request.getEventGraph(), "json");
        if (!"OK".equals(validationResponse.getStatus())) {
            throw new RuntimeException(validationResponse.getMessage());
        }
        // Tags are extracted from the full list of found paths, so an empty path list gives the
        // tag set for no paths.
        List<List<LinkDTO>> paths = pathsService.findAllPaths(request.getEventGraph(), request.getFrom(), request.getTo());
        Set<String> uniqueTags = pathsService.extractUniqueTags(paths);
        // An empty result is still a success with a not-found code; for example, three paths from
        // A to B select the found key with arguments 3, A and B.
        AppCodeMessage codeMessage = paths.isEmpty()
                ? AppCodeMessageKey.RESP_OK_PATH_NO_FOUND_FROM_TO.withArgs(request.getFrom(), request.getTo())
                : AppCodeMessageKey.RESP_OK_PATH_FOUND_FROM_TO.withArgs(paths.size(), request.getFrom(), request.getTo());

        // The code and the localized message both come from the chosen key, and the message is
        // filled with that key's arguments.
        return CalculateAllPathsPost200Response.builder()
                .paths(paths)
                .uniqueTags(uniqueTags)
                .code(codeMessage.getEnumItem().getCode())
                .message(messageHelper.getMessage(codeMessage.getEnumItem().getMessageKey(), codeMessage.getArgs()))
                .build();
    }

    public GetServiceSpecificationPost200Response getServiceSpecification(GetServiceSpecificationPostRequest request) {
        // The requested node id is echoed back beside the specification text.
        String specByServiceId = specService.getSpecByServiceId(request.getEventGraph(), request.getServiceNodeId());
        return GetServiceSpecificationPost200Response.builder()
                .serviceNodeId(request.getServiceNodeId())
                .specification(specByServiceId).build();
    }

    public EventGraphDTO updateServiceSpecification(UpdateServiceSpecificationPostRequest request) {
        return eventGraphService.updateServiceSpecification(request);
    }

    public SaveEventGraphToRepoResponse saveEventGraphToRepository(EventGraphDTO eventGraphDTO) {
        // Saving requires an existing local checkout; without one the call fails before the graph
        // is written.
        if (!localGitRepositoryService.isRepositoryExists()) {
            throw new BadRequestException(AppCodeMessageKey.REPOSITORY_NOT_CLONED);
        }
        String relativeFilePath = eventGraphService.saveEventGraphToRepository(eventGraphDTO);
        // The same relative path is handed to addFile and returned to the caller.
        gitCommandService.addFile(relativeFilePath);
        return SaveEventGraphToRepoResponse.builder()
                .relativeFilePath(relativeFilePath)
                .build();
    }
}
