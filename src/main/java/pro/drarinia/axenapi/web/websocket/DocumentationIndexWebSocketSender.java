package pro.drarinia.axenapi.web.websocket;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.model.DocumentationIndexEvent;
import pro.drarinia.axenapi.web.service.MessageHelper;

/**
 * Отправка событий индексации документации по WebSocket в топик
 * {@code /topic/documentation.index.{repositoryId}}.
 *
 * <p>Ошибки отправки не пробрасываются, а только логируются.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DocumentationIndexWebSocketSender {

    /**
     * The repository id is appended as is: "repo-1" publishes to
     * /topic/documentation.index.repo-1.
     */
    public static final String TOPIC_PREFIX = "/topic/documentation.index.";

    private final SimpMessagingTemplate messagingTemplate;

    /**
     * Отправляет сообщение о результатах индексации документации.
     *
     * @param repositoryId ID репозитория
     * @param changedPages Количество страниц документации, которые были изменены при индексации
     */
    public void sendIndexUpdated(String repositoryId, int changedPages) {
        // Null or blank ids are dropped with a warning, so nothing is ever sent to the bare
        // prefix.
        if (!hasRepositoryId(repositoryId)) {
            log.warn("Пропуск INDEX_UPDATED: не задан identifier репозитория");
            return;
        }
        publish(repositoryId, DocumentationIndexEvent.updated(changedPages));
    }

    /**
     * Отправляет сообщение об ошибке обновления индекса документации.
     *
     * @param repositoryId ID репозитория
     * @param reason       Причина неудачи
     */
    public void sendIndexUpdateFailed(String repositoryId, String reason) {
        if (!hasRepositoryId(repositoryId)) {
            log.warn("Пропуск INDEX_UPDATE_FAILED: не задан identifier репозитория");
            return;
        }

        publish(repositoryId, DocumentationIndexEvent.failed(reason));
    }

    /**
     * Отправляет информацию о проблемных страницах документации, обнаруженных при индексации,
     * с локализованным сообщением о кодировке.
     *
     * @param repositoryId  ID репозитория
     * @param problemsCount количество обнаруженных проблемных страниц
     */
    public void sendPageProblems(String repositoryId, int problemsCount) {
        if (!hasRepositoryId(repositoryId)) {
            log.warn("Пропуск INDEX_PAGE_PROBLEMS: не задан identifier репозитория");
            return;
        }
        // The text is resolved from the message key at send time and carried inside the event.
        String message = MessageHelper.getStaticMessage("axenapi.warn.documentation.page.encoding");
        publish(repositoryId, DocumentationIndexEvent.pageProblems(problemsCount, message));
    }

    private void publish(String repositoryId, DocumentationIndexEvent event) {
        String destination = TOPIC_PREFIX + repositoryId;
        // Every exception is caught and only its message is logged, so a failed send never
        // interrupts the indexing caller.
        try {
            messagingTemplate.convertAndSend(destination, event);
            // changedPages is logged for every event type, not only for updates.
            log.info("Событие индексации отправлено в {}: type={}, changedPages={}",
                    destination, event.getType(), event.getChangedPages());
        } catch (Exception e) {
            log.warn("Не удалось отправить событие индексации в {}: {}", destination, e.getMessage());
        }
    }

    private static boolean hasRepositoryId(String repositoryId) {
        return repositoryId != null && !repositoryId.isBlank();
    }
}
