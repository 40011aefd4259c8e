/*
 * Subtype of GitRepoDto that declares no members of its own, so it carries only inherited state
 * under a distinct type.
 */
package pro.drarinia.axenapi.web.model;

public class CreateGitRepoDto extends GitRepoDto {
}
