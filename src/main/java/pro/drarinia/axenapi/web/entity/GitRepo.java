/*
 * One repository row with its URL, credential fields, status and localPath. The builder leaves
 * unset fields null, and enabled is a boxed Boolean, so code that reads it must allow for null.
 */
package pro.drarinia.axenapi.web.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A registered git repository (table gitrepo); auth type and type are stored by name.
 */
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class GitRepo {
    private String id;

    private String service;

    private String url;

    private GitRepoAuthType authType;

    private String token;

    private String login;

    private String password;

    private String status;

    private GitRepoType type;

    private Boolean enabled;

    private String localPath;
}
