package pro.drarinia.axenapi.web.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The {@code User} class represents a user entity in the system, containing basic user information
 * such as a unique identifier and an email address.
 *
 * This class uses Lombok annotations to automatically generate boilerplate code, such as getters,
 * setters, and builders.
 *
 * <p>Example usage:</p>
 * <pre>
 * {@code
 * User user = User.builder()
 *     .id("12345")
 *     .email("example@example.com")
 *     .build();
 * }
 * </pre>
 *
 * <p>The {@code User} class also includes a nested static class {@code Fields}, which lists the
 * field names of the {@code User} entity. This can be used for querying or constructing dynamic queries.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class User {

    /**
     * The unique identifier of the user.
     */
    private String id;

    /**
     * The email address of the user.
     */
    private String email;

    /**
     * The {@code Fields} class contains constant values representing the field names
     * of the {@code User} entity. It can be used for querying or constructing dynamic queries.
     */
    public static final class Fields {

        /**
         * The field name for the user's ID.
         */
        public static final String id = "id";

        /**
         * The field name for the user's email address.
         */
        public static final String email = "email";
    }

}
