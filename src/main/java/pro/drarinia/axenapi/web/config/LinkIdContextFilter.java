/*
 * Copies the incoming link-id header into LinkIdContextHolder for the duration of one request.
 * Later code on the same thread, such as the admin RestTemplate interceptor, can then forward it.
 * The holder is set before the rest of the chain runs and is cleared afterwards whatever the
 * outcome.
 */
package pro.drarinia.axenapi.web.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

import pro.drarinia.axenapi.web.security.LinkIdContextHolder;

/**
 * Фильтр, извлекающий заголовок link-id из входящих HTTP-запросов
 * и сохраняющий его в {@link LinkIdContextHolder} для текущего потока.
 * <p>
 * Контекст очищается автоматически после обработки запроса
 * (в блоке finally), что исключает утечку данных между запросами
 * в пулах потоков.
 */
public class LinkIdContextFilter extends OncePerRequestFilter {

    public static final String LINK_ID_HEADER = "link-id";

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain)
            throws ServletException, IOException {
        try {
            String linkId = request.getHeader(LINK_ID_HEADER);

            // A missing, empty or whitespace-only header leaves the holder unset, so readers see
            // no value rather than a blank string.
            if (StringUtils.hasText(linkId)) {
                LinkIdContextHolder.set(linkId);
            }

            filterChain.doFilter(request, response);
        } finally {
            LinkIdContextHolder.clear();
        }
    }
}
