package pro.drarinia.axenapi.web.service.mcp;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springaicommunity.mcp.annotation.McpTool;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.annotation.CloudProfile;
import pro.drarinia.axenapi.web.model.AdminProjectInfo;
import pro.drarinia.axenapi.web.service.admin.AdminService;
import pro.drarinia.axenapi.web.util.JwtUtil;

/**
 * Облачный MCP-инструмент для проверки аутентификации через Keycloak.
 * <p>
 * Возвращает список проектов и репозиториев пользователя, извлекая его идентичность
 * из JWT токена текущего запроса.
 */
@Slf4j
@Service
@CloudProfile
@RequiredArgsConstructor
public class CloudMcpAuthProbeService implements McpToolService {

  private final AdminService adminService;

  /**
   * Возвращает список проектов и репозиториев текущего пользователя.
   * Использует Keycloak-идентичность вызывающей стороны для получения данных из AxenAPI Admin.
   *
   * @return список проектов с id, name, description, createdAt и repositories
   */
  @McpTool(name = "getUserProjects", description = """
      Returns a list of all projects and repositories accessible to the authenticated user.
      Uses the caller's Keycloak identity to retrieve project memberships from AxenAPI Admin.
      Returns: List of projects with id, name, description, createdAt, and repositories.
      """)
  public List<AdminProjectInfo> getUserProjects() {
    // Caller identity is read before the try block, so a failure here propagates without a FAILED
    // log line.
    Jwt jwt = JwtUtil.getCurrentJwt();
    UUID userId = JwtUtil.getCurrentUserId();
    String login = JwtUtil.getCurrentUserLogin();
    String clientId = extractClientId(jwt);

    try {
      List<AdminProjectInfo> projects = adminService.getProjects();
      // Logged only after getProjects returns, so a SUCCESS line means the list was obtained.
      log.info("MCP-вызов: userId={}, login={}, clientId={}, tool={}, outcome={}",
          userId, login, clientId, "getUserProjects", "SUCCESS");
      return projects;
    } catch (Exception e) {
      // Only the message is logged, not the stack trace; the original exception is rethrown
      // unchanged so the tool caller still sees it.
      log.error("MCP-вызов: userId={}, login={}, clientId={}, tool={}, outcome=FAILED, error={}",
          userId, login, clientId, "getUserProjects", e.getMessage());
      throw e;
    }
  }

  /**
   * Извлекает идентификатор клиентского приложения (client_id) из JWT токена.
   * <p>
   * Keycloak помещает client_id в claim "azp" (Authorized Party) или "client_id".
   * Если клиент не указан, возвращает "unknown-client".
   *
   * @param jwt JWT токен
   * @return идентификатор клиента
   */
  private String extractClientId(Jwt jwt) {
    // azp (Authorized Party) — основной claim с client_id в Keycloak
    String azp = jwt.getClaimAsString("azp");
    // Blank claims count as absent, and azp takes precedence over client_id.
    if (azp != null && !azp.isBlank()) {
      return azp;
    }

    // Альтернативно — client_id claim
    String clientId = jwt.getClaimAsString("client_id");
    if (clientId != null && !clientId.isBlank()) {
      return clientId;
    }

    // Fixed fallback keeps the clientId log field non-null when neither claim is set.
    return "unknown-client";
  }
}
