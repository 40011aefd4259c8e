package pro.drarinia.axenapi.web.service.docs.md;

import pro.drarinia.axenapi.web.service.docs.ExportGenerator;

/**
 * Интерфейс для генерации Markdown-документации.
 * <p>
 * Реализации этого интерфейса отвечают за создание Markdown-файлов,
 * содержащих сформированную документацию для сервисов с отслеживаемыми событиями.
 */
public interface MDExportGenerator extends ExportGenerator {
}
