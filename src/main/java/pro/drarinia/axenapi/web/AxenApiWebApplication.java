/*
 * Starts the Spring Boot application; the annotation enables component scanning and
 * auto-configuration from this package downward.
 */
package pro.drarinia.axenapi.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class AxenApiWebApplication {

    public static void main(String[] args) {
        SpringApplication.run(AxenApiWebApplication.class, args);
    }
}
