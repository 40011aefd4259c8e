/*
 * Publishes a {branch, changeType} map to the STOMP destination TOPIC through Spring's
 * SimpMessagingTemplate, for subscribers to learn that the documentation repository's working tree
 * changed. Sending is fire-and-forget: any failure is logged as a warning and swallowed, so
 * callers continue regardless.
 */
package pro.drarinia.axenapi.web.websocket;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

/**
 * Отправка по WebSocket в топик {@code /topic/repository.update} сообщения
 * {@code {branch, changeType}} об изменении рабочего дерева репозитория документации
 * (BRANCH_SWITCH, PULL).
 *
 * <p>Ошибки отправки не пробрасываются, а только логируются.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GraphWebSocketSender {

    public static final String TOPIC = "/topic/repository.update";

    private final SimpMessagingTemplate messagingTemplate;

    public void sendRepositoryUpdate(String branchName, String changeType) {
        try {
            // Map.of rejects null values with NullPointerException, hence the empty-string
            // substitution for a missing branch or change type.
            messagingTemplate.convertAndSend(TOPIC, Map.of(
                    "branch", branchName == null ? "" : branchName,
                    "changeType", changeType == null ? "" : changeType));
            log.info("Событие репозитория отправлено в {}: branch={}, changeType={}", TOPIC, branchName, changeType);
        } catch (Exception e) {
            // Any exception is caught, including runtime ones from the broker, so a failed
            // notification never interrupts the operation that triggered it.
            log.warn("Не удалось отправить событие репозитория в {}: {}", TOPIC, e.getMessage());
        }
    }
}
