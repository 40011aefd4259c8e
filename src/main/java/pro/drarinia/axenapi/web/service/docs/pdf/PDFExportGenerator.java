package pro.drarinia.axenapi.web.service.docs.pdf;

import pro.drarinia.axenapi.web.service.docs.ExportGenerator;

/**
 * Интерфейс для генерации PDF-документации.
 * <p>
 * Реализации этого интерфейса отвечают за создание PDF-файлов,
 * содержащих сформированную документацию для сервисов с отслеживаемыми событиями.
 */
public interface PDFExportGenerator extends ExportGenerator {
}
