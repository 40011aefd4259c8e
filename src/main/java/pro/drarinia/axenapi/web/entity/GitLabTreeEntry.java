/*
 * Jackson target for one tree entry. Unknown JSON properties are skipped instead of failing the
 * read, and missing ones leave their field null.
 */
package pro.drarinia.axenapi.web.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One entry of a repository tree listing (a file or a folder), as the admin service returns it.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitLabTreeEntry {
    private String id;

    private String name;

    private String type;

    private String path;

    private String mode;
}
