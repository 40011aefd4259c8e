/*
 * Turns prepared documentation data into one Markdown document and writes it once per task. The
 * two public entry points differ only in how the PreparedDocData is obtained: from a graph with
 * chosen services, or from a list of sections. Both go through generateCommon, which skips the
 * work when the file already exists and otherwise calls render. render writes the table of
 * contents first and then the bodies in the same order, so every contents link must match an
 * {id=...} anchor that renderService, renderEndpoint, renderModel or renderPage writes later. All
 * text taken from the graph passes through esc or link before it is appended.
 */
package pro.drarinia.axenapi.web.service.docs.md;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samskivert.mustache.Mustache;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.config.ExportConfig;
import pro.drarinia.axenapi.web.graph.EventGraphFacade;
import pro.drarinia.axenapi.web.model.DocumentationPageInfo;
import pro.drarinia.axenapi.web.model.EventDTO;
import pro.drarinia.axenapi.web.model.HttpContentBody;
import pro.drarinia.axenapi.web.model.HttpContentBodyDefault;
import pro.drarinia.axenapi.web.model.HttpContentDTO;
import pro.drarinia.axenapi.web.model.HttpParameterDTO;
import pro.drarinia.axenapi.web.model.HttpResponseDTO;
import pro.drarinia.axenapi.web.model.LinkDTO;
import pro.drarinia.axenapi.web.model.NodeDTO;
import pro.drarinia.axenapi.web.service.DocumentationProvider;
import pro.drarinia.axenapi.web.service.docs.data.DocumentationDataService;
import pro.drarinia.axenapi.web.service.docs.data.PreparedDocData;

import static pro.drarinia.axenapi.web.service.docs.ExportConstants.*;

/**
 * Writes {@code <base-path><taskId>/documentation.md}: a title page, a table of contents, one part per service
 * (its HTTP endpoints and topics), the event models, and the documentation pages linked to them
 * (or, for a section export, the pages of those sections). The HTML stage reads this file, so the
 * text keeps to what its Markdown reader turns into well-formed XHTML; anchors are set with the
 * attribute syntax {@code {id=...}}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
class MDExportGeneratorImpl implements MDExportGenerator {

    /**
     * Shared by renderModel and schemaType for parsing and pretty-printing. An ObjectMapper may be
     * shared between threads once configured, and this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Markdown image: group 1 is the alt text, group 2 the target up to the first space or closing
     * parenthesis, and group 3 whatever follows inside the parentheses (such as a quoted title),
     * which is kept as is.
     */
    private static final Pattern IMAGE = Pattern.compile("!\\[([^\\]]*)]\\(([^)\\s]+)([^)]*)\\)");
    /**
     * One to six hashes followed by whitespace or the end of the line. Group 2 keeps the rest with
     * its leading space, so neither #tag nor a line of seven hashes counts as a heading.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,6})(\\s.*|)$");
    /**
     * Goes before every service, before the models and before the documentation part. The blank
     * line after the div ends the HTML block, so the heading that follows is read as Markdown.
     */
    private static final String PAGE_BREAK = "<div class=\"page-break\"></div>\n\n";
    /**
     * Anchor suffix of the documentation part, used both by the contents link and by the heading
     * in render.
     */
    private static final String SECTION_DOCS = "docs";

    /**
     * Supplies the PreparedDocData through the supplier that generateCommon receives.
     */
    private final DocumentationDataService documentationDataService;
    /**
     * Reads the raw bytes of each page in renderPage.
     */
    private final DocumentationProvider documentationProvider;
    /**
     * Only the base path is used. The task id is appended to it as a plain string, so the base
     * path is expected to end with a separator.
     */
    private final ExportConfig exportConfig;

    @Override
    public String generate(@NotNull String taskId, @NotNull EventGraphFacade eventGraph, @NotNull Collection<UUID> serviceIds) {
        // The graph's name becomes the title. The data supplier runs only when no file exists yet.
        return generateCommon(taskId, eventGraph.eventGraph().getName(),
                () -> documentationDataService.prepare(eventGraph, serviceIds));
    }

    @Override
    public String generateSections(@NotNull String taskId, @NotNull Collection<String> sections) {
        // Section exports pass no title of their own, so generateCommon uses its fixed fallback
        // title.
        return generateCommon(taskId, null, () -> documentationDataService.prepareBySections(sections));
    }

    /**
     * Like the later stages, an existing file for the task is returned as it is. The text goes to
     * a temporary file first, so a failed run leaves no half-written documentation.md behind.
     */
    private String generateCommon(String taskId, String title, Supplier<PreparedDocData> data) {
        Path dir = Path.of(exportConfig.getBasePath() + taskId);
        Path mdPath = dir.resolve(DOC_MD);
        if (Files.exists(mdPath)) {
            log.info(LOG_EXISTS_TEMPLATE, "Markdown", taskId);
            return mdPath.toAbsolutePath().toString();
        }
        // Rendering runs before any file operation, so an exception from the data supplier or the
        // template leaves the folder untouched. A null or blank title gets the fixed fallback.
        String text = render(data.get(), title == null || title.isBlank() ? "Документация" : title);
        try {
            Files.createDirectories(dir);
            // The text is written under a temporary name and then renamed. REPLACE_EXISTING also
            // covers a documentation.md that appeared after the existence check above.
            Path temp = dir.resolve(DOC_MD_TEMP);
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            Files.move(temp, mdPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // IO failures reach the caller unchecked, wrapped in RuntimeException.
            throw new RuntimeException(e);
        }
        return mdPath.toAbsolutePath().toString();
    }

    private String render(PreparedDocData data, String title) {
        // Services are sorted by name. String.valueOf turns a null name into the text null, so the
        // comparator never sees null.
        List<PreparedDocData.ServiceNode> services = data.services().stream()
                .sorted(Comparator.comparing(s -> String.valueOf(s.getServiceNode().getName())))
                .toList();
        // The models are all events of the graph, not only those reached from the chosen services.
        List<EventDTO> events = data.graphProjection().getGraphFacade().eventGraph().getEvents();
        // Controls both the documentation entry in the contents and the documentation part, so the
        // two always appear together.
        boolean hasPages = !data.docPagesByPath().isEmpty();

        StringBuilder md = new StringBuilder(titlePage(title));
        // Contents: one line per service with its endpoints nested below, in the same sort order
        // as the bodies further down.
        md.append("## ").append(TOC_TITLE).append("\n\n");
        for (PreparedDocData.ServiceNode service : services) {
            md.append("- ").append(link(service.getServiceNode().getName(), ANCHOR_SERVICE_PREFIX + service.getServiceNode().getId())).append('\n');
            sortedNodes(service.getEndpoints()).forEach(e ->
                    md.append("  - ").append(link(endpointTitle(e), ANCHOR_ENDPOINT_PREFIX + e.getId())).append('\n'));
        }
        if (!events.isEmpty()) {
            md.append("- ").append(link("Модели", SLUG_SECTION_PREFIX + SECTION_MODELS)).append('\n');
        }
        if (hasPages) {
            md.append("- ").append(link("Документация", SLUG_SECTION_PREFIX + SECTION_DOCS)).append('\n');
            // The tree root may carry a page of its own. That page and the root's children share
            // depth 1, matching the level-3 headings both get in the body.
            DocumentationPageInfo rootPage = data.pageTreeNode().getData();
            if (rootPage != null) {
                md.append("  - ").append(link(rootPage.getTitle(), pageAnchor(rootPage))).append('\n');
            }
            data.pageTreeNode().getChildren().forEach(child -> tocPages(md, child, 1));
        }
        md.append('\n');

        for (PreparedDocData.ServiceNode service : services) {
            md.append(PAGE_BREAK);
            renderService(md, data, service);
        }
        if (!events.isEmpty()) {
            md.append(PAGE_BREAK);
            // This anchor must equal the contents link built above from SLUG_SECTION_PREFIX and
            // SECTION_MODELS.
            md.append("## Модели {id=").append(SLUG_SECTION_PREFIX).append(SECTION_MODELS).append("}\n\n");
            // Models are sorted by name, with a null name sorting as the text null.
            events.stream().sorted(Comparator.comparing(e -> String.valueOf(e.getName())))
                    .forEach(event -> renderModel(md, data, event));
        }
        if (hasPages) {
            md.append(PAGE_BREAK);
            md.append("## Документация {id=").append(SLUG_SECTION_PREFIX).append(SECTION_DOCS).append("}\n\n");
            PreparedDocData.PageTreeNode root = data.pageTreeNode();
            if (root.getData() != null) {
                // The root page and its children are all written at level 3, grandchildren at
                // level 4 and so on. renderPages and renderPage cap the level at 6.
                renderPage(md, root.getData(), 3);
            }
            root.getChildren().forEach(child -> renderPages(md, child, 3));
        }
        return md.toString();
    }

    /**
     * The title page comes from the template {@code templates/titlePage.mustache}.
     */
    private static String titlePage(String title) {
        // The template is read from the classpath on every call. A template that cannot be read
        // becomes an UncheckedIOException.
        try (Reader template = new InputStreamReader(new ClassPathResource(TITLE_PAGE_TEMPLATE).getInputStream(), StandardCharsets.UTF_8)) {
            // Only title and date are passed. The title is escaped first, and the date uses day,
            // month and four-digit year separated by dots.
            return Mustache.compiler().compile(template).execute(Map.of(
                    "title", esc(title),
                    "date", LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the service heading with its description and page links, then an HTTP subsection with
     * each endpoint, then a topics table built from the graph links that join the service to topic
     * nodes.
     */
    private void renderService(StringBuilder md, PreparedDocData data, PreparedDocData.ServiceNode service) {
        NodeDTO node = service.getServiceNode();
        md.append("## ").append(esc(node.getName())).append(" {id=").append(ANCHOR_SERVICE_PREFIX).append(node.getId()).append("}\n\n");
        paragraph(md, node.getNodeDescription());
        pageLinks(md, data, node.getDocumentationFileLinks());

        List<NodeDTO> endpoints = sortedNodes(service.getEndpoints());
        if (!endpoints.isEmpty()) {
            // Subsection anchors combine a section constant with the service id, so they stay
            // unique across services.
            md.append("### HTTP {id=").append(SECTION_HTTP).append('_').append(node.getId()).append("}\n\n");
            endpoints.forEach(endpoint -> renderEndpoint(md, data, endpoint));
        }

        PreparedDocData.EventGraphProjection graph = data.graphProjection();
        // A link touching the service is kept only when its other end is a topic node. The other
        // end is the to side when the service is the from side, and the from side otherwise.
        List<LinkDTO> topicLinks = graph.getLinks(node.getId()).stream()
                .filter(l -> {
                    NodeDTO other = graph.getNode(node.getId().equals(l.getFromId()) ? l.getToId() : l.getFromId());
                    return other != null && NodeDTO.TypeEnum.TOPIC.equals(other.getType());
                })
                .sorted(Comparator.comparing(l -> String.valueOf(graph.getNode(node.getId().equals(l.getFromId()) ? l.getToId() : l.getFromId()).getName())))
                .toList();
        if (!topicLinks.isEmpty()) {
            md.append("### Топики {id=").append(SECTION_TOPICS).append('_').append(node.getId()).append("}\n\n");
            md.append("| Топик | Брокер | Направление | Событие | Теги |\n|---|---|---|---|---|\n");
            for (LinkDTO l : topicLinks) {
                // The service at the from end of the link marks the row as outgoing; otherwise the
                // row is incoming.
                boolean outgoing = node.getId().equals(l.getFromId());
                NodeDTO topic = graph.getNode(outgoing ? l.getToId() : l.getFromId());
                md.append("| ").append(esc(topic.getName()))
                        .append(" | ").append(topic.getBrokerType() == null ? EMPTY_VALUE : topic.getBrokerType().getValue())
                        .append(" | ").append(outgoing ? DIRECTION_OUT : DIRECTION_IN)
                        .append(" | ").append(eventLink(graph.getEvent(l.getEventId())))
                        .append(" | ").append(l.getTags() == null || l.getTags().isEmpty() ? EMPTY_VALUE : esc(String.join(", ", l.getTags())))
                        .append(" |\n");
            }
            md.append('\n');
            // The page links of the service's topics follow the table, ordered by topic name, with
            // one line for each topic that has links.
            service.getTopics().stream().sorted(Comparator.comparing(t -> String.valueOf(t.getName())))
                    .forEach(t -> pageLinks(md, data, t.getDocumentationFileLinks()));
        }
    }

    /**
     * Parameters, request body and responses each appear only when present. The endpoint's page
     * links come last.
     */
    private void renderEndpoint(StringBuilder md, PreparedDocData data, NodeDTO endpoint) {
        PreparedDocData.EventGraphProjection graph = data.graphProjection();
        md.append("#### ").append(esc(endpointTitle(endpoint))).append(" {id=").append(ANCHOR_ENDPOINT_PREFIX).append(endpoint.getId()).append("}\n\n");
        paragraph(md, endpoint.getNodeDescription());
        if (endpoint.getHttpParameters() != null) {
            // Rows are collected apart from md, so the table header is written only when at least
            // one parameter exists.
            StringBuilder rows = new StringBuilder();
            parameterRows(rows, PARAM_PATH, endpoint.getHttpParameters().getPathParameters());
            parameterRows(rows, PARAM_QUERY, endpoint.getHttpParameters().getQueryParameters());
            parameterRows(rows, PARAM_HEADER, endpoint.getHttpParameters().getHeaderParameters());
            if (!rows.isEmpty()) {
                md.append("Параметры:\n\n| Имя | Расположение | Обязательность | Тип | Описание |\n|---|---|---|---|---|\n")
                        .append(rows).append('\n');
            }
        }
        if (endpoint.getHttpRequestBody() != null && endpoint.getHttpRequestBody().getContent() != null
                && !endpoint.getHttpRequestBody().getContent().isEmpty()) {
            // A null required flag counts as optional.
            md.append("Тело запроса (").append(Boolean.TRUE.equals(endpoint.getHttpRequestBody().getRequired()) ? REQUIRED : OPTIONAL)
                    .append("): ").append(contents(graph, endpoint.getHttpRequestBody().getContent())).append("\n\n");
            paragraph(md, endpoint.getHttpRequestBody().getDescription());
        }
        if (endpoint.getHttpResponses() != null && !endpoint.getHttpResponses().isEmpty()) {
            md.append("Ответы:\n\n| Код | Описание | Тело |\n|---|---|---|\n");
            for (HttpResponseDTO response : endpoint.getHttpResponses()) {
                // One row per response. Its body cell comes from contents, which may list several
                // bodies joined by commas.
                md.append("| ").append(response.getStatusCode() == null ? EMPTY_VALUE : response.getStatusCode().getValue())
                        .append(" | ").append(orEmpty(response.getDescription()))
                        .append(" | ").append(contents(graph, response.getContent()))
                        .append(" |\n");
            }
            md.append('\n');
        }
        pageLinks(md, data, endpoint.getDocumentationFileLinks());
    }

    private void parameterRows(StringBuilder rows, String in, List<HttpParameterDTO> parameters) {
        if (parameters == null) {
            return;
        }
        for (HttpParameterDTO p : parameters) {
            rows.append("| ").append(orEmpty(p.getName()))
                    .append(" | ").append(in)
                    .append(" | ").append(Boolean.TRUE.equals(p.getRequired()) || PARAM_PATH.equals(in) ? REQUIRED : OPTIONAL)
                    .append(" | ").append(schemaType(p.getSchema()))
                    .append(" | ").append(orEmpty(p.getDescription()))
                    .append(" |\n");
        }
    }

    /**
     * Each content with a body becomes the escaped body type followed by either a link to the
     * event the body refers to or the schema's type. A list whose entries all lack a body yields
     * an empty string, not EMPTY_VALUE.
     */
    private String contents(PreparedDocData.EventGraphProjection graph, List<HttpContentDTO> contents) {
        if (contents == null || contents.isEmpty()) {
            return EMPTY_VALUE;
        }
        return contents.stream().filter(c -> c != null && c.getBody() != null).map(c -> {
            HttpContentBody body = c.getBody();
            // When EventGraphFacade.eventId finds an event for the body, the model link takes
            // precedence over the schema.
            UUID eventId = EventGraphFacade.eventId(body);
            String what = eventId != null ? eventLink(graph.getEvent(eventId))
                    : body instanceof HttpContentBodyDefault plain ? schemaType(plain.getSchema()) : EMPTY_VALUE;
            return esc(body.getType()) + " " + what;
        }).collect(Collectors.joining(", "));
    }

    private void renderModel(StringBuilder md, PreparedDocData data, EventDTO event) {
        md.append("### ").append(esc(event.getName())).append(" {id=").append(ANCHOR_MODEL_PREFIX).append(event.getId()).append("}\n\n");
        String schema = event.getSchema();
        if (schema != null && !schema.isBlank()) {
            try {
                // A JSON schema is re-indented for reading. Text that does not parse is logged and
                // written unchanged.
                schema = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(MAPPER.readTree(schema));
            } catch (IOException e) {
                log.warn("Схема события {} не является JSON: {}", event.getName(), e.getMessage());
            }
            // Triple backticks inside the schema are broken up so they cannot close the json fence
            // early.
            md.append("```json\n").append(schema.replace("```", "` ` `")).append("\n```\n\n");
        }
        pageLinks(md, data, event.getDocumentationFileLinks());
    }

    /**
     * Indents two spaces per depth. Tree nodes without a page appear as plain escaped names rather
     * than links, because no anchor exists for them.
     */
    private void tocPages(StringBuilder md, PreparedDocData.PageTreeNode node, int depth) {
        md.append("  ".repeat(depth)).append("- ")
                .append(node.getData() == null ? esc(node.getName()) : link(node.getData().getTitle(), pageAnchor(node.getData())))
                .append('\n');
        node.getChildren().forEach(child -> tocPages(md, child, depth + 1));
    }

    /**
     * Nodes without a page get a heading with no anchor. Each level down adds one hash, capped at
     * 6, so deeper trees all stay at level 6.
     */
    private void renderPages(StringBuilder md, PreparedDocData.PageTreeNode node, int level) {
        if (node.getData() != null) {
            renderPage(md, node.getData(), level);
        } else {
            md.append("#".repeat(Math.min(level, 6))).append(' ').append(esc(node.getName())).append("\n\n");
        }
        node.getChildren().forEach(child -> renderPages(md, child, level + 1));
    }

    /**
     * The page's own first-level title gives way to the heading written here, its other headings
     * move below that heading, and its relative images point at the files in the working copy.
     */
    private void renderPage(StringBuilder md, DocumentationPageInfo page, int level) {
        // own is this page's heading level. Every heading inside the page is shifted by own minus
        // 1, capped at 6: with own 3, ## Setup becomes #### Setup.
        int own = Math.min(level, 6);
        md.append("#".repeat(own)).append(' ').append(esc(page.getTitle())).append(" {id=").append(pageAnchor(page)).append("}\n\n");
        String text;
        try {
            text = new String(documentationProvider.getFileContent(page.getPagePath()), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            log.warn("Не удалось прочитать страницу {}: {}", page.getPagePath(), e.getMessage());
            return;
        }
        // Without an absolute path, images are left untouched because relative targets cannot be
        // resolved.
        Path pageDir = page.getAbsolutePath() == null ? null : Path.of(page.getAbsolutePath()).getParent();
        boolean fenced = false;
        boolean first = true;
        // The -1 limit keeps trailing empty lines, so the page's blank lines are preserved.
        for (String line : text.split("\\R", -1)) {
            // A line starting with three backticks or three tildes toggles fenced mode, so hashes
            // and image syntax inside code blocks stay as written. The fence lines themselves
            // never match as headings.
            if (line.stripLeading().startsWith("```") || line.stripLeading().startsWith("~~~")) {
                fenced = !fenced;
            }
            Matcher heading = HEADING.matcher(line);
            if (!fenced && heading.matches()) {
                // Only a level-1 heading that comes before any non-blank line is dropped. A later
                // level-1 heading is shifted like the others, to level own.
                if (first && heading.group(1).length() == 1) {
                    first = false;
                    continue;
                }
                line = "#".repeat(Math.min(heading.group(1).length() + own - 1, 6)) + heading.group(2);
            }
            if (!line.isBlank()) {
                first = false;
            }
            // Lines inside a fence are copied verbatim.
            md.append(fenced || pageDir == null ? line : absoluteImages(line, pageDir)).append('\n');
        }
        md.append('\n');
    }

    /**
     * Rewrites relative image targets to file URIs when the file exists, leaving all other text on
     * the line unchanged.
     */
    private static String absoluteImages(String line, Path pageDir) {
        Matcher m = IMAGE.matcher(line);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String target = m.group(2);
            // Targets with a URI scheme, a leading slash or a leading hash stay as they are. Other
            // targets resolve against the page folder, so ../img/a.png from docs/guide points at
            // docs/img/a.png.
            Path file = target.matches("^([a-zA-Z][a-zA-Z0-9+.-]*:|/|#).*") ? null : pageDir.resolve(target).normalize();
            // A missing file, or a path that is not a regular file, keeps the original image text.
            String replacement = file != null && Files.isRegularFile(file)
                    ? "![" + m.group(1) + "](" + file.toUri() + m.group(3) + ")" : m.group();
            // quoteReplacement stops a dollar sign or backslash in the path from being read as a
            // group reference.
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        return m.appendTail(out).toString();
    }

    private static void pageLinks(StringBuilder md, PreparedDocData data, Collection<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }
        // Each path is matched with leading slashes removed, so /a.md and a.md match. Every page
        // is scanned for each path. An unknown path is shown as escaped text instead of a link.
        String links = paths.stream()
                .map(path -> data.docPagesById().values().stream()
                        .filter(p -> p.getPagePath() != null && stripSlashes(p.getPagePath()).equals(stripSlashes(path)))
                        .findFirst()
                        .map(p -> link(p.getTitle(), pageAnchor(p)))
                        .orElse(esc(path)))
                .collect(Collectors.joining(", "));
        md.append("Документация: ").append(links).append("\n\n");
    }

    private static List<NodeDTO> sortedNodes(Collection<NodeDTO> nodes) {
        // Endpoints are sorted by their displayed title, so GET /a comes before POST /a.
        return nodes.stream().sorted(Comparator.comparing(MDExportGeneratorImpl::endpointTitle)).toList();
    }

    private static String endpointTitle(NodeDTO endpoint) {
        // Gives the method and URL when both are set, e.g. GET /orders; otherwise the name, or the
        // text null when there is no name.
        if (endpoint.getMethodType() != null && endpoint.getNodeUrl() != null) {
            return endpoint.getMethodType().getValue() + " " + endpoint.getNodeUrl();
        }
        return String.valueOf(endpoint.getName());
    }

    private static String eventLink(EventDTO event) {
        return event == null ? EMPTY_VALUE : link(event.getName(), ANCHOR_MODEL_PREFIX + event.getId());
    }

    private static String pageAnchor(DocumentationPageInfo page) {
        // Uses the page id when present. Otherwise it uses the path without leading slashes, with
        // every character other than letters, digits, _ and - turned into _, so /guide/intro.md
        // gives guide_intro_md after the prefix.
        return SLUG_SECTION_PREFIX + (page.getId() != null ? page.getId().toString()
                : stripSlashes(String.valueOf(page.getPagePath())).replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    /**
     * The type (and format) of a JSON schema, or the name its $ref points at.
     */
    private static String schemaType(String schema) {
        if (schema == null || schema.isBlank()) {
            return EMPTY_VALUE;
        }
        try {
            JsonNode node = MAPPER.readTree(schema);
            // $ref keeps only its last segment: #/components/schemas/Order gives Order.
            if (node.hasNonNull("$ref")) {
                String ref = node.get("$ref").asText();
                return esc(ref.substring(ref.lastIndexOf('/') + 1));
            }
            if (node.hasNonNull("type")) {
                // Gives the type with an optional format, e.g. string (date-time).
                return esc(node.get("type").asText() + (node.hasNonNull("format") ? " (" + node.get("format").asText() + ")" : ""));
            }
        } catch (IOException e) {
            // Text that is not JSON is shown escaped, as it is.
            return esc(schema);
        }
        // Valid JSON with neither $ref nor type, such as a schema built only from oneOf, gives
        // EMPTY_VALUE.
        return EMPTY_VALUE;
    }

    private static void paragraph(StringBuilder md, String text) {
        if (text != null && !text.isBlank()) {
            md.append(esc(text)).append("\n\n");
        }
    }

    private static String link(String text, String anchor) {
        // esc leaves ] alone, so it is escaped here to keep the link text closed. The anchor
        // itself is not escaped.
        return "[" + esc(text).replace("]", "\\]") + "](#" + anchor + ")";
    }

    private static String orEmpty(String text) {
        return text == null || text.isBlank() ? EMPTY_VALUE : esc(text);
    }

    /**
     * Text from the graph goes on one line, with the characters that would open a table cell,
     * an attribute block or raw HTML escaped.
     */
    private static String esc(String text) {
        // Any whitespace around a line break collapses to one space, so "a", a line break, two
        // spaces and "b|c" become a b\|c. Null becomes EMPTY_VALUE.
        return Objects.toString(text, EMPTY_VALUE).replaceAll("\\s*\\R\\s*", " ")
                .replace("|", "\\|").replace("{", "\\{").replace("<", "&lt;");
    }

    private static String stripSlashes(String path) {
        // Only leading slashes are removed: //docs/a.md gives docs/a.md.
        return path.replaceAll("^/+", "");
    }
}
