/*
 * Stores uploaded files for documentation pages inside the local clone of a repository and deletes
 * them again. Both public methods look up the repository root through the git repository service
 * on each call. They reject any path in which ".." touches a slash or backslash, and after
 * normalizing they check again that the resolved path still lies under the root. Uploads go into a
 * files subdirectory of a target directory that must already exist, and they return the stored
 * path relative to the root with forward slashes, a form the delete method can take back. I/O
 * failures surface as storage exceptions, a not-found error on delete passes through unchanged,
 * and other failures become file exceptions carrying only the message.
 */
package pro.drarinia.axenapi.web.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import pro.drarinia.axenapi.web.entity.AppCodeMessageKey;
import pro.drarinia.axenapi.web.exception.NotFoundException;
import pro.drarinia.axenapi.web.exception.file.FileException;
import pro.drarinia.axenapi.web.exception.file.FileStorageException;
import pro.drarinia.axenapi.web.service.git.LocalGitRepositoryService;
import pro.drarinia.axenapi.web.validate.FileDocumentValidator;

@Slf4j
@Service
@RequiredArgsConstructor
public class FileDocumentService {

    /**
     * The fixed name of the folder created under the target directory; it is also the middle
     * segment of the returned path.
     */
    private static final String UPLOAD_SUBDIRECTORY = "files";

    private final MessageHelper messageHelper;
    private final LocalGitRepositoryService localGitRepositoryService;

    /**
     * Resolves the root of the repository registered now, on each add or delete; a blank or
     * missing repository path gives null, and both public methods then fail with a storage error
     * instead of writing relative to the working directory.
     */
    private Path baseDir() {
        String repoPath = localGitRepositoryService.getRepositoryLocalPath();
        if (repoPath != null && !repoPath.isBlank()) {
            return Paths.get(repoPath).toAbsolutePath().normalize();
        } else {
            return null;
        }
    }

    /**
     * Copies the upload into <target>/files and creates that folder when needed, but only if the
     * target directory itself already exists; a file of the same name there is overwritten.
     */
    public String addFileToDocumentPage(MultipartFile file, String targetFileDirectory) {
        FileDocumentValidator.validateFile(file);
        FileDocumentValidator.validateTargetDirectory(targetFileDirectory);
        Path baseDir = baseDir();
        try {
            if (baseDir == null) {
                throw new FileStorageException(
                        AppCodeMessageKey.RESP_ERROR_ADD_FILE,
                        "Repository not cloned or local path not configured"
                );
            }

            // Normalize target directory path
            String normalizedTargetDir = targetFileDirectory;
            // Only one leading slash is stripped, so "/docs" and "docs" address the same folder,
            // and an empty string or a lone "/" means the repository root.
            if (normalizedTargetDir.startsWith("/")) {
                normalizedTargetDir = normalizedTargetDir.substring(1);
            }
            if (normalizedTargetDir.isEmpty()) {
                normalizedTargetDir = ".";
            }

            // If target directory is empty or ".", use baseDir directly
            Path sourceDir = baseDir;

            // The root skips the textual screen; any other target is rejected if ".." touches a
            // separator anywhere in it, e.g. "docs/../x" or "a../b".
            if (!".".equals(normalizedTargetDir)) {
                // Проверяем на path traversal до нормализации и разрешения пути
                if (normalizedTargetDir.contains("../")
                        || normalizedTargetDir.startsWith("../")
                        || normalizedTargetDir.contains("..\\")
                        || normalizedTargetDir.startsWith("..\\")
                        || normalizedTargetDir.equals("..")
                        || normalizedTargetDir.equals("../")
                        || normalizedTargetDir.equals("..\\")
                        || normalizedTargetDir.contains("/../")
                        || normalizedTargetDir.contains("\\..\\")
                        || normalizedTargetDir.contains("/..")
                        || normalizedTargetDir.contains("\\..")) {
                    throw new FileException("Invalid target directory: path escapes base directory");
                }

                sourceDir = baseDir.resolve(normalizedTargetDir).normalize();
                // An absolute path left after stripping one slash would replace baseDir entirely
                if (!sourceDir.startsWith(baseDir)) {
                    throw new FileException("Invalid target directory: path escapes base directory");
                }
            }

            // Create files subdirectory inside target directory if it doesn't exist
            if (Files.exists(sourceDir) && Files.isDirectory(sourceDir)) {
                // The page directory is never created here, only its files folder.
                Path targetDir = sourceDir.resolve(UPLOAD_SUBDIRECTORY);
                Files.createDirectories(targetDir);

                String fileName = file.getOriginalFilename();
                Path filePath = targetDir.resolve(fileName).normalize();
                // Normalizing and re-checking catches a file name with separators or ".." that
                // would land outside the files folder.
                if (!filePath.startsWith(targetDir)) {
                    throw new FileException("Invalid file name: path escapes target directory");
                }

                Files.copy(file.getInputStream(), filePath, StandardCopyOption.REPLACE_EXISTING);

                // For target "/docs/guide" and file "a.png" this gives "docs/guide/files/a.png";
                // for an empty target it gives "./files/a.png"; backslashes from Windows paths
                // become forward slashes.
                return Paths.get(normalizedTargetDir, UPLOAD_SUBDIRECTORY, fileName)
                        .toString()
                        .replace("\\", "/");
            } else {
                // Logged at info level with the resolved path before the storage error is raised.
                log.info(messageHelper.getMessage("axenapi.error.add.doc.file.error", sourceDir));
                throw new FileStorageException(
                        AppCodeMessageKey.RESP_ERROR_ADD_FILE,
                        "Directory does not exist");
            }
        } catch (IOException | FileStorageException e) {
            // IOExceptions from creating the folder or copying, and the storage errors thrown
            // above, end here as one storage error under the add-file key, keeping only the
            // message.
            throw new FileStorageException(
                    AppCodeMessageKey.RESP_ERROR_ADD_FILE,
                    e.getMessage());
        } catch (Exception e) {
            // Any other exception is turned into a FileException with the same message.
            throw new FileException(e.getMessage());
        }
    }

    /**
     * Deletes one path named relative to the repository root, e.g. "docs/guide/files/a.png", after
     * the same ".." screen that uploads use.
     */
    public void deleteFileFromDocumentPage(String relativeFilePath) {
        FileDocumentValidator.validateRelativeFilePath(relativeFilePath);
        Path baseDir = baseDir();
        try {
            if (baseDir == null) {
                throw new FileStorageException(
                        AppCodeMessageKey.RESP_ERROR_DELETE_FILE,
                        "Repository not cloned or local path not configured"
                );
            }

            // Проверяем на path traversal до нормализации и разрешения пути
            if (relativeFilePath.contains("../")
                    || relativeFilePath.startsWith("../")
                    || relativeFilePath.contains("..\\")
                    || relativeFilePath.startsWith("..\\")
                    || relativeFilePath.equals("..")
                    || relativeFilePath.equals("../")
                    || relativeFilePath.equals("..\\")
                    || relativeFilePath.contains("/../")
                    || relativeFilePath.contains("\\..\\")
                    || relativeFilePath.contains("/..")
                    || relativeFilePath.contains("\\..")) {
                throw new FileException("Invalid file path: path escapes base directory");
            }

            // relativeFilePath is relative to baseDir, e.g., "folder/files/filename.txt"
            String normalizedPath = relativeFilePath.startsWith("/") ? relativeFilePath.substring(1) : relativeFilePath;
            // The startsWith check rejects whatever still leaves the root after resolving, such as
            // an absolute path left over once one slash is stripped.
            Path filePath = baseDir.resolve(normalizedPath).normalize();
            if (!filePath.startsWith(baseDir)) {
                throw new FileException("Invalid file path: path escapes base directory");
            }

            if (!Files.exists(filePath)) {
                // A missing file is reported with its absolute resolved path, not the path the
                // caller gave.
                throw new NotFoundException(AppCodeMessageKey.ERROR_FILE_NOT_FOUND, filePath.toString());
            }

            // Files.delete also removes an empty directory; a non-empty one throws an IOException,
            // which becomes a storage error below.
            Files.delete(filePath);
        } catch (IOException e) {
            throw new FileStorageException(
                    AppCodeMessageKey.RESP_ERROR_DELETE_FILE,
                    e.getMessage());
        } catch (NotFoundException e) {
            // Rethrown untouched so that the generic catch below does not turn the not-found error
            // into a FileException.
            throw e;
        } catch (Exception e) {
            throw new FileException(e.getMessage());
        }
    }
}
