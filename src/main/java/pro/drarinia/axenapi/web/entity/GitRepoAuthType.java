/*
 * Ways a GitRepo authenticates; stored by name, so renaming a constant breaks stored rows.
 */
package pro.drarinia.axenapi.web.entity;

public enum GitRepoAuthType {
    TOKEN,
    LOGIN
}
