package pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder;

import pro.drarinia.axenapi.web.entity.TrackerType;

/**
 * Интерфейс для строителей заголовков на задачи в трекере
 */
public interface TaskTitleBuilder {

    /**
     * Тип трекера, для которого строится заголовок
     */
    TrackerType getSupportedType();

    /**
     * Заполнить заголовок
     */
    String buildTitle(String taskId, String title);

}
