/*
 * Severity levels a PageProblemType constant declares for its problem.
 */
package pro.drarinia.axenapi.web.entity;

public enum PageProblemSeverity {
    ERROR,
    WARNING
}
