/*
 * Static guards for file-storage input: each method checks one argument and throws
 * FileStorageException with code RESP_ERROR_ADD_FILE and a short reason when it is missing or
 * blank, returning silently otherwise.
 */
package pro.drarinia.axenapi.web.validate;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.multipart.MultipartFile;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.file.FileStorageException;

@Slf4j
public class FileDocumentValidator {

    public static void validateFile(MultipartFile file) {
        // A null file and a zero-byte upload both fail here, before the name is read.
        if (file == null || file.isEmpty())
            throw new FileStorageException(AppCodeMessageKey.RESP_ERROR_ADD_FILE, "Empty file");
        // Names made only of spaces count as empty, because trim runs before isEmpty.
        if (file.getOriginalFilename().trim().isEmpty()) {
            throw new FileStorageException(AppCodeMessageKey.RESP_ERROR_ADD_FILE, "File name is empty");
        }
    }

    public static void validateTargetDirectory(String targetFileDirectory) {
        if (targetFileDirectory == null || targetFileDirectory.trim().isEmpty()) {
            throw new FileStorageException(AppCodeMessageKey.RESP_ERROR_ADD_FILE, "Target directory is empty");
        }
    }

    public static void validateRelativeFilePath(String relativeFilePath) {
        if (relativeFilePath == null || relativeFilePath.trim().isEmpty()) {
            throw new FileStorageException(AppCodeMessageKey.RESP_ERROR_ADD_FILE, "Relative file path is empty");
        }
    }
}
