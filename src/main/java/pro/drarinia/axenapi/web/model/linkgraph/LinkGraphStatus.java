package pro.drarinia.axenapi.web.model.linkgraph;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Статус построения LinkGraph.
 */
@Data
@Builder
public class LinkGraphStatus {

    /**
     * Текущая фаза.
     */
    private Phase phase;
    /**
     * Признак режима только для чтения.
     */
    private boolean readOnly;
    /**
     * Прогресс в процентах.
     */
    private int percent;
    /**
     * Сколько страниц обработано.
     */
    private int processedPages;
    /**
     * Всего страниц.
     */
    private int totalPages;
    /**
     * Количество связей.
     */
    private int totalLinks;
    /**
     * Пояснение к статусу.
     */
    private String message;
    /**
     * Причина.
     */
    private String reason;
    /**
     * Событие редактирования.
     */
    private EditEvent editEvent;
    /**
     * Время построения графа.
     */
    private Instant builtAt;
    /**
     * Возраст графа в днях.
     */
    private Long ageDays;
    /**
     * Предупреждения.
     */
    private List<String> warnings;

    /**
     * Создаёт начальный статус IDLE.
     */
    public static LinkGraphStatus idle() {
        // An idle status reports percent 100 and readOnly false. Warnings starts as an empty
        // mutable list that callers can add to, while builtAt, ageDays, message, reason and
        // editEvent stay null and page and link counts stay 0.
        return LinkGraphStatus.builder()
                .phase(Phase.IDLE)
                .readOnly(false)
                .percent(100)
                .warnings(new ArrayList<>())
                .build();
    }

    /**
     * Событие редактирования.
     */
    public enum EditEvent {
        EDIT_BLOCK, EDIT_ALLOW
    }

    /**
     * Фаза построения Link Graph.
     */
    public enum Phase {
        IDLE,
        BUILDING,
        COMPLETED,
        FAILED,
        STALE_WARNING
    }
}
