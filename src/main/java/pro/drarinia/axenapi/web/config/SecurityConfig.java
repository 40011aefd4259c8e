/*
 * Defines web security for two profiles and binds AppProperties so it can be injected here and in
 * other beans. A firewall that lets URL-encoded slashes through is installed on WebSecurity for
 * every chain. Under the cloud profile the app acts as a stateless OAuth resource server: a few
 * discovery and feedback routes are open, everything else needs a valid JWT, authentication
 * failures go to McpAuthenticationEntryPoint, and link-id capture runs after bearer
 * authentication. Outside that profile every request is permitted.
 */
package pro.drarinia.axenapi.web.config;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.security.web.firewall.StrictHttpFirewall;

import pro.drarinia.axenapi.web.annotation.CloudProfile;
import pro.drarinia.axenapi.web.annotation.NonCloudProfile;
import pro.drarinia.axenapi.web.security.McpAuthenticationEntryPoint;

/**
 * Централизованная конфигурация безопасности.
 * <ul>
 *   <li>{@code securityFilterChain} — облачный профиль, требует аутентификации
 *       для всех endpoints кроме публичных</li>
 *   <li>{@code filterChain} — вне облачного профиля, все endpoints доступны без авторизации</li>
 * </ul>
 */
@Slf4j
@Configuration
@EnableWebSecurity
@EnableConfigurationProperties(AppProperties.class)
@RequiredArgsConstructor
public class SecurityConfig {

    /**
     * Handed to McpAuthenticationEntryPoint when the cloud chain is built.
     */
    private final AppProperties appProperties;

    /**
     * Bean для поддержки закодированных слешей (%2F) в URL.
     * <p>
     * По умолчанию Spring Security блокирует закодированные символы вроде %2F;
     * этот файрвол разрешает их прохождение.
     *
     * @return HttpFirewall, который разрешает закодированные слеши
     */
    @Bean
    public HttpFirewall allowEncodedSlashHttpFirewall() {
        // setAllowUrlEncodedSlash relaxes only the %2F check; the firewall's other rejections
        // remain in force.
        StrictHttpFirewall firewall = new StrictHttpFirewall();
        firewall.setAllowUrlEncodedSlash(true);
        return firewall;
    }

    /**
     * Регистрирует кастомный HttpFirewall в Spring Security
     *
     * @param allowEncodedSlashHttpFirewall кастомный файрвол
     * @return WebSecurityCustomizer с установленным файрволом
     */
    @Bean
    public WebSecurityCustomizer encodedSlashWebSecurityCustomizer(HttpFirewall allowEncodedSlashHttpFirewall) {
        // The firewall is set on WebSecurity rather than on a single filter chain, so it applies
        // to both chains below.
        return web -> web.httpFirewall(allowEncodedSlashHttpFirewall);
    }

    /**
     * Основная цепочка фильтров безопасности для облачного профиля.
     * <p>
     * Настроена как OAuth 2.1 Resource Server с JWT-валидацией:
     * - Явное определение белого списка публичных маршрутов
     * - CSRF отключён, сессии не создаются
     * - Все остальные маршруты требуют валидного JWT-токена
     */
    @Bean
    @CloudProfile
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        log.info("Настройка SecurityFilterChain с включенной безопасностью");

        // Each request is authenticated by its bearer token alone: CSRF, HTTP Basic, form login
        // and logout are off, and no session is created. Rules match in order and the first match
        // wins, so the feedback and discovery rules must precede anyRequest. Only POST is open on
        // the feedback path; other methods there still need a token. JWT validation uses default
        // settings, and LinkIdContextFilter is placed after BearerTokenAuthenticationFilter so it
        // runs once the token has been processed.
        http
                // CSRF отключён
                .csrf(csrf -> csrf.disable())
                // HTTP Basic отключён
                .httpBasic(httpBasic -> httpBasic.disable())
                // Form Login отключён
                .formLogin(formLogin -> formLogin.disable())
                // Logout отключён
                .logout(logout -> logout.disable())
                // Session management: STATELESS
                .sessionManagement(session ->
                        session.sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                )
                // Безопасность маршрутов
                .authorizeHttpRequests(auth -> auth
                        // Публичный эндпоинт фидбека, без авторизации
                        .requestMatchers(HttpMethod.POST, "/api/v1/feedback").permitAll()
                        // Метаданные защищённого ресурса (RFC 9728): публичные
                        .requestMatchers(
                                "/.well-known/oauth-protected-resource",
                                "/.well-known/oauth-protected-resource/**"
                        ).permitAll()
                        // MCP endpoints требуют аутентификации
                        .requestMatchers("/mcp", "/mcp/**").authenticated()
                        // Все остальные маршруты требуют аутентификации
                        .anyRequest().authenticated()
                )
                // OAuth 2.1 Resource Server с JWT-валидацией
                .oauth2ResourceServer(oauth2 -> oauth2
                        .authenticationEntryPoint(new McpAuthenticationEntryPoint(appProperties))
                        .jwt(Customizer.withDefaults())
                )
                // Фильтр, сохраняющий link-id входящего запроса в контексте потока
                .addFilterAfter(new LinkIdContextFilter(), BearerTokenAuthenticationFilter.class);

        log.info("SecurityFilterChain настроена успешно");
        return http.build();
    }

    /**
     * Цепочка фильтров вне облачного профиля.
     * <p>
     * Все endpoints доступны без авторизации.
     */
    @Bean
    @NonCloudProfile
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // Unlike the cloud chain, this one adds no LinkIdContextFilter. It also switches off
        // security response headers and session management while permitting every request.
        http
                .authorizeHttpRequests(auth -> auth.anyRequest().permitAll())
                .csrf(csrf -> csrf.disable())
                .sessionManagement(session -> session.disable())
                .headers(headers -> headers.disable());
        return http.build();
    }
}
