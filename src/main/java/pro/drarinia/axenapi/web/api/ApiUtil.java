/*
 * Writes a fixed example body straight onto the servlet response behind a Spring request, skipping
 * message converters, with the character encoding set to UTF-8.
 */
package pro.drarinia.axenapi.web.api;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.web.context.request.NativeWebRequest;

public class ApiUtil {

    /**
     * Writes an example body of the given content type straight to the native response.
     */
    public static void setExampleResponse(NativeWebRequest req, String contentType, String example) {
        try {
            HttpServletResponse res = req.getNativeResponse(HttpServletResponse.class);
            // The encoding is set before getWriter is called because the writer's encoding is
            // fixed once the writer has been obtained.
            res.setCharacterEncoding("UTF-8");
            res.addHeader("Content-Type", contentType);
            res.getWriter().print(example);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
