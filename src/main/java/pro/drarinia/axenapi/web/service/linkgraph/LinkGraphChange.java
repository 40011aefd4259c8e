/*
 * Immutable record of one change, with static factories that fix which path fields each type
 * fills. delete fills only oldPath and create only newPath, while move and rename fill both. edit
 * and attachment put the same path in both fields, so a consumer that reads either side finds the
 * file.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

/**
 * One change of the documentation that the link graph applies incrementally. Paths are
 * repository-relative with '/' separators; the page id may be null, and the builder then derives it
 * from the path.
 */
public record LinkGraphChange(Type type, String pageUuid, String oldPath, String newPath) {

    /**
     * Changes are applied in the order these types are declared.
     */
    public enum Type { DELETE, MOVE, RENAME, CREATE, EDIT, ATTACHMENT }

    public static LinkGraphChange delete(String pageUuid, String oldPath) {
        return new LinkGraphChange(Type.DELETE, pageUuid, oldPath, null);
    }

    public static LinkGraphChange move(String pageUuid, String oldPath, String newPath) {
        return new LinkGraphChange(Type.MOVE, pageUuid, oldPath, newPath);
    }

    public static LinkGraphChange rename(String pageUuid, String oldPath, String newPath) {
        return new LinkGraphChange(Type.RENAME, pageUuid, oldPath, newPath);
    }

    public static LinkGraphChange create(String pageUuid, String newPath) {
        return new LinkGraphChange(Type.CREATE, pageUuid, null, newPath);
    }

    public static LinkGraphChange edit(String pageUuid, String path) {
        // Old and new path are the same file, because an edit changes content, not location.
        return new LinkGraphChange(Type.EDIT, pageUuid, path, path);
    }

    /**
     * mdPath is the Markdown page the attachment belongs to, stored on both sides like an edit.
     */
    public static LinkGraphChange attachment(String pageUuid, String mdPath) {
        return new LinkGraphChange(Type.ATTACHMENT, pageUuid, mdPath, mdPath);
    }
}
