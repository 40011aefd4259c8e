/*
 * Holds the single current link-graph build status in an AtomicReference and mirrors every change
 * to STOMP subscribers. Each emitting method builds a complete new LinkGraphStatus and hands it to
 * publish, which stores it first and then sends it, so getStatus reflects the latest state even
 * when sending fails. Several methods read the previous status to carry over counts, reason,
 * warnings or build time. startBuilding, progress and complete or fail follow a build,
 * emitEditBlock and emitEditAllow switch read-only mode around it, and markStaleWarning flags an
 * old cache.
 */
package pro.drarinia.axenapi.web.service.linkgraph;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

import pro.drarinia.axenapi.web.model.linkgraph.LinkGraphStatus;

/**
 * Потокобезопасный контейнер текущего состояния графа ссылок + публикация событий
 * в STOMP-топик {@code /topic/documentation.linkgraph.progress}.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class LinkGraphProgressService {

    /** Топик STOMP для событий прогресса графа ссылок. */
    public static final String TOPIC = "/topic/documentation.linkgraph.progress";

    /** Дефолтная причина блокировки редактирования (если не указана своя). */
    public static final String REASON_EDIT_BLOCK = "Строится граф ссылок";

    /** Дефолтная причина разблокировки. */
    public static final String REASON_EDIT_ALLOW = "Построение графа ссылок завершено";

    /** Дефолтная причина разблокировки при ошибке сборки. */
    public static final String REASON_EDIT_ALLOW_FAILED = "Построение графа ссылок завершено с ошибкой";

    private final SimpMessagingTemplate messagingTemplate;

    /**
     * Starts at idle(), so readers get a status before any build has run; only publish replaces
     * it.
     */
    private final AtomicReference<LinkGraphStatus> status =
            new AtomicReference<>(LinkGraphStatus.idle());

    /**
     * Возвращает текущий статус.
     */
    public LinkGraphStatus getStatus() {
        return status.get();
    }

    /**
     * Заменяет статус целиком и публикует в STOMP.
     */
    public void publish(LinkGraphStatus next) {
        // Stored before sending, so the state is updated even if the broker send throws.
        status.set(next);
        try {
            messagingTemplate.convertAndSend(TOPIC, next);
            log.debug("Прогресс link-graph: phase={}, percent={}%, editEvent={}",
                    next.getPhase(), next.getPercent(), next.getEditEvent());
        } catch (Exception e) {
            // Send failures are logged and swallowed, so no emitting method passes a messaging
            // exception to its caller.
            log.warn("Не удалось отправить прогресс link-graph: {}", e.getMessage());
        }
    }

    /**
     * Публикует событие EDIT_BLOCK: фаза {@code BUILDING}, режим только чтения.
     */
    public void emitEditBlock(String reason) {
        // A null or blank reason falls back to the default, and the chosen text fills both message
        // and reason.
        String r = (reason == null || reason.isBlank()) ? REASON_EDIT_BLOCK : reason;
        publish(LinkGraphStatus.builder()
                .phase(LinkGraphStatus.Phase.BUILDING)
                .readOnly(true)
                .percent(0)
                .processedPages(0)
                .totalPages(0)
                .message(r)
                .reason(r)
                .editEvent(LinkGraphStatus.EditEvent.EDIT_BLOCK)
                .warnings(new ArrayList<>())
                .build());
    }

    /**
     * Публикует событие EDIT_ALLOW: снимает режим только чтения. Фазы {@code BUILDING}
     * и {@code IDLE} заменяются на {@code COMPLETED}, остальные сохраняются.
     */
    public void emitEditAllow(String reason) {
        LinkGraphStatus current = status.get();
        String r = (reason == null || reason.isBlank()) ? REASON_EDIT_ALLOW : reason;
        // Keeps the current phase when one is known, otherwise assumes COMPLETED; for example
        // FAILED stays FAILED, while BUILDING or IDLE become COMPLETED below.
        LinkGraphStatus.Phase phase = current != null && current.getPhase() != null
                ? current.getPhase() : LinkGraphStatus.Phase.COMPLETED;
        if (phase == LinkGraphStatus.Phase.BUILDING || phase == LinkGraphStatus.Phase.IDLE) {
            phase = LinkGraphStatus.Phase.COMPLETED;
        }
        // Counters, link total, build time and warnings are copied from the current status;
        // percent 100 and builtAt now are used only when there is no current status.
        publish(LinkGraphStatus.builder()
                .phase(phase)
                .readOnly(false)
                .percent(current != null ? current.getPercent() : 100)
                .processedPages(current != null ? current.getProcessedPages() : 0)
                .totalPages(current != null ? current.getTotalPages() : 0)
                .totalLinks(current != null ? current.getTotalLinks() : 0)
                .message(r)
                .reason(r)
                .editEvent(LinkGraphStatus.EditEvent.EDIT_ALLOW)
                .builtAt(current != null ? current.getBuiltAt() : Instant.now())
                .warnings(current != null && current.getWarnings() != null
                        ? current.getWarnings() : new ArrayList<>())
                .build());
    }

    /**
     * Сигнализирует начало сборки: выставляет {@code BUILDING}, {@code readOnly=true},
     * {@code percent=0} и фиксированное сообщение, без {@code editEvent}.
     */
    public void startBuilding(int totalPages) {
        LinkGraphStatus current = status.get();
        // The reason from the previous status, such as one set by emitEditBlock, is carried
        // forward, while warnings start empty.
        publish(LinkGraphStatus.builder()
                .phase(LinkGraphStatus.Phase.BUILDING)
                .readOnly(true)
                .percent(0)
                .processedPages(0)
                .totalPages(totalPages)
                .message("Построение графа зависимостей")
                .editEvent(null)
                .reason(current != null ? current.getReason() : null)
                .warnings(new ArrayList<>())
                .build());
    }

    /**
     * Обновляет прогресс после очередной обработанной страницы.
     */
    public void progress(int processed, int total) {
        // Multiplies in long so large counts cannot overflow int; for example 37 of 120 gives 3700
        // / 120 = 30, and a total of 0 gives 100.
        int percent = total == 0 ? 100 : (int) ((long) processed * 100 / total);
        LinkGraphStatus current = status.get();
        // Keeps totalLinks, reason and the warnings of the previous status, so a page update does
        // not lose them.
        publish(LinkGraphStatus.builder()
                .phase(LinkGraphStatus.Phase.BUILDING)
                .readOnly(true)
                .percent(percent)
                .processedPages(processed)
                .totalPages(total)
                .totalLinks(current != null ? current.getTotalLinks() : 0)
                .message("Обработано: " + processed + " из " + total)
                .editEvent(null)
                .reason(current != null ? current.getReason() : null)
                .warnings(current != null ? current.getWarnings() : new ArrayList<>())
                .build());
    }

    /**
     * Сигнализирует завершение успешной сборки.
     */
    public void complete(int totalPages, int totalLinks, List<String> warnings) {
        // readOnly stays true here and no reason is set; within this class only emitEditAllow and
        // markStaleWarning set readOnly to false.
        publish(LinkGraphStatus.builder()
                .phase(LinkGraphStatus.Phase.COMPLETED)
                .readOnly(true)
                .percent(100)
                .processedPages(totalPages)
                .totalPages(totalPages)
                .totalLinks(totalLinks)
                .message("Граф построен")
                .builtAt(Instant.now())
                .editEvent(null)
                .warnings(warnings != null ? warnings : new ArrayList<>())
                .build());
    }

    /**
     * Сигнализирует об ошибке сборки.
     */
    public void fail(String message) {
        // Counts, links and builtAt are left unset, and the message becomes the only warning; a
        // later emitEditAllow keeps the FAILED phase.
        publish(LinkGraphStatus.builder()
                .phase(LinkGraphStatus.Phase.FAILED)
                .readOnly(true)
                .percent(0)
                .message(message)
                .editEvent(null)
                .warnings(List.of(message))
                .build());
    }

    /**
     * Помечает кэш как устаревший, добавляя предупреждение о его возрасте.
     * Сохраняет {@code processedPages}, {@code totalPages} и {@code totalLinks} предыдущей сборки.
     */
    public void markStaleWarning(long ageDays) {
        LinkGraphStatus current = status.get();
        // A new list is built so existing warnings are kept and the age warning goes last; for
        // example ageDays 45 adds one entry after any earlier ones.
        List<String> warnings = new ArrayList<>();
        if (current != null && current.getWarnings() != null) {
            warnings.addAll(current.getWarnings());
        }
        warnings.add("Кэш графа старше " + ageDays + " дней");
        // Editing is allowed again and percent is set to 100, while page counts, link total and
        // builtAt come from the previous status.
        publish(LinkGraphStatus.builder()
                .phase(LinkGraphStatus.Phase.STALE_WARNING)
                .readOnly(false)
                .percent(100)
                .processedPages(current != null ? current.getProcessedPages() : 0)
                .totalPages(current != null ? current.getTotalPages() : 0)
                .totalLinks(current != null ? current.getTotalLinks() : 0)
                .builtAt(current != null ? current.getBuiltAt() : null)
                .ageDays(ageDays)
                .message("Кэш устарел")
                .warnings(warnings)
                .build());
    }
}
