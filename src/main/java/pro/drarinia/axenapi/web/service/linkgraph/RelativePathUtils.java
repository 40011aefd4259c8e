/*
 * Static helpers shared by the extractor and the move service. pathPart and isExternal classify
 * written targets, and resolveFromSource turns a written target into a repository path.
 * relativeLink goes the other way, and toRepoRelative converts absolute paths. Paths are
 * normalized before they are compared or relativized.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * Path helpers of the link graph; every returned path is repository-relative with '/' separators.
 */
public final class RelativePathUtils {

    /**
     * A URI scheme at the start of the target: a letter, then letters, digits, '+', '.' or '-',
     * then ':'.
     */
    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");

    private RelativePathUtils() {
    }

    public static String toRepoRelative(Path root, Path file) {
        return root.toAbsolutePath().normalize().relativize(file.toAbsolutePath().normalize())
                .toString().replace('\\', '/');
    }

    /**
     * True for targets that leave the repository: a URL scheme (http:, mailto:, data:) or "//host".
     */
    public static boolean isExternal(String target) {
        return target.startsWith("//") || SCHEME.matcher(target).find();
    }

    /**
     * The path part of a link target: angle brackets, "#fragment" and "?query" removed.
     */
    public static String pathPart(String target) {
        String t = target.trim();
        if (t.startsWith("<") && t.endsWith(">")) {
            t = t.substring(1, t.length() - 1);
        }
        // The earlier of '#' and '?' cuts the path. For example, 'a.md?x#y' gives 'a.md', and
        // '#top' gives ''.
        int cut = indexOfAny(t, '#', '?');
        return cut >= 0 ? t.substring(0, cut) : t;
    }

    /**
     * Resolves a link target written in {@code sourceMd}: a leading '/' starts at the repository
     * root, anything else at the file's directory. Gives null for blank, external and anchor-only
     * targets and for paths outside the root.
     */
    public static String resolveFromSource(Path root, Path sourceMd, String linkTarget) {
        if (linkTarget == null || linkTarget.isBlank() || isExternal(linkTarget.trim())) {
            return null;
        }
        String path = pathPart(linkTarget);
        if (path.isBlank()) {
            return null;
        }
        try {
            // '+' is escaped first so that URLDecoder keeps it as a plus instead of turning it
            // into a space; for example, 'my%20page.md' becomes 'my page.md'. A malformed escape
            // such as '100%.md' throws and leaves the path as written.
            path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            // not percent-encoded: taken as written
        }
        Path base = root.toAbsolutePath().normalize();
        try {
            // Leading slashes are stripped because resolving an absolute path would discard the
            // root.
            Path resolved = path.startsWith("/")
                    ? base.resolve(path.replaceFirst("^/+", ""))
                    : sourceMd.toAbsolutePath().normalize().getParent().resolve(path);
            resolved = resolved.normalize();
            // Normalizing first folds '..', so 'docs/../../x.md' lands outside the root and gives
            // null.
            return resolved.startsWith(base) ? toRepoRelative(base, resolved) : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    /**
     * The relative link from a file in {@code fromDirRel} to {@code targetRel}, both
     * repository-relative.
     */
    public static String relativeLink(String fromDirRel, String targetRel) {
        // A shared made-up base lets both paths be relativized as siblings without touching the
        // file system. For example, 'docs' to 'docs' gives '' and so '.', and '' to 'a/b.md' gives
        // 'a/b.md'.
        Path top = Path.of("r");
        Path from = fromDirRel == null || fromDirRel.isEmpty() ? top : top.resolve(fromDirRel);
        String rel = from.relativize(top.resolve(targetRel)).toString().replace('\\', '/');
        return rel.isEmpty() ? "." : rel;
    }

    private static int indexOfAny(String s, char a, char b) {
        int ia = s.indexOf(a);
        int ib = s.indexOf(b);
        return ia < 0 ? ib : (ib < 0 ? ia : Math.min(ia, ib));
    }
}
