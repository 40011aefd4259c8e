package pro.drarinia.axenapi.web.entity;

/**
 * The fields of a git repository that an MCP tool hands out; no credentials.
 */
public record McpGitRepoView(String id, String url, String localPath, Boolean enabled, String status,
                             String authType, String type) {
}
