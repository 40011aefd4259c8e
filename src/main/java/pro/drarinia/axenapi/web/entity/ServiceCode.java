package pro.drarinia.axenapi.web.entity;

import java.time.Instant;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Has no builder or all-args constructor, unlike its siblings; create it with new and setters.
 */
@Getter
@Setter
@NoArgsConstructor
public class ServiceCode {

    /**
     * Unique identifier of the service code.
     */
    private String id;

    /**
     * The service code content.
     */
    private byte[] serviceCodeFile;

    /**
     * Timestamp indicating when the service code was created.
     */
    private Instant createdAt;
}
