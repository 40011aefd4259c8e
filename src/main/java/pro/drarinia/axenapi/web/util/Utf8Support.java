package pro.drarinia.axenapi.web.util;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

/**
 * Утилита для строгой проверки и декодирования UTF-8, определения текстовых файлов по расширению
 * и удаления UTF-8 BOM.
 */
public final class Utf8Support {

    /**
     * UTF-8 BOM байтовая последовательность ({@code EF BB BF}).
     */
    private static final byte[] BOM = new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    /**
     * Расширения файлов, считающиеся текстовыми.
     */
    private static final Set<String> TEXT_EXTENSIONS = Set.of(
            "md", "markdown", "txt", "yml", "yaml", "json", "xml", "html", "htm", "css", "js");

    /**
     * Not instantiable; only static helpers.
     */
    private Utf8Support() {
        // статические утилиты
    }

    /**
     * Проверяет, являются ли байты валидной последовательностью UTF-8.
     *
     * <p>При пустом массиве возвращает {@code true} (пустой файл — валидный UTF-8).
     * BOM не считается ошибкой — см. {@link #stripBom(byte[])} для его удаления.
     *
     * @param bytes сырые байты файла; {@code null} возвращает {@code false}
     * @return {@code true}, если байты являются валидным UTF-8
     */
    public static boolean isValidUtf8(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        try {
            // An empty array decodes to an empty string, so it counts as valid. A leading BOM is
            // valid UTF-8 and stays in the result as U+FEFF.
            decode(bytes);
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    /**
     * Декодирует байты как UTF-8 со строгой политикой: любая невалидная последовательность —
     * {@link CharacterCodingException}.
     *
     * @param bytes сырые байты файла
     * @return декодированная строка
     * @throws CharacterCodingException если байты содержат невалидный UTF-8
     */
    public static String decode(byte[] bytes) throws CharacterCodingException {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes must not be null");
        }
        // REPORT makes bad bytes throw instead of being replaced with U+FFFD. A fresh decoder is
        // built per call because CharsetDecoder is not thread-safe.
        return StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
    }

    /**
     * Проверяет, является ли имя файла текстовым по расширению.
     *
     * @param fileName имя файла с возможным путём; {@code null} возвращает {@code false}
     * @return {@code true}, если расширение файла входит в набор {@code TEXT_EXTENSIONS}
     */
    public static boolean isTextFile(String fileName) {
        if (fileName == null) {
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        // "README." and "Makefile" have no extension and return false. ".json" yields "json" and
        // returns true.
        if (dot < 0 || dot == fileName.length() - 1) {
            return false;
        }
        // Only the text after the last dot counts: "a.tar.gz" gives "gz", and "docs.v2/README"
        // gives "v2/readme". Locale.ROOT keeps lowercasing independent of the default locale.
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return TEXT_EXTENSIONS.contains(ext);
    }

    /**
     * Если байты начинаются с UTF-8 BOM ({@code EF BB BF}), возвращает массив без первых 3 байт.
     *
     * @param bytes сырые байты файла; {@code null} возвращает {@code null}
     * @return байты без BOM-префикса либо исходный массив, если BOM отсутствует
     */
    public static byte[] stripBom(byte[] bytes) {
        // Arrays shorter than three bytes cannot hold a BOM and are returned unchanged.
        if (bytes == null || bytes.length < BOM.length) {
            return bytes;
        }
        boolean hasBom = true;
        for (int i = 0; i < BOM.length; i++) {
            if (bytes[i] != BOM[i]) {
                hasBom = false;
                break;
            }
        }
        if (!hasBom) {
            return bytes;
        }
        // A copy is made only when a BOM is present; otherwise the caller gets the same array
        // back. A bare three-byte BOM gives an empty array.
        byte[] result = new byte[bytes.length - BOM.length];
        System.arraycopy(bytes, BOM.length, result, 0, result.length);
        return result;
    }

    /**
     * Удаляет UTF-8 BOM из строки (U+FEFF на позиции 0).
     *
     * @param s декодированная строка; {@code null} возвращает {@code null}
     * @return строка без ведущего {@code U+FEFF}, либо исходная, если BOM отсутствует
     */
    public static String stripBom(String s) {
        if (s == null) {
            return null;
        }
        // U+FEFF is a single char, so dropping one char removes the whole BOM.
        if (!s.isEmpty() && s.charAt(0) == 0xFEFF) {
            return s.substring(1);
        }
        return s;
    }
}
