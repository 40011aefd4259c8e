/*
 * Holds the PDF bytes in one final field, set by the Lombok constructor and read through the
 * Lombok getter.
 */
package pro.drarinia.axenapi.web.service;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The documentation of all services of an event graph as one PDF.
 */
@Getter
@AllArgsConstructor
public class AllServicePdf {

    private final byte[] combinedPdfBytes;
}
