package pro.drarinia.axenapi.web.model;

/**
 * Published when a page that had a problem reads cleanly again.
 */
public record DocumentPageReindexedEvent(String repositoryId, String pageId, String contentPath) {
}
