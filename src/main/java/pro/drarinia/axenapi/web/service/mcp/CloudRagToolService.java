/*
 * Exposes documentation RAG search and its glossary lookups as MCP tools, each forwarding to
 * AdminService and writing one audit log line per call. Each tool method first normalizes its raw
 * string arguments (blank strings become null, UUIDs are trimmed and parsed) and then hands a
 * Supplier to invoke. invoke reads the caller's identity from the current JWT, runs the call, logs
 * the outcome and rethrows any runtime failure unchanged. The only instance state is the injected
 * AdminService; every helper is static and keeps no state.
 */
package pro.drarinia.axenapi.web.service.mcp;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springaicommunity.mcp.annotation.McpTool;
import org.springaicommunity.mcp.annotation.McpToolParam;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import pro.drarinia.axenapi.web.annotation.CloudProfile;
import pro.drarinia.axenapi.web.exception.DocumentationAccessDeniedException;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryProjectItem;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryRepositoryItem;
import pro.drarinia.axenapi.web.model.rag.RagGlossaryStringItem;
import pro.drarinia.axenapi.web.model.rag.RagSearchHit;
import pro.drarinia.axenapi.web.model.rag.RagSearchRequest;
import pro.drarinia.axenapi.web.service.admin.AdminService;
import pro.drarinia.axenapi.web.util.JwtUtil;

@Slf4j
@Service
@CloudProfile
@RequiredArgsConstructor
public class CloudRagToolService implements McpToolService {

  /**
   * Shared filter guidance appended to the semanticSearch description, so agents see how to get
   * canonical UUIDs and branches before narrowing scope.
   */
  private static final String GLOSSARY_GUIDANCE = """
      Optional filters: projectIds, repositoryIds, branch, pageIds, sectionPaths, limit.
      Before narrowing scope, call getRagGlossaryForProjects / getRagGlossaryForRepositories / getRagGlossaryForBranches for canonical UUIDs and indexed branches.
      For section path prefixes use the documentation tree (_index.json) or sectionPath from prior hits; do not expect a RAG glossary for sections.
      Without filters, search runs across all documentation repositories accessible to the caller (Admin ACL).
      """;

  private static final String SEMANTIC_SEARCH_DESCRIPTION = """
      Hybrid semantic search (dense + sparse RAG) over indexed documentation. Returns ranked hits with repositoryId, branch, pageId, sectionPath, title, snippet, score — snippets only, not full pages. Each hit includes the indexed git branch of the chunk (required for getDoc).

      WHEN TO USE: the user asks about project-specific documentation (services, architecture, setup, APIs, errors, internal procedures) and you need to locate relevant pages before answering.
      WHEN NOT TO USE: you already have the exact page path → call getDoc directly. Do not treat snippets as authoritative without fetching the source page for final answers.

      ITERATIVE WORKFLOW (do not stop after one weak retrieval):
      1) Retrieve — search with the user's question as the first query (literal intent).
      2) Observe — inspect hits: score, title, snippet, sectionPath. Weak if scores are low, snippets are generic, off-topic, or empty.
      3) Reformulate — if weak, rewrite the query and search again (Rewrite-Retrieve-Read). Ground reformulation in what retrieval returned, not guesswork:
         • Add domain terms from borderline hits (service names, API paths, config keys, error codes).
         • Replace vague pronouns with explicit entities from the conversation.
         • Decompose multi-part questions into separate searches (one retrieval per sub-intent).
         • Multi-query coverage: run 2–3 diverse phrasings (specific, keyword-heavy, procedural) and merge unique pageIds — improves recall on ambiguous queries (multi-query / RRF-style fusion).
         • Optionally narrow with repositoryIds, branch, pageIds, or sectionPaths from glossary / prior hits.
      4) Stop reformulating when snippets clearly answer the question, or after 2–3 grounded attempts with no improvement.
      5) Read full source — for the best 1–2 hits, call getDoc(path="<sectionPath>.md", repositoryId=<hit.repositoryId>, branch=<hit.branch>). Never omit branch: the same page may exist in multiple indexed branches. Use full markdown to cite, verify, and answer; snippets are for discovery only.

      EXAMPLE:
      User: "How is MCP auth configured in cloud?"
      → semanticSearch(query="How is MCP auth configured in cloud?")
        → weak hits (generic "authentication" snippets, low relevance)
      → semanticSearch(query="Keycloak OAuth 2.1 MCP cloud profile JWT Bearer DCR axenapi-proxy")
        → strong hit: sectionPath="docs/mcp-oauth", title="MCP OAuth", score higher
      → getDoc(path="docs/mcp-oauth.md", repositoryId=<hit.repositoryId>, branch=<hit.branch>)
        → full page markdown for the final answer

      """ + GLOSSARY_GUIDANCE;

  /**
   * Every tool call goes through this service.
   */
  private final AdminService adminService;

  @McpTool(name = "semanticSearch", description = SEMANTIC_SEARCH_DESCRIPTION)
  public List<RagSearchHit> semanticSearch(
      @McpToolParam(description = """
          Natural-language search query (required). Pass the user's wording on the first attempt.
          If hits are weak, reformulate: add terms from partial hits, split compound questions, or try an alternative phrasing — do not repeat the same query verbatim.
          """) String query,
      @McpToolParam(description = "Optional project UUID filters", required = false) List<String> projectIds,
      @McpToolParam(description = "Optional repository UUID filters", required = false) List<String> repositoryIds,
      @McpToolParam(description = "Optional git branch filter", required = false) String branch,
      @McpToolParam(description = "Optional documentation page id filters", required = false) List<String> pageIds,
      @McpToolParam(description = "Optional section path filters", required = false) List<String> sectionPaths,
      @McpToolParam(description = "Max results (1-100)", required = false) Integer limit) {
    // Only the first repository filter is recorded in the audit line, so with ["a-uuid", "b-uuid"]
    // the log shows a-uuid while the search itself gets both. Parsing happens here, before invoke,
    // so a malformed UUID throws IllegalArgumentException without producing an audit line.
    UUID auditRepositoryId = firstUuid(repositoryIds);
    // The same trimmed value feeds both the request and the audit, so "  main " is searched and
    // logged as "main", and a blank branch drops the filter.
    String auditBranch = blankToNull(branch);
    // Empty filter lists are sent as null rather than empty lists. limit is passed through
    // unchanged; the 1-100 range in its description is not checked here.
    RagSearchRequest request = RagSearchRequest.builder()
        .query(query)
        .projectIds(parseUuidList(projectIds))
        .repositoryIds(parseUuidList(repositoryIds))
        .branch(auditBranch)
        .pageIds(emptyToNull(pageIds))
        .sectionPaths(emptyToNull(sectionPaths))
        .limit(limit)
        .build();
    // The request is built before the Supplier, so the lambda only performs the remote call and
    // any failure inside it is audited.
    return invoke("semanticSearch", auditRepositoryId, auditBranch, () -> adminService.ragSearch(request));
  }

  @McpTool(name = "getRagGlossaryForProjects", description = """
      Returns project UUIDs accessible to the caller for RAG search filters.
      Use before semanticSearch when narrowing by projectIds.
      """)
  public List<RagGlossaryProjectItem> getRagGlossaryForProjects() {
    // No repository or branch scope applies, so both audit fields are logged as null.
    return invoke("getRagGlossaryForProjects", null, null, adminService::ragGlossaryProjects);
  }

  @McpTool(name = "getRagGlossaryForRepositories", description = """
      Returns repository UUIDs accessible to the caller for RAG search filters.
      Use before semanticSearch when narrowing by repositoryIds.
      """)
  public List<RagGlossaryRepositoryItem> getRagGlossaryForRepositories() {
    return invoke("getRagGlossaryForRepositories", null, null, adminService::ragGlossaryRepositories);
  }

  @McpTool(name = "getRagGlossaryForBranches", description = """
      Returns indexed git branch names for RAG filters.
      Optional repositoryId narrows branches to one repository.
      """)
  public List<RagGlossaryStringItem> getRagGlossaryForBranches(
      @McpToolParam(description = "Optional repository UUID", required = false) String repositoryId) {
    // A blank or missing id becomes null and is passed to ragGlossaryBranches and the audit as is.
    UUID repoUuid = parseUuid(repositoryId);
    return invoke("getRagGlossaryForBranches", repoUuid, null,
        () -> adminService.ragGlossaryBranches(repoUuid));
  }

  /**
   * Runs one tool call between an identity lookup and an audit entry; the identity is read before
   * the call, so the audit fields never depend on what the call did.
   */
  private <T> T invoke(String tool, UUID repositoryId, String branch, Supplier<T> call) {
    Jwt jwt = JwtUtil.getCurrentJwt();
    UUID userId = JwtUtil.getCurrentUserId();
    String login = JwtUtil.getCurrentUserLogin();
    // Read once here and reused in every outcome branch, so success and failure lines carry the
    // same client id.
    String clientId = extractClientId(jwt);
    try {
      T result = call.get();
      audit(userId, login, clientId, tool, repositoryId, branch, "SUCCESS", null);
      return result;
    } catch (DocumentationAccessDeniedException e) {
      audit(userId, login, clientId, tool, repositoryId, branch, "ACCESS_DENIED", e);
      throw e;
    } catch (RuntimeException e) {
      audit(userId, login, clientId, tool, repositoryId, branch, "FAILED", e);
      throw e;
    }
  }

  /**
   * Writes one log line per tool call: info with no error field on success, error with the
   * exception message otherwise; the stack trace is not logged.
   */
  private void audit(
      UUID userId,
      String login,
      String clientId,
      String tool,
      UUID repositoryId,
      String branch,
      String outcome,
      Exception error) {
    if (error == null) {
      log.info(
          "MCP-вызов: userId={}, login={}, clientId={}, tool={}, repositoryId={}, branch={}, outcome={}",
          userId,
          login,
          clientId,
          tool,
          repositoryId,
          branch,
          outcome);
    } else {
      log.error(
          "MCP-вызов: userId={}, login={}, clientId={}, tool={}, repositoryId={}, branch={}, outcome={}, error={}",
          userId,
          login,
          clientId,
          tool,
          repositoryId,
          branch,
          outcome,
          error.getMessage());
    }
  }

  /**
   * Prefers the azp claim, falls back to client_id, and uses "unknown-client" when both are null
   * or blank, so the audit always gets a non-null value.
   */
  private static String extractClientId(Jwt jwt) {
    String azp = jwt.getClaimAsString("azp");
    if (azp != null && !azp.isBlank()) {
      return azp;
    }
    String clientId = jwt.getClaimAsString("client_id");
    if (clientId != null && !clientId.isBlank()) {
      return clientId;
    }
    return "unknown-client";
  }

  /**
   * Returns null for null or blank input and trims before parsing, so "
   * 123e4567-e89b-12d3-a456-426614174000 " parses normally.
   */
  private static UUID parseUuid(String raw) {
    if (raw == null || raw.isBlank()) {
      return null;
    }
    try {
      return UUID.fromString(raw.trim());
    } catch (IllegalArgumentException e) {
      // The rethrown exception reports the raw, untrimmed input, but the original parse exception
      // is not attached as its cause.
      throw new IllegalArgumentException("Некорректный UUID: " + raw);
    }
  }

  /**
   * Returns null for a null or empty list; a blank first element also yields null through
   * parseUuid.
   */
  private static UUID firstUuid(List<String> values) {
    if (CollectionUtils.isEmpty(values)) {
      return null;
    }
    return parseUuid(values.get(0));
  }

  private static List<UUID> parseUuidList(List<String> values) {
    if (CollectionUtils.isEmpty(values)) {
      return null;
    }
    // Elements are parsed one by one, so ["", valid-uuid] becomes [null, uuid], and the first
    // malformed element aborts the whole list.
    return values.stream().map(CloudRagToolService::parseUuid).toList();
  }

  /**
   * Used so an empty filter list means the same as an omitted one.
   */
  private static List<String> emptyToNull(List<String> values) {
    return CollectionUtils.isEmpty(values) ? null : values;
  }

  private static String blankToNull(String value) {
    // Trims only non-blank values; null and whitespace-only strings both become null.
    return value == null || value.isBlank() ? null : value.trim();
  }
}
