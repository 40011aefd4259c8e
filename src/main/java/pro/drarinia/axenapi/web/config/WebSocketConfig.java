/*
 * Sets up STOMP messaging over WebSocket: clients connect at one endpoint and receive what the
 * in-memory broker relays.
 */
package pro.drarinia.axenapi.web.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over {@code /ws}; the senders publish to the simple in-memory broker under {@code /topic}.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry.enableSimpleBroker("/topic");
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // Origin patterns, unlike plain origins, allow "*" together with credentialed requests, so
        // a page from any origin can open the connection.
        registry.addEndpoint("/ws").setAllowedOriginPatterns("*");
    }
}
