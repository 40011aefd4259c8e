/*
 * Works in two phases around a move that is carried out elsewhere. preparePageMove checks that the
 * graph is ready and that its stored hash matches the page's current text, then collect gathers
 * the links into and out of everything that moves. After the files have moved, the rewrite that
 * takes PageMoveRelationships maps each link's source and target through old-to-new prefixes,
 * edits the target text, writes the changed files, and sends MOVE and EDIT changes to the graph
 * incrementally. The form that takes the old paths runs both phases at once. The service holds no
 * state of its own beyond LinkGraphBuildService.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.BadRequestException;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphBuildService.PageRef;
import pro.drarinia.axenapi.web.service.linkgraph.LinkGraphBuildService.RelationshipRow;

/**
 * Keeps relative Markdown links working when a page moves: the links are found in the link graph
 * before the move and rewritten in the files afterwards.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PageMoveLinkService {

    private final LinkGraphBuildService linkGraphBuildService;

    /**
     * What a move touches, found before anything moves.
     *
     * @param incoming   links of other files to what moves
     * @param outgoing   links written in the pages that move
     * @param movedPages pages of the graph that move, at their old paths
     * @param oldPrefix  repository path that moves: the page directory, or the Markdown file of a
     *                   file-based page
     * @param newPrefix  where that path goes
     */
    public record PageMoveRelationships(List<RelationshipRow> incoming, List<RelationshipRow> outgoing,
                                        List<PageRef> movedPages, String oldPrefix, String newPrefix) {
    }

    /**
     * Needs a ready graph that holds the page's current text; otherwise the move is refused, as
     * links could be missed.
     */
    public PageMoveRelationships preparePageMove(Path baseDir, String pageId, Path oldPageDir, Path newPageDir,
                                                 Path oldMd, Path newMd, Map<String, String> layoutPathRemap)
            throws Exception {
        // Normalized absolute root, used for every repository-relative path and graph lookup in
        // this move.
        Path root = baseDir.toAbsolutePath().normalize();
        linkGraphBuildService.requireReadyForPageMove(root);
        String oldMdRel = RelativePathUtils.toRepoRelative(root, oldMd);
        String stored = linkGraphBuildService.findPageFileHash(root, oldMdRel, pageId).orElse(null);
        // A missing hash, or a page edited since the graph last hashed it, refuses the move. Links
        // added by such an edit would not be in the graph and would be left pointing at the old
        // place.
        if (stored == null || !stored.equals(LinkGraphBuildService.sha256(readText(oldMd)))) {
            throw new BadRequestException(AppCodeMessageKey.ERROR_DOCUMENTATION_LINK_GRAPH_CONTENT_STALE,
                    Map.of("0", oldMdRel));
        }
        return collect(root, pageId, oldPageDir, newPageDir, oldMd, newMd);
    }

    /**
     * Form for a move whose relationships were not prepared; they are taken from the graph now.
     */
    public void rewriteRelativeLinksAfterPageMove(Path baseDir, String pageId, Path oldPageDir, Path newPageDir,
                                                  Path oldMd, Path newMd, List<String> gitAddedPaths,
                                                  Map<String, String> layoutPathRemap) throws Exception {
        // Without the old and new paths there is nothing to map, so the move stands and only a
        // warning is logged.
        if (oldPageDir == null || newPageDir == null || oldMd == null || newMd == null) {
            log.warn("Ссылки после переноса страницы {} не переписаны: пути переноса неизвестны", pageId);
            return;
        }
        Path root = baseDir.toAbsolutePath().normalize();
        linkGraphBuildService.requireReadyForPageMove(root);
        // collect queries the graph by the old paths, so this form relies on the graph not yet
        // reflecting the move.
        rewriteRelativeLinksAfterPageMove(baseDir, pageId, newPageDir, newMd, gitAddedPaths, layoutPathRemap,
                collect(root, pageId, oldPageDir, newPageDir, oldMd, newMd));
    }

    /**
     * Points every link found before the move at the new places, in the files at their new places.
     * Files of {@code layoutPathRemap} (old to new repository path) that moved as well are followed
     * too. Changed files are added to {@code gitAddedPaths}, and the graph is updated.
     */
    public void rewriteRelativeLinksAfterPageMove(Path baseDir, String pageId, Path newPageDir, Path newMd,
                                                  List<String> gitAddedPaths, Map<String, String> layoutPathRemap,
                                                  PageMoveRelationships rel) throws Exception {
        Path root = baseDir.toAbsolutePath().normalize();
        // Ordered old-to-new prefixes with the page's own move first. Because mapPath takes the
        // first match and remaps use putIfAbsent, the page move wins over a remap of the same
        // path.
        Map<String, String> moves = new LinkedHashMap<>();
        moves.put(rel.oldPrefix(), rel.newPrefix());
        // A link found both ways (from a moving page to another moving file) is handled once.
        Set<RelationshipRow> rows = new LinkedHashSet<>(rel.incoming());
        rows.addAll(rel.outgoing());
        List<PageRef> movedPages = new ArrayList<>(rel.movedPages());
        // Each remapped path adds the links into it and the links out of every page below it, and
        // those pages join the list of graph moves.
        if (layoutPathRemap != null) {
            for (Map.Entry<String, String> remap : layoutPathRemap.entrySet()) {
                moves.putIfAbsent(remap.getKey(), remap.getValue());
                rows.addAll(linkGraphBuildService.findIncoming(root, remap.getKey()));
                for (PageRef page : linkGraphBuildService.findPagesUnderPathPrefix(root, remap.getKey())) {
                    movedPages.add(page);
                    rows.addAll(linkGraphBuildService.findOutgoing(root, page.uuid()));
                }
            }
        }

        Map<String, List<String>> files = new HashMap<>();
        Map<String, String> changed = new LinkedHashMap<>();
        // Both ends are mapped, since either the linking file or the linked file may have moved.
        for (RelationshipRow row : rows) {
            String source = mapPath(moves, row.sourceFilePath());
            String target = mapPath(moves, row.oldResolvedPath());
            Path file = root.resolve(source);
            // Skipped when the row has no resolved target, when the source file is missing, or
            // when the written target already resolves to the new place from the new source. For
            // example, index.md linking img/a.png keeps working after docs/p moves to docs/q,
            // because both resolve to docs/q/img/a.png.
            if (target == null || !Files.isRegularFile(file)
                    || target.equals(RelativePathUtils.resolveFromSource(root, file, row.linkTarget()))) {
                continue;
            }
            // replaceTarget gives null when the target text is not found after the last '](' or
            // the ']:'; such rows are left alone.
            String replacement = replaceTarget(row.originalText(), row.linkTarget(),
                    newTarget(row.linkTarget(), parentOf(source), target));
            if (replacement == null) {
                continue;
            }
            // Each file is read once and kept as lines, so later rows for the same file edit the
            // already changed lines. Splitting on '\n' with limit -1 and joining with '\n' on
            // write gives back the original text apart from the edits, and a '\r' stays at its
            // line end.
            if (!files.containsKey(source)) {
                files.put(source, new ArrayList<>(Arrays.asList(
                        Files.readString(file, StandardCharsets.UTF_8).split("\n", -1))));
            }
            if (replaceInLines(files.get(source), row.lineNumber(), row.originalText(), replacement)) {
                // The first page id seen for a file names it in the graph EDIT change.
                changed.putIfAbsent(source, row.pageUuid());
            } else {
                log.warn("Ссылка {} не найдена в {}:{}", row.originalText(), source, row.lineNumber());
            }
        }

        Set<String> movedIds = new LinkedHashSet<>();
        List<LinkGraphChange> changes = new ArrayList<>();
        for (PageRef page : movedPages) {
            // One MOVE per page id, even when a page came both from collect and from a remap.
            if (movedIds.add(page.uuid())) {
                changes.add(LinkGraphChange.move(page.uuid(), page.path(), mapPath(moves, page.path())));
            }
        }
        // Nothing is written until every row has been processed, so a read failure in the loop
        // above leaves every file untouched.
        for (Map.Entry<String, String> entry : changed.entrySet()) {
            Files.writeString(root.resolve(entry.getKey()), String.join("\n", files.get(entry.getKey())),
                    StandardCharsets.UTF_8);
            if (!gitAddedPaths.contains(entry.getKey())) {
                gitAddedPaths.add(entry.getKey());
            }
            // A page that moved already has a MOVE change, and a null id gives no EDIT.
            if (entry.getValue() != null && !movedIds.contains(entry.getValue())) {
                changes.add(LinkGraphChange.edit(entry.getValue(), entry.getKey()));
            }
        }
        log.info("Перенос страницы {}: переписано ссылок в {} файл(ах)", pageId, changed.size());
        linkGraphBuildService.rebuildIncremental(root, changes);
    }

    private PageMoveRelationships collect(Path root, String pageId, Path oldPageDir, Path newPageDir,
                                          Path oldMd, Path newMd) throws Exception {
        // A directory page moves with its whole directory and keeps its name; a file-based page
        // moves alone into a new directory named after it.
        boolean directoryMove = !oldPageDir.toAbsolutePath().normalize().equals(root)
                && oldPageDir.getFileName().equals(newPageDir.getFileName());
        String oldMdRel = RelativePathUtils.toRepoRelative(root, oldMd);
        String oldPrefix = directoryMove ? RelativePathUtils.toRepoRelative(root, oldPageDir) : oldMdRel;
        String newPrefix = RelativePathUtils.toRepoRelative(root, directoryMove ? newPageDir : newMd);

        List<PageRef> movedPages = new ArrayList<>(directoryMove
                ? linkGraphBuildService.findPagesUnderPathPrefix(root, oldPrefix) : List.of());
        // The moving page is always included at its Markdown path, even when the graph lists no
        // page under the prefix; the third field is left null.
        if (movedPages.stream().noneMatch(p -> p.uuid().equals(pageId))) {
            movedPages.add(new PageRef(pageId, oldMdRel, null));
        }
        // Incoming links are searched by the moved prefix and by each moved page's path. When the
        // old directory still exists, every file and directory under it is searched too, so links
        // to images and attachments are found. The set keeps each path only once.
        Set<String> targets = new LinkedHashSet<>();
        targets.add(oldPrefix);
        movedPages.forEach(p -> targets.add(p.path()));
        if (directoryMove && Files.isDirectory(oldPageDir)) {
            try (Stream<Path> walk = Files.walk(oldPageDir)) {
                walk.forEach(p -> targets.add(RelativePathUtils.toRepoRelative(root, p)));
            }
        }
        List<RelationshipRow> incoming = new ArrayList<>();
        for (String target : targets) {
            incoming.addAll(linkGraphBuildService.findIncoming(root, target));
        }
        List<RelationshipRow> outgoing = new ArrayList<>();
        // Outgoing rows are looked up by page id, because the relative links written in a page
        // change when that page moves.
        for (PageRef page : movedPages) {
            outgoing.addAll(linkGraphBuildService.findOutgoing(root, page.uuid()));
        }
        return new PageMoveRelationships(incoming, outgoing, movedPages, oldPrefix, newPrefix);
    }

    /** Text as the graph hashed it: empty for a missing or non-UTF-8 file. */
    private static String readText(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            return "";
        }
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (MalformedInputException e) {
            return "";
        }
    }

    /** The first move whose path is {@code path} or one of its ancestors decides. */
    private static String mapPath(Map<String, String> moves, String path) {
        if (path == null) {
            return null;
        }
        // For example, with docs/a mapped to archive/a, 'docs/a' gives 'archive/a' and
        // 'docs/a/img/x.png' gives 'archive/a/img/x.png'. 'docs/ab' stays unchanged, because the
        // prefix must be followed by '/'.
        for (Map.Entry<String, String> move : moves.entrySet()) {
            if (path.equals(move.getKey())) {
                return move.getValue();
            }
            if (path.startsWith(move.getKey() + "/")) {
                return move.getValue() + path.substring(move.getKey().length());
            }
        }
        return path;
    }

    private static String parentOf(String repoPath) {
        // Gives '' for a file at the repository root such as 'a.md', and 'docs' for 'docs/a.md'.
        int slash = repoPath.lastIndexOf('/');
        return slash >= 0 ? repoPath.substring(0, slash) : "";
    }

    /**
     * The link target that reaches {@code targetRel} from a file in {@code sourceDir}, keeping the
     * old target's fragment or query, trailing slash and angle brackets.
     */
    private static String newTarget(String oldTarget, String sourceDir, String targetRel) {
        String t = oldTarget.trim();
        boolean angle = t.startsWith("<") && t.endsWith(">");
        String inner = angle ? t.substring(1, t.length() - 1) : t;
        String oldPath = RelativePathUtils.pathPart(inner);
        String suffix = inner.substring(oldPath.length());
        // For example, the old target '../img/a.png#x' from directory 'docs/q' to 'img/a.png'
        // becomes '../../img/a.png#x'.
        String path = RelativePathUtils.relativeLink(sourceDir, targetRel);
        if (oldPath.endsWith("/") && !path.endsWith("/")) {
            path += "/";
        }
        // Without angle brackets a space would end the Markdown target, so spaces become %20;
        // inside brackets they stay as written.
        return angle ? "<" + path + suffix + ">" : path.replace(" ", "%20") + suffix;
    }

    /** The link text with its target replaced; the target follows the last "](" or the "]:". */
    private static String replaceTarget(String originalText, String linkTarget, String newTarget) {
        int from = originalText.lastIndexOf("](");
        // Starting after the last '](' skips an image held in the link text. For example, in
        // [![a](i.png)](p.md) the search for p.md begins after the second '](', and a reference
        // definition starts at ']:' instead.
        int at = originalText.indexOf(linkTarget, from >= 0 ? from : Math.max(0, originalText.indexOf("]:")));
        return at < 0 ? null
                : originalText.substring(0, at) + newTarget + originalText.substring(at + linkTarget.length());
    }

    /** Replaces on the link's own line, or anywhere in the file when that line has changed. */
    private static boolean replaceInLines(List<String> lines, int lineNumber, String original, String replacement) {
        int index = lineNumber - 1;
        if (index >= 0 && index < lines.size() && lines.get(index).contains(original)) {
            // replace changes every occurrence on the line, so two identical links on one line are
            // both rewritten by a single row.
            lines.set(index, lines.get(index).replace(original, replacement));
            return true;
        }
        boolean any = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).contains(original)) {
                lines.set(i, lines.get(i).replace(original, replacement));
                any = true;
            }
        }
        return any;
    }
}
