package pro.drarinia.axenapi.web.service.http;

import java.util.List;

import pro.drarinia.axenapi.web.model.HttpContentTypeItem;

/**
 * Сервис предоставляющий информацию об HttpApi
 */
public interface HttpNodeService {

    /**
     * Получить список доступных contentType для сущностей хранящихся в HttpApi
     * @return все contentType с признаком поддержки
     */
    List<HttpContentTypeItem> getAvailableContentTypes();
}
