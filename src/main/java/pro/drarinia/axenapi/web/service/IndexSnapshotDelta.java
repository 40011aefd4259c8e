/*
 * Counts from IndexPageSnapshotService.diff; changedPages sums all three.
 */
package pro.drarinia.axenapi.web.service;

public record IndexSnapshotDelta(int added, int removed, int updated) {
    public int changedPages() {
        return added + removed + updated;
    }
}
