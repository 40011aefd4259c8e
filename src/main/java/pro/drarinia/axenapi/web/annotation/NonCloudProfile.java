/*
 * Registers the annotated class or bean method only when the "cloud" profile is inactive; when no
 * profile is active at all, the negation holds and it registers.
 */
package pro.drarinia.axenapi.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Profile;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Profile("!cloud")
public @interface NonCloudProfile {
}
