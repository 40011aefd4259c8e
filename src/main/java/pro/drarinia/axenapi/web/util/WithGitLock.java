package pro.drarinia.axenapi.web.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation. Classes annotated with this annotation will have their public
 * methods wrapped by an aspect that serializes execution per instance
 * (one invocation at a time).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WithGitLock {
}
