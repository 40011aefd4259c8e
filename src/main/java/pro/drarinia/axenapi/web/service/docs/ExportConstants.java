/*
 * Collects the fixed strings used by the documentation export: output file names, placeholder and
 * yes/no labels, parameter locations, section names, font and template resource paths, prefixes
 * for anchors and keys, a log message template, and the table-of-contents title. All members are
 * public static constants, so other export code reads them directly.
 */
package pro.drarinia.axenapi.web.service.docs;

import lombok.experimental.UtilityClass;

/**
 * Константы, используемые в сервисе экспорта документации.
 */
@UtilityClass
public final class ExportConstants {

    // --- Имена файлов ---
    public static final String DOC_MD = "documentation.md";
    /**
     * Working name that differs from DOC_MD only by the ".temp" suffix.
     */
    public static final String DOC_MD_TEMP = "documentation.md.temp";
    public static final String DOC_HTML = "documentation.html";
    public static final String DOC_PDF = "documentation.pdf";
    public static final String DOC_DOCX = "documentation.docx";

    // --- Строковые значения по умолчанию ---
    public static final String EMPTY_VALUE = "—";
    /**
     * Russian labels for yes and no used in rendered output; EMPTY_VALUE above is the dash shown
     * in place of a missing value.
     */
    public static final String YES = "да";
    public static final String NO = "нет";
    public static final String REQUIRED = "Обязательное";
    public static final String OPTIONAL = "Необязательное";
    public static final String DIRECTION_IN = "Входящий";
    public static final String DIRECTION_OUT = "Исходящий";

    // --- Типы параметров ---
    public static final String PARAM_HEADER = "header";
    public static final String PARAM_QUERY = "query";
    public static final String PARAM_PATH = "path";
    public static final String PARAM_COOKIE = "cookie";

    // --- Имена секций ---
    public static final String SECTION_HTTP = "http";
    public static final String SECTION_TOPICS = "topics";
    public static final String SECTION_MODELS = "models";

    // --- Шрифты ---
    public static final String FONT_ARIAL_PATH = "/fonts/arial.ttf";
    public static final String FONT_ARIAL_NAME = "Arial";

    // --- Шаблоны ---
    public static final String TITLE_PAGE_TEMPLATE = "templates/titlePage.mustache";

    // --- Якоря и ключи ---
    public static final String ANCHOR_TOPIC_PREFIX = "topic_";
    public static final String ANCHOR_MODEL_PREFIX = "model_";
    public static final String ANCHOR_ENDPOINT_PREFIX = "endpoint_";
    public static final String ANCHOR_SERVICE_PREFIX = "service_";

    /**
     * Key prefixes end with a colon and anchor prefixes end with an underscore, so the two kinds
     * of identifier stay apart.
     */
    public static final String KEY_PAGE_PREFIX = "page:";
    public static final String KEY_ENDPOINT_PREFIX = "endpoint:";
    public static final String KEY_TOPIC_PREFIX = "topic:";
    public static final String KEY_MODEL_PREFIX = "model:";
    public static final String KEY_APPENDIX_PREFIX = "appendix:";

    /**
     * This value begins with KEY_APPENDIX_PREFIX, so any startsWith test on the appendix prefix
     * also matches service keys.
     */
    public static final String KEY_SERVICE_PREFIX = "appendix:service:";

    // --- Логи и сообщения ---
    public static final String LOG_EXISTS_TEMPLATE =
            "{} документация для taskId {} уже существует, возвращаю существующий файл";

    // --- Разное ---
    public static final String TOC_TITLE = "Содержание";
    /**
     * Prefix added to section slugs, following the same underscore style as the anchor prefixes.
     */
    public static final String SLUG_SECTION_PREFIX = "section_";
}
