/*
 * Splits the text into lines and tracks whether each line lies inside a fenced block. For every
 * other line it first tries the reference-definition pattern; otherwise it masks code spans, scans
 * for inline links, and recurses into link text that itself holds a link. Each match goes through
 * toLink, which classifies the target and works out whether a relative target stays below the
 * page's directory. The extractor keeps no state between calls.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Finds the inline links {@code [text](target)}, images {@code ![alt](target)} and reference
 * definitions {@code [id]: target} of Markdown text, line by line, outside fenced code blocks and
 * inline code.
 */
@Component
public class MarkdownLinkExtractor {

    /** Link text may hold one level of brackets, e.g. an image inside a link. */
    private static final Pattern INLINE = Pattern.compile(
            "(!?)\\[((?:[^\\[\\]]|\\[[^\\[\\]]*\\])*)\\]\\(\\s*(<[^>\\n]*>|[^\\s)]+)(?:\\s+(?:\"[^\"]*\"|'[^']*'|\\([^)]*\\)))?\\s*\\)");
    /**
     * Up to three leading spaces, then a label not starting with '^', so footnote definitions are
     * skipped. The target is group 1, either bracketed or up to the first space, and the rest of
     * the line, such as a title, is ignored.
     */
    private static final Pattern REFERENCE = Pattern.compile("^ {0,3}\\[(?!\\^)[^\\]]+\\]:\\s*(<[^>]*>|\\S+).*$");
    private static final Pattern FENCE = Pattern.compile("^ {0,3}(`{3,}|~{3,})");
    private static final Pattern CODE_SPAN = Pattern.compile("(`+)[^`].*?\\1|(`+)\\2");

    public List<MarkdownLink> extract(String content) {
        List<MarkdownLink> links = new ArrayList<>();
        if (content == null || content.isEmpty()) {
            return links;
        }
        // The limit of -1 keeps trailing empty lines so that line numbers match the file, and
        // \r?\n also splits CRLF text.
        String[] lines = content.split("\\r?\\n", -1);
        // Marker of the open fence, or null outside any fence.
        String fence = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            Matcher fenceMatcher = FENCE.matcher(line);
            if (fenceMatcher.find()) {
                String marker = fenceMatcher.group(1);
                if (fence == null) {
                    fence = marker;
                    continue;
                }
                // A fence closes only on the same character, at least as long, with nothing else
                // on the line. Any other fence-like line inside a fence falls through and is
                // skipped as content.
                if (marker.charAt(0) == fence.charAt(0) && marker.length() >= fence.length()
                        && line.trim().equals(marker)) {
                    fence = null;
                    continue;
                }
            }
            if (fence != null) {
                continue;
            }
            Matcher reference = REFERENCE.matcher(line);
            if (reference.matches()) {
                // A reference definition is never treated as an image, and the whole trimmed line
                // is kept as its original text.
                links.add(toLink(false, reference.group(1), i + 1, line.trim()));
                continue;
            }
            // Matching runs on the masked line, but targets and original text are cut from the
            // real line at the same offsets, which masking preserves.
            collectInline(maskCodeSpans(line), line, i + 1, links);
        }
        return links;
    }

    private void collectInline(String masked, String line, int lineNumber, List<MarkdownLink> out) {
        Matcher m = INLINE.matcher(masked);
        while (m.find()) {
            out.add(toLink(!m.group(1).isEmpty(), line.substring(m.start(3), m.end(3)), lineNumber,
                    line.substring(m.start(), m.end())));
            // an image used as the text of a link
            String text = masked.substring(m.start(2), m.end(2));
            if (text.contains("](")) {
                // Padding keeps the inner text at its original column, so offsets found in it
                // still index the real line. For example, in [![a](i.png)](p.md) the text starts
                // at 1, so one space of padding lets i.png be cut at its true position; the outer
                // link is recorded first.
                String padding = " ".repeat(m.start(2));
                collectInline(padding + text, padding + line.substring(m.start(2), m.end(2)), lineNumber, out);
            }
        }
    }

    /** Blanks inline code, keeping every other character at its place. */
    private static String maskCodeSpans(String line) {
        if (line.indexOf('`') < 0) {
            return line;
        }
        StringBuilder sb = new StringBuilder(line);
        Matcher m = CODE_SPAN.matcher(line);
        while (m.find()) {
            for (int k = m.start(); k < m.end(); k++) {
                sb.setCharAt(k, ' ');
            }
        }
        return sb.toString();
    }

    /**
     * The order of checks decides the type: external first, then an empty path part (a bare '#…'
     * or '?…') as an anchor, then images, then page or attachment by path. Only those three path
     * types can be relative, and a leading '/' means the repository root.
     */
    private static MarkdownLink toLink(boolean image, String rawTarget, int lineNumber, String originalText) {
        String target = rawTarget.trim();
        String path = RelativePathUtils.pathPart(target);
        String type;
        if (RelativePathUtils.isExternal(target)) {
            type = "external";
        } else if (path.isEmpty()) {
            type = "anchor";
        } else if (image) {
            type = "image";
        } else {
            type = isPage(path) ? "page" : "attachment";
        }
        boolean relative = (type.equals("page") || type.equals("image") || type.equals("attachment"))
                && !path.startsWith("/");
        // For example, 'img/a.png' moves with the page, but '../a.md' does not, because it climbs
        // above the page's directory.
        boolean movesWithPage = relative && !normalizedEscapes(path);
        return new MarkdownLink(type, target, relative, movesWithPage, lineNumber, originalText);
    }

    /**
     * A Markdown file, or a path without an extension (a page directory), outside any files/
     * folder.
     */
    private static boolean isPage(String path) {
        String p = path.replace('\\', '/');
        if (p.startsWith("files/") || p.contains("/files/")) {
            return false;
        }
        // A trailing slash gives an empty name, which has no dot and so counts as a page; '.' and
        // '..' count as pages too.
        String name = p.endsWith("/") ? "" : p.substring(p.lastIndexOf('/') + 1);
        return name.toLowerCase(Locale.ROOT).endsWith(".md") || !name.contains(".") || name.matches("\\.{1,2}");
    }

    /** True when the path leaves its own directory, e.g. "../a.md" or "x/../../b.md". */
    private static boolean normalizedEscapes(String path) {
        int depth = 0;
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                if (--depth < 0) {
                    return true;
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        return false;
    }
}
