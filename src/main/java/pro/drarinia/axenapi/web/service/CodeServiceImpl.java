/*
 * Builds a zip of generated source code for chosen SERVICE nodes of an event graph. generateCode
 * looks the ids up in the graph and has OpenApiGeneratorFacade produce one spec per service name.
 * It writes each spec as JSON into a temporary directory and runs openapi-generator into a folder
 * per service. The directory is then zipped, and the archive is stored through save and returned.
 * The directory is deleted whether or not the run succeeds.
 */
package pro.drarinia.axenapi.web.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.OpenAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.openapitools.codegen.DefaultGenerator;
import org.openapitools.codegen.config.CodegenConfigurator;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;

import pro.drarinia.axenapi.web.entity.ServiceCode;
import pro.drarinia.axenapi.web.exception.eventGraph.NotServiceNodeException;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.EventGraphDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.repository.ServiceCodeRepository;
import pro.drarinia.axenapi.web.util.openapi.generator.OpenApiGeneratorFacade;

/**
 * Generates the code of each selected service with openapi-generator from the OpenAPI
 * specification that {@link OpenApiGeneratorFacade} writes for it, one folder per service in a
 * zip archive.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CodeServiceImpl implements CodeService {

    /**
     * The generator used for a service that the lang map names no generator for.
     */
    private static final String DEFAULT_GENERATOR = "spring";

    private final OpenApiGeneratorFacade openApiGeneratorFacade;
    private final ServiceCodeRepository serviceCodeRepository;

    /**
     * The lang map names the generator (for example spring, python, typescript-axios) of a
     * service by its name or id. No selected service gives an empty archive; a selected node that
     * is not a service gives a {@link NotServiceNodeException}.
     */
    @Override
    public byte[] generateCode(EventGraphDTO eventGraph, List<UUID> serviceNodeIds, Map<String, String> lang) {
        // Null or empty ids return a zero-length array before anything is generated or stored.
        if (serviceNodeIds == null || serviceNodeIds.isEmpty()) {
            return new byte[0];
        }
        EventGraphFacade graph = new EventGraphFacade(eventGraph);
        // Duplicate ids are dropped, so each service is generated once. An id that matches no
        // node, or matches a node of another type, throws before any file is written.
        List<NodeDTO> services = serviceNodeIds.stream().distinct().map(id -> graph.getNodes().stream()
                .filter(n -> id.equals(n.getId()) && NodeDTO.TypeEnum.SERVICE.equals(n.getType()))
                .findFirst()
                .orElseThrow(() -> new NotServiceNodeException(id))).toList();
        Map<String, OpenAPI> specs;
        try {
            specs = openApiGeneratorFacade.getOpenAPISpecifications(graph);
        } catch (JsonProcessingException e) {
            // A failure to build the specs reaches the caller as IllegalArgumentException carrying
            // the JSON error's message.
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
        Path work = null;
        try {
            work = Files.createTempDirectory("axenapi-code");
            for (NodeDTO service : services) {
                // An entry under the service's name wins over one under its id. For example, if
                // lang maps orders to python and the service id to go, a service named orders gets
                // python. A null lang or no entry leaves the default.
                String generator = lang == null ? null
                        : lang.getOrDefault(service.getName(), lang.get(service.getId().toString()));
                // Every character other than a letter, digit, dot, underscore or hyphen becomes an
                // underscore, so Order Service/v2 yields the folder Order_Service_v2.
                Path dir = work.resolve(service.getName().replaceAll("[^\\p{L}\\p{N}._-]", "_"));
                // Specs go into a .specs folder, named by node id. That folder is deleted before
                // zipping, so the archive holds only generated output.
                Path spec = Files.createDirectories(work.resolve(".specs")).resolve(service.getId() + ".json");
                Files.writeString(spec, Json.pretty(specs.get(service.getName())));
                log.info("Генерация кода сервиса {} ({})", service.getName(), generator == null ? DEFAULT_GENERATOR : generator);
                // A null or blank generator name falls back to spring. A new DefaultGenerator per
                // service reads the spec file and writes into that service's folder.
                new DefaultGenerator().opts(new CodegenConfigurator()
                        .setGeneratorName(generator == null || generator.isBlank() ? DEFAULT_GENERATOR : generator)
                        .setInputSpec(spec.toString())
                        .setOutputDir(dir.toString())
                        .toClientOptInput()).generate();
            }
            FileSystemUtils.deleteRecursively(work.resolve(".specs"));
            byte[] zip = zip(work);
            save(zip);
            return zip;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Runs on success and failure alike. A failed delete is only logged and never replaces
            // the method's own result or exception.
            if (work != null) {
                try {
                    FileSystemUtils.deleteRecursively(work);
                } catch (IOException e) {
                    log.warn("Не удалось удалить {}: {}", work, e.getMessage());
                }
            }
        }
    }

    @Override
    public ServiceCode save(byte[] zipBytes) {
        ServiceCode serviceCode = new ServiceCode();
        serviceCode.setServiceCodeFile(zipBytes);
        return serviceCodeRepository.save(serviceCode);
    }

    /**
     * Removes every archive stored before now.
     */
    @Override
    public void clear() {
        // Anything created before this instant goes, including an archive that generateCode saved
        // moments ago.
        serviceCodeRepository.deleteAllCreatedBefore(Instant.now());
    }

    private static byte[] zip(Path root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip stream must close before toByteArray below, since closing writes the archive's
        // central directory. The walk stream closes with it.
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root)) {
            // Only regular files become entries, so empty folders are left out, and sorting gives
            // the same entry order on every run.
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                // Names are relative to the work directory with backslashes turned into slashes,
                // so orders\src\A.java becomes orders/src/A.java.
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
