/*
 * Enumerates page formats: MARKDOWN, PLANTUML and OPENAPI.
 */
package pro.drarinia.axenapi.web.model;

public enum DocumentPageKind {
  MARKDOWN, PLANTUML, OPENAPI
}
