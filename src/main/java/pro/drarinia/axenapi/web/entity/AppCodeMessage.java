/*
 * Final fields are set once by the constructor. The args array is stored and returned as passed,
 * so callers share it.
 */
package pro.drarinia.axenapi.web.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A message key together with the arguments to format it with; built by
 * {@link AppCodeMessageKey#withArgs(Object...)}.
 */
@Getter
@AllArgsConstructor
public class AppCodeMessage {
    private final AppCodeMessageKey enumItem;
    private final Object[] args;
}
