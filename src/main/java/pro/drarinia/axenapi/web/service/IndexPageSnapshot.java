/*
 * Per-page fields from an _index.json node, compared by value.
 */
package pro.drarinia.axenapi.web.service;

public record IndexPageSnapshot(
        String dirName,
        String fileContent,
        String title,
        boolean hasChildren
) {
}
