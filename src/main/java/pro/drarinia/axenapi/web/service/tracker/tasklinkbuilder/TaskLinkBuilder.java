package pro.drarinia.axenapi.web.service.tracker.tasklinkbuilder;

import pro.drarinia.axenapi.web.entity.TrackerType;

/**
 * Интерфейс для строителей ссылок на задачи в трекере
 */
public interface TaskLinkBuilder {

    /**
     * Тип трекера, для которого строится ссылка
     */
    TrackerType getSupportedType();

    /**
     * Заполнить ссылку
     */
    String buildLink(String baseUrl, String projectId, String taskId);

}
