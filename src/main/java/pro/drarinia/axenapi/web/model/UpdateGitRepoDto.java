/*
 * Adds nothing to GitRepoDto; it is a separate type with the same properties.
 */
package pro.drarinia.axenapi.web.model;

public class UpdateGitRepoDto extends GitRepoDto {
}
