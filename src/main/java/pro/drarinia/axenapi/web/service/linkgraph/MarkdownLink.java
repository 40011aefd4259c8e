package pro.drarinia.axenapi.web.service.linkgraph;

/**
 * A link or image found in Markdown.
 *
 * @param linkType      page, image, attachment, external or anchor
 * @param linkTarget    the target as written, without the title
 * @param isRelative    a path target that does not start at the repository root
 * @param movesWithPage a relative target that stays inside the directory of the page
 * @param lineNumber    1-based line of the link
 * @param originalText  the whole link as written, e.g. {@code [text](../a/a.md#part)}
 */
public record MarkdownLink(String linkType, String linkTarget, boolean isRelative, boolean movesWithPage,
                           int lineNumber, String originalText) {
}
