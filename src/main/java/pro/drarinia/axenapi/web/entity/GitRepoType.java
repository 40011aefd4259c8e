/*
 * Kinds of GitRepo; stored by name, so constant names matter.
 */
package pro.drarinia.axenapi.web.entity;

public enum GitRepoType {
    CODE,
    DOCUMENTATION
}
